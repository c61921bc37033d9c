/*
 * Checks the camera side of the main screen on a simulated camera: the first preview, how each
 * slider value lands in the repeating capture request, hardware-level limits, photo and video
 * capture through handler message 5, the aiming mode, and two helpers exercised on their own.
 * start installs a camera of the chosen hardware level, records the patient and waits for a
 * preview request; patientFiles then reads what a capture wrote into that patient's folder.
 * CameraStandIn.repeatingRequest is read after each change to see the request the screen last set.
 */
package cn.ixvolia.photoimaging;

import static cn.ixvolia.photoimaging.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.RggbChannelVector;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.ixvolia.photoimaging.module.view.MainActivity;
import cn.ixvolia.photoimaging.util.Camera2.videorecord.FFmpegRecordUtils;
import cn.ixvolia.photoimaging.util.ChooseOptimalSize;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.CameraStandIn;
import standin.Host;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * The wait on the repeating request makes sure the camera session is open before any slider or
     * capture step.
     */
    private MainActivity start(int hardwareLevel) throws Exception {
        Host.setUp(hardwareLevel);
        Screens.patient("42", "Ann", "Lee");
        MainActivity main = (MainActivity) Host.launch().get();
        Screens.waitFor("preview", () -> CameraStandIn.repeatingRequest() != null);
        return main;
    }

    private MainActivity start() throws Exception {
        return start(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    }

    private File[] patientFiles(String suffix) {
        // A null from listFiles means no folder yet and is returned as an empty array.
        File[] files = new File(FileUtils.getPatientDir("42", "Ann", "Lee")).listFiles((dir, name) -> name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /**
     * StartApp.run launches through the app's normal entry; the preview request must have exactly
     * one target, and the screen starts on eye O.S, an empty patient ID and the unconnected
     * trigger icon.
     */
    @Test
    public void startShowsThePreviewOfTheBackCamera() throws Exception {
        MainActivity main = (MainActivity) StartApp.run();
        assertTrue(StartApp.SCREEN.length() > 0);
        Screens.waitFor("preview", () -> CameraStandIn.repeatingRequest() != null);
        TextureView texture = main.findViewById(R.id.texture_view);
        assertTrue(texture.isAvailable());
        assertEquals(1, CameraStandIn.repeatingRequest().getTargets().size());
        assertEquals("O.S", ((TextView) main.findViewById(R.id.main_eyes)).getText().toString());
        assertEquals("Patient ID: ", ((TextView) main.findViewById(R.id.main_patient_id)).getText().toString());
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_unconnected));
    }

    @Test
    public void sliderValuesReachTheRepeatingRequest() throws Exception {
        MainActivity main = start();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        main.findViewById(R.id.main_BRT).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_seek_layout).getVisibility());
        // Brightness maps progress linearly onto a compensation range whose ends, -12 and 12, the
        // clamp test shows: 75 gives -12 + 0.75 × 24 = 6, and the raw progress is kept under
        // PREF_BRT_EX.
        seekBar.setProgress(75);
        assertEquals(75, PrefUtils.getInt(app(), "PREF_BRT_EX", 0));
        assertEquals(6, (int) CameraStandIn.repeatingRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        main.findViewById(R.id.main_zoom).performClick();
        // Zoom 30 yields a centred 3200 by 2400 crop, its 400 and 300 px margins equal on both
        // sides of a 4000 by 3000 area.
        seekBar.setProgress(30);
        assertEquals(new Rect(400, 300, 3600, 2700), CameraStandIn.repeatingRequest().get(CaptureRequest.SCALER_CROP_REGION));

        main.findViewById(R.id.main_focus).performClick();
        // Focus 50 becomes distance 5.0, and 0 becomes 0, which camera2 treats as infinity.
        seekBar.setProgress(50);
        assertEquals(5f, CameraStandIn.repeatingRequest().get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        seekBar.setProgress(0);
        assertEquals("focus 0 is infinity", 0f, CameraStandIn.repeatingRequest().get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);

        main.findViewById(R.id.main_awb).performClick();
        // White balance 50 turns auto white balance off and sets both red and blue gains to 1.95;
        // zoom and white-balance progress are stored as well.
        seekBar.setProgress(50);
        CaptureRequest request = CameraStandIn.repeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, (int) request.get(CaptureRequest.CONTROL_AWB_MODE));
        RggbChannelVector gains = request.get(CaptureRequest.COLOR_CORRECTION_GAINS);
        assertEquals(1.95f, gains.getRed(), 0.001f);
        assertEquals(1.95f, gains.getBlue(), 0.001f);
        assertEquals(50, PrefUtils.getInt(app(), "PREF_AWB_EX", 0));
        assertEquals(30, PrefUtils.getInt(app(), "PREF_ZOOM_EX", 0));
    }

    @Test
    public void sliderHidesThreeSecondsAfterTheLastTap() throws Exception {
        MainActivity main = start();
        View slider = main.findViewById(R.id.main_seek_layout);
        main.findViewById(R.id.main_BRT).performClick();
        // The slider opens on brightness, zoom is tapped 2 s later and 2 s after that it still
        // shows; only 3.1 s after the last tap is it INVISIBLE, so each tap restarts a 3 s timer.
        Host.idle(2_000);
        main.findViewById(R.id.main_zoom).performClick();
        Host.idle(2_000);
        assertEquals(View.VISIBLE, slider.getVisibility());
        Host.idle(1_100);
        assertEquals(View.INVISIBLE, slider.getVisibility());
    }

    /**
     * The slider's ends reach both ends of the compensation range: 100 gives 12 and 0 gives -12.
     */
    @Test
    public void brightnessIsClampedToTheCompensationRange() throws Exception {
        MainActivity main = start();
        SeekBar seekBar = main.findViewById(R.id.seekBar);
        main.findViewById(R.id.main_BRT).performClick();
        seekBar.setProgress(100);
        assertEquals(12, (int) CameraStandIn.repeatingRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        seekBar.setProgress(0);
        assertEquals(-12, (int) CameraStandIn.repeatingRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    /**
     * A camera reporting the compensation range 0..0 must still reach a preview, with compensation
     * 0.
     */
    @Test
    public void aCameraWithoutExposureCompensationPreviews() throws Exception {
        Host.setUp();
        CameraStandIn.install(app(), CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, new Range<>(0, 0));
        Host.launch();
        Screens.waitFor("preview", () -> CameraStandIn.repeatingRequest() != null);
        assertEquals(0, (int) CameraStandIn.repeatingRequest().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    @Test
    public void aRecordingStoppedAsItStartsEnds() throws Exception {
        Host.setUp();
        Screens.patient("42", "Ann", "Lee");
        FFmpegRecordUtils recorder = new FFmpegRecordUtils(app());
        recorder.setmVideoSize(new Size(640, 480));
        recorder.setmCameraId(CameraStandIn.CAMERA_ID);
        recorder.setRotation(1);
        recorder.startRecorderTask();
        // Stops from another thread right after starting; the 10 s join and the isAlive check
        // catch a stop that never returns.
        Thread stop = new Thread(recorder::stopRecorderTask);
        stop.start();
        stop.join(10_000);
        assertFalse("stop returns", stop.isAlive());
    }

    @Test
    public void previewSizeIsTheSmallestThatCoversTheView() {
        Size[] choices = {new Size(1920, 1080), new Size(1280, 960), new Size(640, 480)};
        // For a 1280 by 720 view, 1280 by 960 is the smallest choice at least as large on both
        // sides, beating 1920 by 1080, while 640 by 480 is too small.
        assertEquals(new Size(1280, 960), ChooseOptimalSize.chooseOptimalSize(choices, 1280, 720, choices[0]));
        // No choice covers 4000 by 3000, and 1920 by 1080 comes back.
        assertEquals(new Size(1920, 1080), ChooseOptimalSize.chooseOptimalSize(choices, 4000, 3000, choices[0]));
    }

    /**
     * On a LIMITED camera, focus and white balance show their unsupported toasts and keep the
     * slider hidden, and the request stays on auto focus and auto white balance.
     */
    @Test
    public void limitedCameraKeepsAutoFocusAndWhiteBalance() throws Exception {
        MainActivity main = start(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        main.findViewById(R.id.main_focus).performClick();
        assertEquals(app().getString(R.string.unsupport_focus), Screens.toast());
        main.findViewById(R.id.main_awb).performClick();
        assertEquals(app().getString(R.string.unsupport_awb), Screens.toast());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_seek_layout).getVisibility());
        CaptureRequest request = CameraStandIn.repeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    @Test
    public void triggerInPhotoModeSavesTheJpegInThePatientFolder() throws Exception {
        // A stored focus of 50 should reappear as distance 5.0 in the preview restarted after the
        // shot.
        PrefUtils.putInt(app(), "PREF_FOCUS_EX", 50);
        MainActivity main = start();
        CaptureRequest preview = CameraStandIn.repeatingRequest();
        main.mHandler.sendEmptyMessage(5);
        // The file must exist and be non-empty; its name is the capture time in yyyy-MM-dd
        // HH-mm-ss form plus _OS for the default eye.
        Screens.waitFor("photo", () -> patientFiles(".jpg").length == 1 && patientFiles(".jpg")[0].length() > 0);
        File photo = patientFiles(".jpg")[0];
        assertTrue(photo.getName(), photo.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d_OS\\.jpg"));
        // The sleep gives the writer time before the JPEG is decoded and checked for 640 by 480.
        Screens.sleep(300);
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        assertNotNull(bitmap);
        assertEquals(640, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        assertTrue(App.isActived);
        // The restarted preview must be a new request object with manual focus, the AF trigger
        // idle and the precapture trigger no longer at start.
        Screens.waitFor("preview again", () -> CameraStandIn.repeatingRequest() != null && CameraStandIn.repeatingRequest() != preview);
        CaptureRequest after = CameraStandIn.repeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) after.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(5f, after.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0.001f);
        assertNotEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) after.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) after.get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void triggerInVideoModeRecordsAnMp4UntilTriggeredAgain() throws Exception {
        MainActivity main = start();
        // Tapping the eye label switches to O.D, so the video ends in _OD.mp4, and the capture
        // item switches to video.
        main.findViewById(R.id.main_eyes).performClick();
        main.findViewById(R.id.item_capture).performClick();
        assertEquals(app().getString(R.string.video), ((TextView) main.findViewById(R.id.tv_capture)).getText().toString());
        main.mHandler.sendEmptyMessage(5);
        Screens.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_record_reddot).getVisibility());
        // Recording runs 1.5 s of real time, and meanwhile the request must keep both the AF and
        // precapture triggers idle.
        long end = System.currentTimeMillis() + 1500;
        Screens.waitFor("recording", () -> System.currentTimeMillis() > end);
        CaptureRequest recording = CameraStandIn.repeatingRequest();
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) recording.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, (int) recording.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        main.mHandler.sendEmptyMessage(5);
        Screens.idle();
        assertEquals(View.GONE, main.findViewById(R.id.main_record_reddot).getVisibility());
        File[] videos = patientFiles("_OD.mp4");
        assertEquals(1, videos.length);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videos[0])) {
            grabber.start();
            // The file comes out 480 wide and 640 tall, portrait, and must hold a decodable image
            // and more than five frames.
            assertEquals(480, grabber.getImageWidth());
            assertEquals(640, grabber.getImageHeight());
            assertNotNull(grabber.grabImage());
            assertTrue(grabber.getLengthInFrames() > 5);
        }
    }

    @Test
    public void aimingModeIgnoresTheTriggerAndLocksTheOtherScreens() throws Exception {
        // PREF_FLIP_SHOW makes the flip button visible.
        PrefUtils.putBoolean(app(), "PREF_FLIP_SHOW", true);
        MainActivity main = start();
        View flip = main.findViewById(R.id.main_flip);
        assertEquals(View.VISIBLE, flip.getVisibility());
        main.findViewById(R.id.item_capture).performClick();
        main.mHandler.sendEmptyMessage(5);
        long end = System.currentTimeMillis() + 1000;
        Screens.waitFor("recording", () -> System.currentTimeMillis() > end);
        // Entering aiming mode during a recording ends it and saves the MP4, sets PREF_AIMING_MODE
        // and disables gallery, patient and capture; a trigger then takes no photo, and a second
        // flip enables the gallery again.
        flip.performClick();
        assertEquals("the recording ends", View.GONE, main.findViewById(R.id.main_record_reddot).getVisibility());
        assertEquals(1, patientFiles(".mp4").length);
        assertTrue(PrefUtils.getBoolean(app(), "PREF_AIMING_MODE", false));
        assertFalse(main.findViewById(R.id.item_gallery).isEnabled());
        assertFalse(main.findViewById(R.id.item_patient).isEnabled());
        assertFalse(main.findViewById(R.id.item_capture).isEnabled());
        main.mHandler.sendEmptyMessage(5);
        Screens.sleep(500);
        Screens.idle();
        assertEquals(0, patientFiles(".jpg").length);
        flip.performClick();
        assertTrue(main.findViewById(R.id.item_gallery).isEnabled());
    }
}
