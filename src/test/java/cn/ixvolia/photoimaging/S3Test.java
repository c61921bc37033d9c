/*
 * Exercises S3 export, remote listing, the remote gallery, import, delete and remote search
 * against S3StandIn, and checks results by reading object files under S3StandIn.bucket(). start
 * builds the shared state: patient 42 Ann Lee with one photo and one video, export switched on in
 * Setup, and the account fields only when asked. Helpers chain: export runs exportBoth and then
 * waits for the completion toast, while remoteGallery runs remoteList, opens the first folder and
 * waits for both cached copies. Because uploads, listing and downloads finish later, each step
 * polls a condition through Screens.waitFor before asserting.
 */
package cn.ixvolia.photoimaging;

import static cn.ixvolia.photoimaging.Screens.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvolia.photoimaging.data.entity.PhotoCache;
import cn.ixvolia.photoimaging.data.entity.RemoteFolder;
import cn.ixvolia.photoimaging.module.view.GalleryActivity;
import cn.ixvolia.photoimaging.module.view.MainActivity;
import cn.ixvolia.photoimaging.module.view.PicPreviewActivity;
import cn.ixvolia.photoimaging.module.view.SetupActivity;
import cn.ixvolia.photoimaging.module.view.VideoPlayActivity;
import cn.ixvolia.photoimaging.module.view.remote.RemoteGalleryActivity;
import cn.ixvolia.photoimaging.module.view.remote.RemoteListActivity;
import cn.ixvolia.photoimaging.module.view.remote.RemoteSearchActivity;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;

