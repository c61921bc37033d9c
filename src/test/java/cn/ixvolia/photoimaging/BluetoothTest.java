/*
 * Drives the main and setup screens against simulated Bluetooth triggers and checks scanning,
 * connecting, battery icons, trigger-driven photos and videos, disconnects, reconnection, and
 * permission and adapter-off handling. Each test starts the host fresh, and most record a patient
 * and advertise two triggers before launch so the scan dialog finds both. The connect helper
 * serves both main and setup screens and leaves the first trigger connected; later steps then
 * press it, move it out of range or break the link. The activity controller is kept in a field
 * because several tests pause and resume the main screen around these steps.
 */
package cn.ixvolia.photoimaging;

import static cn.ixvolia.photoimaging.Screens.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvolia.photoimaging.module.view.MainActivity;
import cn.ixvolia.photoimaging.module.view.SetupActivity;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.bluetooth.BlueToothHelper;
import cn.ixvolia.photoimaging.widgets.BlueToothDialog;
import cn.ixvolia.photoimaging.widgets.BreakDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.CameraStandIn;
import standin.Host;
import standin.TriggerDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {
    /**
     * The first advertised trigger, the one every connect picks and the tests press or move; the
     * second only fills the scan list.
     */
    private TriggerDevice trigger;
    /**
     * Set only by start, so only tests that begin with start may drive the lifecycle through it.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * Triggers are advertised before launch so the first scan can list them, and the wait for a
     * repeating request makes every test begin with a live camera preview.
     */
    private MainActivity start() throws Exception {
        Host.setUp();
        Screens.patient("42", "Ann", "Lee");
        advertise();
        controller = Host.launch();
        Screens.waitFor("preview", () -> CameraStandIn.repeatingRequest() != null);
        return (MainActivity) controller.get();
    }

    /** Two triggers switched on, with their own names, addresses and battery levels. */
    private void advertise() {
        trigger = TriggerDevice.advertise("EyeTrigger", "00:11:22:33:AA:BB", 64);
        TriggerDevice.advertise("HandTrigger", "00:11:22:33:CC:DD", 15);
    }

    /** Taps main_bluetooth (or Setup's row), then EyeTrigger in that screen's scan dialog. */
    private void connect(Activity screen, int button) {
        // The dialog must be the very object the screen keeps in mBlueToothDialog, list exactly
        // the two triggers with the first trigger's name on row 0, and close itself once that
        // row's tap has connected.
        screen.findViewById(button).performClick();
        Screens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BlueToothDialog && dialog.isShowing());
        assertSame(dialog, ReflectionHelpers.getField(screen, "mBlueToothDialog"));
        RecyclerView list = dialog.findViewById(R.id.dialog_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("EyeTrigger", ((TextView) list.getChildAt(0).findViewById(R.id.item_bluetooth_name)).getText().toString());
        list.getChildAt(0).performClick();
        Screens.idle();
        assertTrue(trigger.isConnected());
        assertFalse(dialog.isShowing());
    }

    private File[] photos() {
        // listFiles returns null when the patient folder does not exist yet, so an empty array
        // keeps the length checks working before the first capture.
        File[] files = new File(FileUtils.getPatientDir("42", "Ann", "Lee")).listFiles((d, n) -> n.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /**
     * The first trigger advertises 64 percent, which must pick the battery_80 icon, and its name
     * must be stored under PREF_BLE_DEVICE_NAME; one press then has to yield exactly one JPEG in
     * the patient folder.
     */
    @Test
    public void connectFromMainShowsBatteryAndPressTakesAPhoto() throws Exception {
        MainActivity main = start();
        connect(main, R.id.main_bluetooth);
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_connected));
        ImageView battery = main.findViewById(R.id.main_blue_battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        assertTrue(Screens.shows(battery, R.mipmap.battery_80));
        assertEquals("EyeTrigger", PrefUtils.getString(app(), "PREF_BLE_DEVICE_NAME", ""));

        trigger.press();
        Screens.waitFor("photo", () -> photos().length == 1);
    }

    /**
     * In video mode a first press starts a recording and shows the red dot; a second press half a
     * second later stops it, hides the dot and leaves exactly one MP4.
     */
    @Test
    public void pressAndReleaseStartAndStopAVideo() throws Exception {
        MainActivity main = start();
        connect(main, R.id.main_bluetooth);
        main.findViewById(R.id.item_capture).performClick();
        trigger.press();
        Screens.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_record_reddot).getVisibility());
        Screens.sleep(500);
        trigger.press();
        Screens.idle();
        assertEquals(View.GONE, main.findViewById(R.id.main_record_reddot).getVisibility());
        File[] videos = new File(FileUtils.getPatientDir("42", "Ann", "Lee")).listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, videos.length);
    }

    /**
     * Each band's edges are paired with the icon they must pick, for example 5 gives battery_0 and
     * 6 gives battery_20, so the bands end at 5, 20, 50 and 80, and anything above 80 picks
     * battery_100.
     */
    @Test
    public void batteryLevelsPickTheirIcons() throws Exception {
        MainActivity main = start();
        ImageView battery = main.findViewById(R.id.main_blue_battery);
        int[][] levels = {{5, R.mipmap.battery_0}, {6, R.mipmap.battery_20}, {20, R.mipmap.battery_20},
                {21, R.mipmap.battery_50}, {50, R.mipmap.battery_50}, {51, R.mipmap.battery_80},
                {80, R.mipmap.battery_80}, {81, R.mipmap.battery_100}};
        connect(main, R.id.main_bluetooth);
        for (int[] level : levels) {
            trigger.setBatteryLevel(level[0]);
            Screens.idle();
            assertTrue("level " + level[0], Screens.shows(battery, level[1]));
        }
    }

    /**
     * Message 4 goes straight into the main handler with no trigger connected, and after 300 ms
     * and an idle no photo may exist in the patient folder.
     */
    @Test
    public void onlyTheReleaseShoots() throws Exception {
        MainActivity main = start();
        main.mHandler.handleMessage(Message.obtain(main.mHandler, 4));
        Screens.sleep(300);
        Screens.idle();
        assertEquals(0, photos().length);
    }

    /**
     * No triggers are advertised here; the scan panel shows its message, and after 10 s of idle
     * time it must hide with no scan dialog opened.
     */
    @Test
    public void scanWithNoTriggerAroundEndsQuietly() throws Exception {
        Host.setUp();
        MainActivity main = (MainActivity) Host.launch().get();
        main.findViewById(R.id.main_bluetooth).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_progress_bar).getVisibility());
        assertEquals(app().getString(R.string.scan_bluetooth_device), ((TextView) main.findViewById(R.id.main_progress_bar_msg)).getText().toString());
        Host.idle(10_000);
        assertEquals(View.GONE, main.findViewById(R.id.main_progress_bar).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rescanAndCancelInTheScanDialog() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.main_bluetooth).performClick();
        Screens.idle();
        BlueToothDialog first = (BlueToothDialog) ShadowDialog.getLatestDialog();
        // The dialog must be at least 300 px wide, and each device name and both buttons must fit
        // on one line.
        assertTrue(first.getWindow().getDecorView().getWidth() >= 300);
        RecyclerView list = first.findViewById(R.id.dialog_recycler);
        for (int i = 0; i < 2; i++) {
            assertEquals(1, ((TextView) list.getChildAt(i).findViewById(R.id.item_bluetooth_name)).getLineCount());
        }
        assertEquals(1, ((TextView) first.findViewById(R.id.dialog_cancle)).getLineCount());
        assertEquals(1, ((TextView) first.findViewById(R.id.dialog_rescan)).getLineCount());
        View panel = main.findViewById(R.id.main_progress_bar);

        // Rescan keeps the same dialog showing and brings the scan panel back; cancel must then
        // close it, hide the panel and leave the trigger unconnected.
        first.findViewById(R.id.dialog_rescan).performClick();
        Screens.idle();
        assertTrue("the dialog is shown again with the results of the new scan", first.isShowing());
        assertEquals(View.VISIBLE, panel.getVisibility());
        first.findViewById(R.id.dialog_cancle).performClick();
        Screens.idle();
        assertFalse(first.isShowing());
        assertEquals("the scan panel goes", View.GONE, panel.getVisibility());
        assertFalse(trigger.isConnected());
    }

    /**
     * An ACL connected broadcast must leave the connected icon alone; only the disconnected one,
     * sent by reusing the same intent with a new action, switches it to unconnected.
     */
    @Test
    public void onlyALinkGoingDownTurnsTheIconToUnconnected() throws Exception {
        MainActivity main = start();
        connect(main, R.id.main_bluetooth);
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
        app().sendBroadcast(acl);
        Screens.idle();
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_connected));
        app().sendBroadcast(acl.setAction(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Screens.idle();
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_unconnected));
    }

    @Test
    public void breakDialogDisconnectsAndTheCheckStaysPaused() throws Exception {
        MainActivity main = start();
        connect(main, R.id.main_bluetooth);
        // A second tap on the Bluetooth button while connected opens the break dialog instead of a
        // scan.
        main.findViewById(R.id.main_bluetooth).performClick();
        BreakDialog dialog = (BreakDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.break_confirm).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertFalse(trigger.isConnected());
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_unconnected));
        // Thirty seconds of idle time give any automatic reconnect check room to run; the broken
        // link must stay down.
        Host.idle(30_000);
        assertFalse("no reconnect after the user broke the link", trigger.isConnected());
    }

    @Test
    public void theCheckBringsALostLinkBackOnceTheTriggerIsInRange() throws Exception {
        MainActivity main = start();
        connect(main, R.id.main_bluetooth);
        trigger.goAway();
        Screens.idle();
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_unconnected));
        // While the trigger is out of range, 30 s of idle time must not reconnect it; once it is
        // back, 6 s must be enough for the link to return and for BlueToothHelper and the icon to
        // agree.
        Host.idle(30_000);
        assertFalse("a trigger out of range is not found", trigger.isConnected());
        trigger.comeBack();
        Host.idle(6_000);
        Screens.idle();
        assertTrue(trigger.isConnected());
        assertTrue(BlueToothHelper.getInstance().isConnect());
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_connected));
    }

    @Test
    public void aDeniedPermissionIsToldAndBluetoothWaitsForAll() throws Exception {
        Host.setUp();
        String[] scan = {Manifest.permission.BLUETOOTH_SCAN};
        // Only BLUETOOTH_SCAN is denied, so the launch must ask for exactly that permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(scan);
        advertise();
        MainActivity main = (MainActivity) Host.launch().get();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertArrayEquals(scan, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Feeds the denial straight to the RxPermissions fragment, -1 being
        // PackageManager.PERMISSION_DENIED; the screen must then show the toast and never create
        // mBlueToothHelper.
        main.getFragmentManager().findFragmentByTag("RxPermissions").onRequestPermissionsResult(42, scan, new int[]{-1});
        assertEquals("Permission denied, can't enable the bluetooth scan", Screens.toast());
        assertNull("no Bluetooth without every permission", ReflectionHelpers.getField(main, "mBlueToothHelper"));
    }

    @Test
    public void bluetoothTurnedOffDropsTheLinkAndIsToldOnce() throws Exception {
        MainActivity main = start();
        connect(main, R.id.main_bluetooth);
        // Pausing and resuming first runs the screen's resume path before Bluetooth goes off, and
        // the toast count taken before the switch shows that one broadcast gives exactly one
        // toast.
        controller.pause().resume();
        int toasts = ShadowToast.shownToastCount();
        Host.bluetooth(false);
        assertEquals("Please turn on bluetooth!", Screens.toast());
        assertEquals("one toast for one broadcast", toasts + 1, ShadowToast.shownToastCount());
        assertFalse(trigger.isConnected());
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_unconnected));
        // With the adapter off, a press must not produce a photo.
        trigger.press();
        Screens.sleep(300);
        Screens.idle();
        assertEquals(0, photos().length);
    }

    /** Main, then Setup (main paused), and a connect from Setup's own scan dialog. */
    private SetupActivity connectFromSetup(MainActivity main) {
        // Main is paused by hand to match Setup coming to the front, and Setup is then connected
        // through its own row, after which it shows the connected block and the trigger's name.
        main.findViewById(R.id.item_setup).performClick();
        controller.pause();
        SetupActivity setup = Screens.next(main, SetupActivity.class);
        connect(setup, R.id.connect_bluetooth_rl);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.connected).getVisibility());
        assertEquals("EyeTrigger", ((TextView) setup.findViewById(R.id.ble_name)).getText().toString());
        return setup;
    }

    @Test
    public void afterASetupConnectMainShowsTheTriggersBattery() throws Exception {
        MainActivity main = start();
        SetupActivity setup = connectFromSetup(main);
        setup.onBackPressed();
        // Setup's result is delivered to main by hand, as the real activity result would be,
        // before main resumes.
        shadowOf(main).receiveResult(new Intent(main, SetupActivity.class), Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        controller.resume();
        Screens.idle();
        // After resuming, main shows no scan panel, the connected icon and battery_80 for 64
        // percent; dropping to 15 then picks battery_20.
        assertEquals(View.GONE, main.findViewById(R.id.main_progress_bar).getVisibility());
        assertTrue(Screens.shows(main.findViewById(R.id.main_blue_state), R.mipmap.blue_connected));
        ImageView battery = main.findViewById(R.id.main_blue_battery);
        assertTrue(Screens.shows(battery, R.mipmap.battery_80));
        trigger.setBatteryLevel(15);
        Screens.idle();
        assertTrue(Screens.shows(battery, R.mipmap.battery_20));
    }

    @Test
    public void setupDisconnectAndSaveKeepTheTriggerAway() throws Exception {
        MainActivity main = start();
        SetupActivity setup = connectFromSetup(main);

        // A second tap on Setup's connect row opens the break dialog; confirming it disconnects
        // and hides the connected block.
        setup.findViewById(R.id.connect_bluetooth_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.break_confirm).performClick();
        Screens.idle();
        assertFalse(trigger.isConnected());
        assertEquals(View.GONE, setup.findViewById(R.id.connected).getVisibility());
        // Saving must finish with RESULT_OK and isBreak set, and main, given that result, must not
        // reconnect within 30 s.
        setup.findViewById(R.id.toolbar_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        Intent result = shadowOf(setup).getResultIntent();
        assertTrue(result.getBooleanExtra("isBreak", false));
        shadowOf(main).receiveResult(new Intent(main, SetupActivity.class), Activity.RESULT_OK, result);
        controller.resume();
        Host.idle(30_000);
        assertFalse(trigger.isConnected());
    }
}
