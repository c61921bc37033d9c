/*
 * Small static helpers for a shutter click sound, the app's version name and date formatting.
 */
package cn.ixvolia.photoimaging.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
  /**
   * 播放照片音效
   *
   * @param context 上下文 建议使用Application Context
   */
  public static void shootSound(Context context) {
    AudioManager audioManager = (AudioManager) context.getSystemService(
        Context.AUDIO_SERVICE);
    // A missing AudioManager counts as volume 0, and a silent notification stream means no sound
    // is played.
    int volume = audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) : 0;

    if (volume != 0) {
      // Any exception while creating or starting the player is printed and swallowed, so it never
      // reaches the caller.
      try {
        MediaPlayer player = MediaPlayer.create(context, Uri
            .parse("file:///system/media/audio/ui/camera_click.ogg"));
        // Released once the click has played.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 获取当前版本名称
   */
  public static String getVersionName(Context context) throws Exception {
    // 获取packagemanager的实例
    PackageManager packageManager = context.getPackageManager();
    // getPackageName()是当前应用的包名，0表示不附加额外标志
    PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
    // A NameNotFoundException from getPackageInfo propagates through the throws clause.
    return packInfo.versionName;
  }

  /**
   * 格式化时间字符串
   *
   * @param date   时间
   * @param format 格式
   * @return 返回格式化后的时间字符串
   */
  public static String formatData(Date date, String format) {

    // A null or empty format falls back to the default pattern.
    String f = TextUtils.isEmpty(format) ? "yyyy-MM-dd HH:mm:ss" : format;

    // Each call gets a new formatter, so no SimpleDateFormat instance, which is not thread-safe,
    // is shared between callers. A malformed pattern throws IllegalArgumentException here.
    SimpleDateFormat dateFormat = new SimpleDateFormat(f, Locale.getDefault());

    return dateFormat.format(date);
  }
}