import standin.Host;
import standin.S3StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S3Test {
    /**
     * Object keys put these names under user/42_Ann_Lee/original/, and thumb keys insert _thumb
     * before the extension. For example, PHOTO's thumb key ends in "10-01-00_OD_thumb.jpg". The
     * video's thumb object keeps .mp4, while a local _thumb.jpg is made beside the video.
     */
    private static final String PHOTO = "2026-01-01 10-01-00_OD.jpg";
    private static final String VIDEO = "2026-01-01 10-00-00_OS.mp4";
    private MainActivity main;
    /**
     * The patient's local folder, set by start. Upload, import and thumb results are compared
     * against files in it.
     */
    private File folder;

    /** The main screen with a patient's photo and video, S3 set up in Setup, the bucket empty. */
    private void start(boolean withAccount) throws Exception {
        Host.setUp();
        S3StandIn.start();
        // Removes objects under user left by earlier tests, so each test sees only the objects it
        // uploads or puts.
        FileUtils.deleteFile(new File(S3StandIn.bucket(), "user"));
        Screens.patient("42", "Ann", "Lee");
        folder = new File(FileUtils.getPatientDir("42", "Ann", "Lee"));
        Screens.photo(folder, PHOTO, 1_767_261_660_000L);
        Screens.video(folder, VIDEO, 1_767_261_600_000L);
        main = (MainActivity) Host.launch().get();
        // Setup is saved through toolbar_right, so the export switch, and the account when
        // requested, are stored before any test step. Without the account only the switch is
        // stored, which missingAccountIsToldEverywhere relies on.
        main.findViewById(R.id.item_setup).performClick();
        SetupActivity setup = Screens.next(main, SetupActivity.class);
        setup.findViewById(R.id.export_setting).performClick();
        if (withAccount) {
            ((EditText) setup.findViewById(R.id.url)).setText(S3StandIn.URL);
            ((EditText) setup.findViewById(R.id.access_key_id)).setText("AKIDSTANDIN");
            ((EditText) setup.findViewById(R.id.secret_access_key)).setText("secret");
        }
        setup.findViewById(R.id.toolbar_right).performClick();
    }

    /**
     * Maps an object key to its file in the bucket directory, so the slash-separated parts of the
     * key become nested folders.
     */
    private static File object(String key) {
        return new File(S3StandIn.bucket(), key);
    }

    /** An object of one byte put into the bucket under the given key by another client. */
    private static void put(String key) throws Exception {
        // The parent folders are created first because Files.write does not create missing
        // directories.
        Files.createDirectories(object(key).getParentFile().toPath());
        Files.write(object(key).toPath(), new byte[]{1});
    }

    /** Gallery, select mode, both files, export. */
    private GalleryActivity exportBoth() {
        // Set by hand, since no patient save runs in these tests.
        App.isActived = true;
        main.findViewById(R.id.item_gallery).performClick();
        GalleryActivity gallery = Screens.next(main, GalleryActivity.class);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.btn_export).getVisibility());
        gallery.findViewById(R.id.toolbar_select).performClick();
        // Idling lets the recycler lay out its rows; before layout, getChildAt has no child to
        // tap.
        Host.idle(100);
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        recycler.getChildAt(1).performClick();
        gallery.findViewById(R.id.btn_export).performClick();
        return gallery;
    }

    /**
     * Right after the tap, before any upload finishes, the progress tip reads "uploading 0/2 ,
     * success 0/2". The test then polls for the toast reporting 2 successes and checks the
     * progress container is hidden again.
     */
    private void export() {
        GalleryActivity gallery = exportBoth();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.progress_container).getVisibility());
        assertEquals("uploading 0/2 , success 0/2", ((TextView) gallery.findViewById(R.id.progress_tips)).getText().toString());
        Screens.waitFor("upload", () -> "upload complete, 2 success, 0 fail".equals(Screens.toast()));
        assertEquals(View.GONE, gallery.findViewById(R.id.progress_container).getVisibility());
    }

    /**
     * Opens Setup from main and taps login. The wait ends on either a non-empty folder list or the
     * account toast, so the missing-account test can use the same helper and get an empty list
     * back.
     */
    private RemoteListActivity remoteList() throws Exception {
        main.findViewById(R.id.item_setup).performClick();
        SetupActivity setup = Screens.next(main, SetupActivity.class);
        setup.findViewById(R.id.login).performClick();
        RemoteListActivity list = Screens.next(setup, RemoteListActivity.class);
        Screens.waitFor("listing", () -> ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0
                || "Please check your S3 account".equals(Screens.toast()));
        Host.idle(100);
        return list;
    }

    /**
     * Opens the first folder row. The wait needs the cached photo to be non-empty and the cached
     * video to match the local video's length, so both downloads are complete before a test taps a
     * row.
     */
    private RemoteGalleryActivity remoteGallery() throws Exception {
        RemoteListActivity list = remoteList();
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        RemoteGalleryActivity gallery = Screens.next(list, RemoteGalleryActivity.class);
        Screens.waitFor("cache", () -> new File(FileUtils.getCacheFilePath("42_Ann_Lee", PHOTO, false)).length() > 0
                && new File(FileUtils.getCacheFilePath("42_Ann_Lee", VIDEO, false)).length() == new File(folder, VIDEO).length());
        return gallery;
    }

    /**
     * After export, the original photo object is byte-identical to the local file, both thumbs
     * exist under thumb/, and the video's JPEG thumb stays in the patient folder.
     */
    @Test
    public void exportUploadsOriginalsAndThumbs() throws Exception {
        start(true);
        export();
        assertArrayEquals(Files.readAllBytes(new File(folder, PHOTO).toPath()),
                Files.readAllBytes(object("user/42_Ann_Lee/original/" + PHOTO).toPath()));
        assertTrue(object("user/42_Ann_Lee/thumb/2026-01-01 10-01-00_OD_thumb.jpg").isFile());
        assertTrue(object("user/42_Ann_Lee/original/" + VIDEO).isFile());
        assertTrue(object("user/42_Ann_Lee/thumb/2026-01-01 10-00-00_OS_thumb.mp4").isFile());
        assertTrue("the video's thumb is made beside it", new File(folder, "2026-01-01 10-00-00_OS_thumb.jpg").isFile());
    }

    /**
     * With no account, both export and listing show the account toast. A RemoteGalleryActivity
     * built with no intent extras keeps list_title gone after the select and detail taps.
     */
    @Test
    public void missingAccountIsToldEverywhere() throws Exception {
        start(false);
        exportBoth();
        assertEquals("Please check your S3 account", Screens.toast());
        remoteList();
        assertEquals("Please check your S3 account", Screens.toast());
        RemoteGalleryActivity gallery = Robolectric.buildActivity(RemoteGalleryActivity.class).setup().get();
        gallery.findViewById(R.id.toolbar_select).performClick();
        gallery.findViewById(R.id.toolbar_detail).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.list_title).getVisibility());
    }

    /**
     * The object put under user/stray/ is left out, so the list shows only 42_Ann_Lee. mFolderList
     * is read by reflection to check that each of the folder's two summaries names an existing
     * thumb object.
     */
    @Test
    public void remoteListGroupsObjectsIntoPatientFolders() throws Exception {
        start(true);
        export();
        put("user/stray/a.jpg");
        RemoteListActivity list = remoteList();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("42_Ann_Lee", ((TextView) recycler.getChildAt(0).findViewById(R.id.name)).getText().toString());
        List<RemoteFolder> folders = ReflectionHelpers.getField(list, "mFolderList");
        List<PhotoCache> files = folders.get(0).getSummaries();
        assertEquals(2, files.size());
        for (PhotoCache file : files) {
            assertTrue(file.getThumbUrl(), object(file.getThumbUrl()).isFile());
        }
    }

    /**
     * A key with no extension gets _thumb appended, so "notes" gives "notes_thumb" under thumb/.
     */
    @Test
    public void aFileWithNoExtensionIsListedWithItsFolder() throws Exception {
        start(true);
        put("user/42_Ann_Lee/original/notes");
        RemoteListActivity list = remoteList();
        List<RemoteFolder> folders = ReflectionHelpers.getField(list, "mFolderList");
        assertEquals("user/42_Ann_Lee/thumb/notes_thumb", folders.get(0).getSummaries().get(0).getThumbUrl());
    }

    /**
     * Rewrites the video as one second of silent mono audio, 8000 samples at 8000 Hz, with no
     * video frames. Closing the recorder through try-with-resources finishes the file before
     * export. The upload then reports 1 success and 1 fail, and no local JPEG thumb is left
     * behind.
     */
    @Test
    public void aVideoWithNoFrameFailsAndLeavesNoThumb() throws Exception {
        start(true);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(new File(folder, VIDEO), 1)) {
            recorder.setFormat("mp4");
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(8000);
            recorder.start();
            recorder.recordSamples(ShortBuffer.allocate(8000));
        }
        exportBoth();
        Screens.waitFor("upload", () -> "upload complete, 1 success, 1 fail".equals(Screens.toast()));
        assertFalse(new File(folder, "2026-01-01 10-00-00_OS_thumb.jpg").exists());
    }

    /**
     * The remote gallery's title is the folder name, and the first detail tap shows list_title.
     * Row order is not fixed, so each opened intent's path decides which activity class and which
     * cached file are expected.
     */
    @Test
    public void remoteGalleryFetchesShowsAndOpensTheCachedCopies() throws Exception {
        start(true);
        export();
        RemoteGalleryActivity gallery = remoteGallery();
        assertEquals("42_Ann_Lee", ((TextView) gallery.findViewById(R.id.toolbar_center)).getText().toString());
        Host.idle(100);
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        gallery.findViewById(R.id.toolbar_detail).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.list_title).getVisibility());
        gallery.findViewById(R.id.toolbar_detail).performClick();
        Host.idle(100);
        for (int i = 0; i < 2; i++) {
            recycler.getChildAt(i).performClick();
            Intent opened = shadowOf(gallery).getNextStartedActivity();
            String path = opened.getStringExtra("EXTRA_IMAGE_PATH");
            boolean isVideo = path.endsWith(".mp4");
            assertEquals((isVideo ? VideoPlayActivity.class : PicPreviewActivity.class).getName(), opened.getComponent().getClassName());
            assertEquals(FileUtils.getCacheFilePath("42_Ann_Lee", isVideo ? VIDEO : PHOTO, false), path);
        }
    }

    /** Select mode, then a tap on both files. */
    private static RecyclerView selectBoth(RemoteGalleryActivity gallery) {
        gallery.findViewById(R.id.toolbar_select).performClick();
        Host.idle(100);
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        recycler.getChildAt(0).performClick();
        recycler.getChildAt(1).performClick();
        return recycler;
    }

    /**
     * The local photo is deleted first, so the wait can only pass once import writes it back with
     * the object's length.
     */
    @Test
    public void importCopiesSelectedFilesIntoThePatientFolder() throws Exception {
        start(true);
        export();
        new File(folder, PHOTO).delete();
        RemoteGalleryActivity gallery = remoteGallery();
        selectBoth(gallery);
        gallery.findViewById(R.id.btn_import).performClick();
        Screens.waitFor("import", () -> new File(folder, PHOTO).length() == object("user/42_Ann_Lee/original/" + PHOTO).length());
    }

    /**
     * Delete asks for confirmation, and its positive button is pressed. The wait ends when the
     * list is empty, after which the original and thumb objects of both files must be gone.
     */
    @Test
    public void deleteRemovesOriginalAndThumbFromS3() throws Exception {
        start(true);
        export();
        RemoteGalleryActivity gallery = remoteGallery();
        RecyclerView recycler = selectBoth(gallery);
        gallery.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor("delete", () -> recycler.getAdapter().getItemCount() == 0);
        assertFalse(object("user/42_Ann_Lee/original/" + VIDEO).exists());
        assertFalse(object("user/42_Ann_Lee/thumb/2026-01-01 10-00-00_OS_thumb.mp4").exists());
        assertFalse(object("user/42_Ann_Lee/original/" + PHOTO).exists());
        assertFalse(object("user/42_Ann_Lee/thumb/2026-01-01 10-01-00_OD_thumb.jpg").exists());
    }

    /**
     * Two extra objects are put under other prefixes; searching by "Ann" gives an adapter count of
     * 2. Tapping child 1 starts RemoteGalleryActivity with the 42_Ann_Lee RemoteFolder as the
     * EXTRA_IMAGE extra and finishes search.
     */
    @Test
    public void remoteSearchOpensTheMatchingFolder() throws Exception {
        start(true);
        export();
        put("user/7_Bob_Ray/original/a.jpg");
        put("user/scans/original/b.jpg");
        RemoteListActivity list = remoteList();
        list.findViewById(R.id.toolbar_search).performClick();
        RemoteSearchActivity search = Screens.next(list, RemoteSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_name)).setText("Ann");
        search.findViewById(R.id.search_button).performClick();
        Host.idle(100);
        RecyclerView recycler = search.findViewById(R.id.recycler);
        assertEquals("only the name's folder", 2, recycler.getAdapter().getItemCount());
        recycler.getChildAt(1).performClick();
        Intent gallery = shadowOf(search).getNextStartedActivity();
        assertEquals(RemoteGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("42_Ann_Lee", ((RemoteFolder) gallery.getParcelableExtra("EXTRA_IMAGE")).getName());
        assertTrue(search.isFinishing());
    }
}
