/*
 * Plays a local video file, whose path arrives as an intent extra, on a SurfaceView through a
 * MediaPlayer, with a tap-toggled control bar, a seek bar and a remaining-time label. initView
 * creates the player and registers the surface callback, and initData attaches the prepared,
 * completion and seek listeners. When the surface is created, the player gets its display and data
 * source and is prepared. onPrepared then records the duration, seeks back to the saved position
 * and sizes the view. Progress comes from a self-rescheduling runnable that adds 200 ms per tick
 * and posts a message, which the handler turns into seek bar and label updates. onPause pauses and
 * stops the ticks, onStop resets the player for the next surface, and onDestroy releases it.
 */
package cn.ixvolia.photoimaging.module.view;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.BaseActivity;

import java.io.IOException;

public class VideoPlayActivity extends BaseActivity implements View.OnClickListener {

    private VideoView mVideoView;
    private ImageView mPlayPause;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private MediaPlayer mMediaPlayer;
    /**
     * Message that hides the control bar (INVISIBLE, not GONE).
     */
    private static final int MSG_GONE = 201;
    /**
     * Message that copies curruntProgress into the seek bar and the remaining-time label.
     */
    private static final int MSG_UPDATA_TIME = 202;
    private RelativeLayout mControlView;
    private ImageView mSmallPlay;
    private TextView mTime;
    private SeekBar mSeekBar;
    private RelativeLayout mAll;
    private ImageView mClose;
    private boolean isPlaying;
    private int duration;
    /**
     * Playback position in ms, counted up by the runnable, set by a seek and zeroed on completion;
     * it is kept across onStop so onPrepared can seek back to it.
     */
    private int curruntProgress;
    /**
     * Set in onPrepared; until then play() ignores taps.
     */
    private boolean isPrepared;
    private String path;
    private int vWidth;
    private int vHeight;
    private Display mDefaultdisplay;

