/*
 * Covers the gallery and the screens it opens for one patient folder holding an older video and a
 * newer photo: listing in grid and detail views, photo preview, video playback and thumbnails,
 * delete, mail as a PNG sheet or a PDF, system share and download. openGallery builds that folder
 * and opens the gallery from main; files added later show only after reopen. cells, select and
 * sendSelection read and drive the list by adapter position, oldest file first. Sheet layout is
 * checked by sampling rendered PDF pages at the fractions in IMAGES and COLUMNS.
 */
package cn.ixvolia.photoimaging;

import static cn.ixvolia.photoimaging.Screens.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ixvolia.photoimaging.data.entity.Photo;
import cn.ixvolia.photoimaging.module.view.GalleryActivity;
import cn.ixvolia.photoimaging.module.view.MainActivity;
import cn.ixvolia.photoimaging.module.view.PicPreviewActivity;
import cn.ixvolia.photoimaging.module.view.SearchActivity;
import cn.ixvolia.photoimaging.module.view.VideoPlayActivity;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Base modification time for the created files; each file gets this plus an offset, which
     * fixes its place in the oldest-first list.
     */
    private static final long T0 = 1_767_261_600_000L;
    /**
     * The patient folder and its two files are set by openGallery and read by later steps.
     */
    private File folder;
    private File video;
    private File photo;
    /**
     * Kept so reopen can tap the gallery item on the same main screen.
     */
    private MainActivity main;

    /** Main screen, a patient with an older video and a newer photo, then the gallery. */
    private GalleryActivity openGallery() throws Exception {
        Host.setUp();
        Screens.patient("42", "Ann", "Lee");
        folder = new File(FileUtils.getPatientDir("42", "Ann", "Lee"));
        // The photo is one minute newer than the video, so the video sits at position 0 and the
        // photo at position 1.
        photo = Screens.photo(folder, "2026-01-01 10-01-00_OD.jpg", T0 + 60_000);
        video = Screens.video(folder, "2026-01-01 10-00-00_OS.mp4", T0);
        main = (MainActivity) Host.launch().get();
        App.isActived = true;
        main.findViewById(R.id.item_gallery).performClick();
        return Screens.next(main, GalleryActivity.class);
    }

    /** Back to main and into the gallery again, which then lists files added since. */
    private GalleryActivity reopen(GalleryActivity gallery) {
        // Finishing and opening again is what makes the gallery list files created since it first
        // loaded.
        gallery.finish();
        main.findViewById(R.id.item_gallery).performClick();
        return Screens.next(main, GalleryActivity.class);
    }

    private static List<View> cells(GalleryActivity gallery) {
        // The 100 ms idle lets the list lay out; only attached children are collected, so indexes
        // match adapter positions while every item fits on screen.
        Host.idle(100);
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            cells.add(recycler.getChildAt(i));
        }
        return cells;
    }

    /** Select mode, then a tap on each given cell. */
    private static void select(GalleryActivity gallery, int... positions) {
        // The first tap toggles select mode, then the positions are tapped in order; with no
        // positions only the toggle happens, which the share test uses to end with nothing
        // selected.
        gallery.findViewById(R.id.toolbar_select).performClick();
        List<View> cells = cells(gallery);
        for (int position : positions) {
            cells.get(position).performClick();
        }
    }

    private static Intent chooserTarget(Activity activity) {
        // A send or share must go through a chooser; the intent wrapped in EXTRA_INTENT is what
        // the receiving app would get.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so the URI must be served by its provider, in 8 KB
        // chunks until read signals the end.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void galleryListsThePatientsFilesOldestFirstInGridAndList() throws Exception {
        GalleryActivity gallery = openGallery();
        assertEquals("42 Ann Lee", ((TextView) gallery.findViewById(R.id.toolbar_center)).getText().toString());
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // The grid has four columns and lists the video first, with its video flag and a
        // thumbnail.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        List<View> cells = cells(gallery);
        assertEquals(2, cells.size());
        assertEquals(video.getName(), ((TextView) cells.get(0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, cells.get(0).findViewById(R.id.video_flag).getVisibility());
        assertNotNull("video thumbnail", ((ImageView) cells.get(0).findViewById(R.id.image)).getDrawable());

        // Detail mode shows a title row; row 1, the photo, gives its date, a localized JPEG type
        // and its size in whole kilobytes by integer division, e.g. 5,000 bytes give "4 KB".
        gallery.findViewById(R.id.toolbar_detail).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.list_title).getVisibility());
        View row = cells(gallery).get(1);
        assertEquals("2026-01-01 10:01:00".substring(0, 10), ((TextView) row.findViewById(R.id.date)).getText().toString().substring(0, 10));
        assertEquals("JPEG 图像", ((TextView) row.findViewById(R.id.type)).getText().toString());
        assertEquals(photo.length() / 1024 + " KB", ((TextView) row.findViewById(R.id.size)).getText().toString());

        // Select mode brings up the bottom bar and a checkbox on each cell.
        gallery.findViewById(R.id.toolbar_select).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, cells(gallery).get(0).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void galleryWaitsForAPatient() throws Exception {
        Host.setUp();
        main = (MainActivity) Host.launch().get();
        main.findViewById(R.id.item_gallery).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tapOnAPhotoPreviewsIt() throws Exception {
        GalleryActivity gallery = openGallery();
        cells(gallery).get(1).performClick();
        PicPreviewActivity preview = Screens.next(gallery, PicPreviewActivity.class);
        ImageView image = preview.findViewById(R.id.launch_icon);
        Screens.waitFor("Glide", () -> image.getDrawable() != null);
        preview.findViewById(R.id.cancel).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void tapOnAVideoPlaysItWithRemainingTimeAndSeek() throws Exception {
        GalleryActivity gallery = openGallery();
        cells(gallery).get(0).performClick();
        VideoPlayActivity player = Screens.next(gallery, VideoPlayActivity.class);
        TextView time = player.findViewById(R.id.time);
        SeekBar seekBar = player.findViewById(R.id.seek_bar);
        // The label shows remaining time, 00:00:01 before playback for a video of at least 1000
        // ms.
        assertEquals("00:00:01", time.getText().toString());
        assertTrue(seekBar.getMax() >= 1000);

        player.findViewById(R.id.play_pause).performClick();
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        // Play, pause and play again; with one tick each 200 ms, after 300 ms the bar may show at
        // most 600.
        player.findViewById(R.id.play_pause).performClick();
        player.findViewById(R.id.play_pause).performClick();
        Host.idle(300);
        assertTrue("one tick each 200 ms after a pause", seekBar.getProgress() <= 600);
        // By 700 ms the remaining time has reached 00:00:00 and the bar at least 400.
        Host.idle(400);
        assertEquals("00:00:00", time.getText().toString());
        assertTrue(seekBar.getProgress() >= 400);

        // While paused, a seek driven through the listener's start, change and stop calls must
        // move the player to 100 ms.
        player.findViewById(R.id.play_pause).performClick();
        assertFalse(mediaPlayer.isPlaying());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(100);
        listener.onStopTrackingTouch(seekBar);
        Screens.idle();
        assertEquals(100, mediaPlayer.getCurrentPosition());
    }

    @Test
    public void aLargeVideoIsShrunkToTheScreenAndClosingDuringPlaybackStopsTheTick() throws Exception {
        GalleryActivity gallery = openGallery();
        // A 480 by 640 portrait video is added and the gallery reopened, so it sits at position 2.
        Screens.video(folder, "2026-01-01 11-00-00_OS.mp4", T0 + 120_000, 480, 640);
        gallery = reopen(gallery);
        cells(gallery).get(2).performClick();
        ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        Host.idle(100);
        VideoPlayActivity player = controller.get();
        Display display = player.getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams size = player.findViewById(R.id.video_view).getLayoutParams();
        // The view must fit the display, fill its width and keep the aspect, height = 640 × width
        // / 480, so 1080 px wide gives 1440 px tall.
        assertTrue(size.width + "x" + size.height, size.width <= display.getWidth() && size.height <= display.getHeight());
        assertEquals(display.getWidth(), size.width);
        assertEquals(640 * size.width / 480f, size.height, 1f);

        // Calls a phone's player refuses fail here too.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A full stop and restart must leave the player usable, so play works afterwards.
        controller.pause().stop().restart().start().resume();
        Host.idle(100);
        player.findViewById(R.id.play_pause).performClick();
        assertTrue("plays after the screen comes back", ((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer")).isPlaying());
        Host.idle(300);
        // Closing during playback and then destroying, followed by 1 s of idle time, lets any
        // leftover tick run after destroy.
        player.findViewById(R.id.close).performClick();
        controller.pause().stop().destroy();
        Host.idle(1_000);
    }

    /**
     * Three videos 64, 96 and 128 px wide and 64 px high are added; along row 32 of each thumbnail
     * every pixel, across the full width, must match the first frame's colour within 20.
     */
    @Test
    public void videoThumbnailsShowTheFirstFrameAtAnyWidth() throws Exception {
        GalleryActivity gallery = openGallery();
        int[] widths = {64, 96, 128};
        for (int i = 0; i < widths.length; i++) {
            Screens.video(folder, "2026-01-01 11-0" + i + "-00_OS.mp4", T0 + 120_000 + i, widths[i], 64);
        }
        List<View> cells = cells(reopen(gallery));
        for (int i = 0; i < widths.length; i++) {
            Bitmap thumb = ((BitmapDrawable) ((ImageView) cells.get(2 + i).findViewById(R.id.image)).getDrawable()).getBitmap();
            assertEquals(widths[i], thumb.getWidth());
            for (int x = 0; x < widths[i]; x++) {
                assertTrue(widths[i] + " px wide, at " + x, Screens.near(thumb.getPixel(x, 32), Screens.FIRST_FRAME, 20));
            }
        }
    }

    /**
     * ms2HMS truncates to whole seconds: 3,725,999 ms is 3,725 s, that is 1 h 2 min 5 s; 999 ms
     * gives zero; 360,000,000 ms gives 100 hours, so hours widen past two digits.
     */
    @Test
    public void remainingTimeFormat() {
        assertEquals("01:02:05", VideoPlayActivity.ms2HMS(3_725_999));
        assertEquals("00:00:00", VideoPlayActivity.ms2HMS(999));
        assertEquals("100:00:00", VideoPlayActivity.ms2HMS(360_000_000));
    }

    /**
     * Selecting position 0, the video, and confirming deletes only that file and leaves one cell.
     */
    @Test
    public void deleteAfterConfirmRemovesTheFiles() throws Exception {
        GalleryActivity gallery = openGallery();
        select(gallery, 0);
        gallery.findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals(1, cells(gallery).size());
    }

    /**
     * The mail chooser may start after a delay, so the helper waits for it, checks the mail type
     * and returns the attachment URIs.
     */
    private List<Uri> sendSelection(GalleryActivity gallery, int... positions) {
        select(gallery, positions);
        gallery.findViewById(R.id.btn_send).performClick();
        Screens.waitFor("mail", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent mail = chooserTarget(gallery);
        assertEquals("message/rfc822", mail.getType());
        return mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Two items, a video and a photo, become one PNG sheet served from the file provider's
     * pdf_cache path, larger than 480 px both ways, and the progress overlay is gone afterwards.
     */
    @Test
    public void sendByMailAttachesOnePngSheet() throws Exception {
        GalleryActivity gallery = openGallery();
        List<Uri> attachments = sendSelection(gallery, 0, 1);
        assertEquals(1, attachments.size());
        assertTrue(attachments.get(0).toString().startsWith("content://cn.ixvolia.photoimaging.fileprovider/pdf_cache/"));
        byte[] png = read(attachments.get(0));
        Bitmap sheet = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(sheet.getWidth() > 480 && sheet.getHeight() > 480);
        assertEquals(View.GONE, gallery.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void sendByMailAsPdfRefusesVideos() throws Exception {
        GalleryActivity gallery = openGallery();
        // PREF_FORMAT false switches to PDF; the single photo makes a one-page PDF, while
        // selecting the video is refused with a toast.
        PrefUtils.putBoolean(app(), "PREF_FORMAT", false);
        List<Uri> attachments = sendSelection(gallery, 1);
        assertTrue(attachments.get(0).getPath().endsWith(".pdf"));
        try (PDDocument pdf = Loader.loadPDF(read(attachments.get(0)))) {
            assertEquals(1, pdf.getNumberOfPages());
        }
        select(gallery, 0);
        gallery.findViewById(R.id.btn_send).performClick();
        Screens.waitFor("refusal", () -> "不可选择视频文件".equals(Screens.toast()));
    }

    @Test
    public void sendTakesAtMostFourItems() throws Exception {
        GalleryActivity gallery = openGallery();
        // Three more photos make five items; selecting all five hits the four-item limit toast,
        // and nothing starts.
        for (int i = 0; i < 3; i++) {
            Screens.photo(folder, "2026-01-01 11-0" + i + "-00_OS.jpg", T0 + 120_000 + i);
        }
        gallery = reopen(gallery);
        select(gallery, 0, 1, 2, 3, 4);
        gallery.findViewById(R.id.btn_send).performClick();
        assertEquals("您最多可以选择4张图片", Screens.toast());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    /** Fractions of a sheet: inside images 1 to 4, and where each column of the patient line starts. */
    private static final double[][] IMAGES = {{0.1, 0.29}, {0.9, 0.29}, {0.1, 0.75}, {0.9, 0.75}};
    /**
     * Each column's text is looked for in a strip 0.2 of the page width wide, starting at that
     * fraction.
     */
    private static final double[] COLUMNS = {0.02, 0.26, 0.5, 0.75};

    @Test
    public void sheetsHoldFourImagesAPageWithThePatientLineOnAnyScreen() throws Exception {
        // Runs once on the default screen and once on a 411 by 891 dp xxhdpi one, so the sheet
        // layout must hold at both sizes.
        for (String screen : new String[]{null, "w411dp-h891dp-xxhdpi"}) {
            if (screen != null) {
                RuntimeEnvironment.setQualifiers(screen);
            }
            Host.setUp();
            Screens.patient("42", "Ann", "Lee");
            Activity activity = Host.launch().get();
            List<Bitmap> five = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                five.add(BitmapFactory.decodeFile(Screens.photo(new File(FileUtils.getFilesImagePath()), i + ".jpg", T0).getPath()));
            }
            List<File> pngs = new ArrayList<>();
            cn.ixvolia.photoimaging.util.PDFMaker maker = new cn.ixvolia.photoimaging.util.PDFMaker();
            maker.setOnSaveFinish(pngs::addAll);
            // Five photos need two PNG sheets at four per page, and the two files must differ.
            maker.viewSaveToImage(activity, five);
            assertEquals(2, pngs.size());
            assertNotEquals(pngs.get(0), pngs.get(1));
            List<File> pdfs = new ArrayList<>();
            maker.setOnSaveFinish(pdfs::addAll);
            // Four photos make one PDF page; each image sample must be within 30 of the photo
            // colour, and each column strip in the top 6% of the page must hold a pixel with red
            // below 100, taken as text.
            maker.createPDF(activity, five.subList(0, 4));
            try (PDDocument pdf = Loader.loadPDF(pdfs.get(0))) {
                assertEquals(1, pdf.getNumberOfPages());
                BufferedImage page = new PDFRenderer(pdf).renderImage(0);
                int w = page.getWidth();
                int h = page.getHeight();
                for (double[] image : IMAGES) {
                    int color = page.getRGB((int) (image[0] * w), (int) (image[1] * h));
                    assertTrue(screen + " image at " + image[0] + "," + image[1], Screens.near(color, Screens.PHOTO, 30));
                }
                for (double column : COLUMNS) {
                    boolean text = false;
                    for (int x = (int) (column * w); x < (column + 0.2) * w; x++) {
                        for (int y = 0; y < 0.06 * h; y++) {
                            text |= Color.red(page.getRGB(x, y)) < 100;
                        }
                    }
                    assertTrue(screen + " text at " + column, text);
                }
            }
        }
    }

    @Test
    public void shareOneFileBySystemAndSeveralPhotosTogether() throws Exception {
        GalleryActivity gallery = openGallery();
        select(gallery, 0);
        gallery.findViewById(R.id.btn_share).performClick();
        Intent one = chooserTarget(gallery);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("video/*", one.getType());
        assertArrayEquals(Files.readAllBytes(video.toPath()), read(one.getParcelableExtra(Intent.EXTRA_STREAM)));

        // A second photo, at position 2 after reopen, lets two photos go together with
        // ACTION_SEND_MULTIPLE.
        Screens.photo(folder, "2026-01-01 10-02-00_OS.jpg", T0 + 120_000);
        gallery = reopen(gallery);
        select(gallery, 1, 2);
        gallery.findViewById(R.id.btn_share).performClick();
        Intent several = chooserTarget(gallery);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Mixing the video with a photo is refused, and so is an empty selection, with nothing
        // started.
        select(gallery, 0, 1);
        gallery.findViewById(R.id.btn_share).performClick();
        assertEquals("多文件分享只能选择图片", Screens.toast());
        select(gallery);
        gallery.findViewById(R.id.btn_share).performClick();
        assertEquals("请选择分享文件", Screens.toast());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void downloadCopiesIntoThePublicDownloads() throws Exception {
        // Two items give a success toast with count 2; each item's URI must read back the file's
        // bytes, and a same-named copy in the public Downloads folder must match too.
        GalleryActivity gallery = openGallery();
        select(gallery, 0, 1);
        gallery.findViewById(R.id.btn_download).performClick();
        assertEquals("Download Success: 2", Screens.toast());
        List<Photo> photos = ReflectionHelpers.getField(gallery, "photos");
        for (Photo item : photos) {
            byte[] original = Files.readAllBytes(new File(item.getPath()).toPath());
            assertArrayEquals(original, read(item.getUri()));
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), item.getName());
            assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
        }
    }
}