    /**
     * Each tick adds 200 ms while the player is playing and reschedules itself 200 ms later; once
     * the player stops playing, the tick does not reschedule, so a pause ends the chain.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer.isPlaying()) {

                curruntProgress = curruntProgress + 200;
                mHandler.sendEmptyMessage(MSG_UPDATA_TIME);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there
     * and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GONE:
                    mControlView.setVisibility(View.INVISIBLE);
                    break;
                case MSG_UPDATA_TIME:
                    mSeekBar.setProgress(curruntProgress);
                    // Shows time left, e.g. duration 65000 and progress 5000 give 60000, shown as
                    // "00:01:00".
                    mTime.setText(ms2HMS(duration - curruntProgress));
                    break;
            }
        }
    };

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_video;
    }

    @Override
    protected void initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setFillWindow();
        }
        mSurfaceView = findViewById(R.id.video_view);
        mHolder = mSurfaceView.getHolder();
        // The callback, not initView, sets the data source and prepares, so playback setup waits
        // until a surface exists and repeats whenever one is created again.
        mHolder.addCallback(mCallback);
        mHolder.setKeepScreenOn(true);
        mMediaPlayer = new MediaPlayer();
        mControlView = findViewById(R.id.control_view);
        mClose = findViewById(R.id.close);
        mAll = findViewById(R.id.all);
        mSeekBar = findViewById(R.id.seek_bar);
        mPlayPause = findViewById(R.id.play_pause);
        mSmallPlay = findViewById(R.id.small_play);
        mTime = findViewById(R.id.time);
        mSmallPlay.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mPlayPause.setOnClickListener(this);
        mAll.setOnClickListener(this);
        // Screen size source for changeVideoSize.
        mDefaultdisplay = getWindowManager().getDefaultDisplay();
    }

    /**
     * 设置全屏显示
     */
    private void setFillWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On Lollipop and later the status bar is made transparent by colour, an API that
            // KitKat lacks; on KitKat the translucent-status flag is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                window.setAttributes(attributes);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setAttributes(attributes);
            }
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // The video to play; surfaceCreated passes it to setDataSource.
        path = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                duration = mp.getDuration();
                mSeekBar.setMax(duration);
                mTime.setText(ms2HMS(duration));
                // Set up again after the screen comes back, the player goes on where it was.
                mp.seekTo(curruntProgress);
                changeVideoSize(mp);
            }
        });
        // 设置播放完成时的回调
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        // 设置进度条
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    @Override
    public void onClick(View v) {
        // Both play buttons toggle playback; a tap on the root view toggles the control bar.
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.play_pause:
                play();
                break;
            case R.id.small_play:
                play();
                break;
            case R.id.all:
                setControlView();
                break;
        }

    }

    /**
     * 设置控制栏显示or隐藏
     */
    private void setControlView() {
        // Only GONE counts as hidden, so a bar made INVISIBLE by MSG_GONE takes the else branch
        // and becomes GONE instead of showing.
        if (mControlView.getVisibility() == View.GONE) {
            mControlView.setVisibility(View.VISIBLE);
        } else {
            mControlView.setVisibility(View.GONE);
        }

    }

    /**
     * 设置播放or暂停
     */
    private void play() {
        // Taps before preparation do nothing.
        if (isPrepared) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mPlayPause.setImageResource(R.mipmap.play_big);
                mSmallPlay.setImageResource(R.mipmap.play_small);
                isPlaying = false;
            } else {
                mMediaPlayer.start();
                // Runs the first tick at once. It then reschedules itself every 200 ms while
                // playing; a tick still pending from before a pause is dropped first.
                mHandler.removeCallbacks(mRunnable);
                mRunnable.run();
                mPlayPause.setImageResource(R.mipmap.pause_big);
                mSmallPlay.setImageResource(R.mipmap.pause_small);
                // Starting playback also toggles the bar, hiding it if it was shown.
                setControlView();
            }
        }
    }

    // SurfaceView的回调    ,设置播放源播放视频
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // 设置播放
            mMediaPlayer.setDisplay(holder);
            try {
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mMediaPlayer.setLooping(false);
                // prepare() runs synchronously on the main thread; on an IOException only the
                // trace is printed, so on the first run isPrepared stays false and play() stays
                // inert.
                mMediaPlayer.prepare();//初始化mediaplayer
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // 横竖屏切换的时候回调
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    @Override
    protected void onPause() {
        if (null != mMediaPlayer) {
            // 当视频暂停的时候回调
            mMediaPlayer.pause();

        }
        // Stops the tick chain so the position does not advance while paused.
        mHandler.removeCallbacks(mRunnable);
        isPlaying = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (null != mMediaPlayer) {
            // Reset leaves the player idle with its listeners, so surfaceCreated can set it up
            // again when the screen comes back. It is released in onDestroy.
            mMediaPlayer.reset();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (null != mMediaPlayer) {
            // 当Activity销毁的时候回调
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (null != mRunnable) {
            //当Activity销毁的时候回调
            mRunnable = null;
        }
        super.onDestroy();
    }

    /**
     * Splits ms into zero-padded fields, e.g. 3725000 ms is 3725 s, giving 1 h, 2 min and 5 s,
     * shown as "01:02:05"; hours of 100 or more print all digits.
     */
    public static String ms2HMS(int ms) {
        int totalSeconds = ms / 1000;

        int hour = totalSeconds / 3600;
        int minute = totalSeconds % 3600 / 60;
        int second = totalSeconds % 60;
        String strHour = hour < 10 ? "0" + hour : "" + hour;
        String strMinute = minute < 10 ? "0" + minute : "" + minute;
        String strSecond = second < 10 ? "0" + second : "" + second;
        return strHour + ":" + strMinute + ":" + strSecond;
    }

    public void changeVideoSize(MediaPlayer mp) {
        vHeight = mp.getVideoHeight();
        vWidth = mp.getVideoWidth();

        // Sizes the surface buffer to the video's own pixel size before the view size is decided.
        mHolder.setFixedSize(vWidth, vHeight);

        // 视频超出屏幕时按比例缩放显示尺寸
        if (vWidth > mDefaultdisplay.getWidth() || vHeight > mDefaultdisplay.getHeight()) {
            float scaleX = (float) vWidth / (float) mDefaultdisplay.getWidth();
            float scaleY = (float) vHeight / (float) mDefaultdisplay.getHeight();
            // Dividing by the larger ratio fits both sides inside the screen. For example,
            // 1920x1080 on a 1080x1920 display gives scale 1.78 and a 1080x608 view.
            float scale = Math.max(scaleX, scaleY);
            vWidth = (int) Math.ceil(vWidth / scale);
            vHeight = (int) Math.ceil(vHeight / scale);

            mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(vWidth, vHeight));
        }
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pausing while dragging also ends the tick chain at its next run.
            mMediaPlayer.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is in ms because setMax was given the duration.
            int progress = seekBar.getProgress();
            if (null != mMediaPlayer) {
                mMediaPlayer.seekTo(progress);
                // The seek resets the counted position so the label matches the chosen point.
                curruntProgress = progress;
                mHandler.sendEmptyMessage(MSG_UPDATA_TIME);
            }
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // On completion the icons return to play, the label shows the full duration, and the
            // seek bar and counter go to 0, so the next start counts from zero.
            mPlayPause.setImageResource(R.mipmap.play_big);
            mSmallPlay.setImageResource(R.mipmap.play_small);
            isPlaying = false;
            mTime.setText(ms2HMS(duration));
            mSeekBar.setProgress(0);
            curruntProgress = 0;
        }
    };
}
