/*
 * Runs a Camera2 preview on a TextureView with four stored adjustment values, and links a
 * Bluetooth LE trigger device that takes a photo or starts and stops a video. One Handler,
 * mHandler, is given to InitCamera2 and BlueToothHelper; it receives their integer message codes
 * and updates the progress bar, the link and battery icons and the focus/AWB controls, and fires
 * the capture on message 5. initView builds the camera. initData asks for location and Bluetooth
 * permissions and starts Bluetooth only when all are granted. onResume resumes the camera,
 * restarts the device check unless isBreak is set, registers the adapter receiver once and applies
 * aiming mode; onPause pauses both again. The seek bar edits one control at a time, chosen by
 * mPosition, and writes the value to the EX_PREF key at that index before asking the camera to
 * refresh its preview.
 */
package cn.ixvolia.photoimaging.module.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvolia.photoimaging.App;
import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.BaseActivity;
import cn.ixvolia.photoimaging.util.Camera2.InitCamera2;
import cn.ixvolia.photoimaging.util.Camera2.videorecord.Camera2ActionListener;
import cn.ixvolia.photoimaging.util.Constants;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.Toasts;
import cn.ixvolia.photoimaging.util.bluetooth.BlueToothHelper;
import cn.ixvolia.photoimaging.widgets.BlueToothDialog;
import cn.ixvolia.photoimaging.widgets.BreakDialog;
import cn.ixvolia.photoimaging.widgets.VerticalSeekBar;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, Camera2ActionListener {

    /**
     * Created in initData and used only for that one combined permission request.
     */
    private RxPermissions mRxPermissions;
    private BroadcastReceiver bleListenerReceiver;
    private InitCamera2 mInitCamera2;
    private ImageView mMainRecordReddot;
    private AnimationDrawable mRecordReddotAnimation;
    private ImageView mMainBleConnectState;
    private ImageView mMainBleBattery;
    private TextView mMainPatientId;
    private TextView mMainEyes;
    private TextView mTvCapture;
    private TextView mainSeekItemName;
    private TextView mainSeekItemProgress;
    private VerticalSeekBar seekBar;
    private ImageView main_flip;
    private ImageView main_bluetooth;
    private LinearLayout mainSeekLayout;
    /**
     * Disconnected in onDestroy, and when the adapter is turning off, after which it is cleared.
     */
    private BluetoothGatt mBluetoothGatt;
    BlueToothHelper mBlueToothHelper;
    private BreakDialog mBreakDialog;
    /**
     * Control icons in the order focus, BRT, zoom, AWB, so each index matches EX_PREF and
     * mPosition.
     */
    private List<ImageView> mStartChooserList;
    /**
     * Index of the control the seek bar is editing now; it picks the EX_PREF key that the seek
     * listener writes to.
     */
    private int mPosition;
    /**
     * Built when the first batch of scan results arrives, then reused for every later batch.
     */
    BlueToothDialog mBlueToothDialog;

    /**
     * Shown while scanning or connecting; several handler messages hide it again.
     */
    LinearLayout mMainProgressBar;
    TextView mMainProgressBarMsg;
    private ImageView mMainFocus;
    private ImageView mMainAwb;
    private ImageView mIconPatient;
    private TextView mMainFocusTv;
    private TextView mMainAwbTv;
    /**
     * Gates both focus and AWB; it is set only by the MSG_HARDWARE_LEVEL message.
     */
    private boolean isSupportAWB;
    private LinearLayout mItemGallery;
    private LinearLayout mItemCapture;
    private LinearLayout mItemPatient;
    private TextView mLabelPatient;
    private TextView mLabelGallery;
    private ImageView mIconCapture;
    private ImageView mIconGallery;
    /**
     * Preference keys for controls 0 to 3. Each holds the raw seek progress, shown divided by 100.
     */
    private final String[] EX_PREF = new String[]{
            "PREF_FOCUS_EX",
            "PREF_BRT_EX",
            "PREF_ZOOM_EX",
            "PREF_AWB_EX",
    };

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_main;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Setting the window bar colours needs API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
//          The visible layout should not be affected by the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
//          Set the bottom navigation bar to black
            getWindow()
                    .setNavigationBarColor(Color.BLACK);
//          Set the status bar to black
            getWindow()
                    .setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    protected void initView() {
        mStartChooserList = new ArrayList<>();
        TextureView textureView = findViewById(R.id.texture_view);
        mMainFocusTv = findViewById(R.id.main_focus_tv);
        mMainAwbTv = findViewById(R.id.main_awb_text);
        // Adding the icons in this order fixes indexes 0 to 3 as focus, BRT, zoom and AWB, which
        // setSeekBarProgress and onClick rely on.
        mStartChooserList.add(mMainFocus = findViewById(R.id.main_focus));
        mStartChooserList.add(findViewById(R.id.main_BRT));
        mStartChooserList.add(findViewById(R.id.main_zoom));
        mStartChooserList.add(mMainAwb = findViewById(R.id.main_awb));
        mainSeekLayout = findViewById(R.id.main_seek_layout);
        mainSeekItemName = findViewById(R.id.main_seek_item_name);
        seekBar = findViewById(R.id.seekBar);
        mainSeekItemProgress = findViewById(R.id.main_seek_item_progress);

        mItemGallery = findViewById(R.id.item_gallery);
        mItemPatient = findViewById(R.id.item_patient);
        mItemCapture = findViewById(R.id.item_capture);

        mIconCapture = findViewById(R.id.icon_capture);
        mLabelGallery = findViewById(R.id.label_gallery);
        mIconPatient = findViewById(R.id.icon_patient);
        mLabelPatient = findViewById(R.id.label_patient);

        main_flip = findViewById(R.id.main_flip);
        main_bluetooth = findViewById(R.id.main_bluetooth);
        mTvCapture = findViewById(R.id.tv_capture);
        LinearLayout setupItem = findViewById(R.id.item_setup);
        mMainEyes = findViewById(R.id.main_eyes);
        mMainRecordReddot = findViewById(R.id.main_record_reddot);
        mMainProgressBar = findViewById(R.id.main_progress_bar);
        mMainProgressBarMsg = findViewById(R.id.main_progress_bar_msg);
        mMainPatientId = findViewById(R.id.main_patient_id);
        mMainBleConnectState = findViewById(R.id.main_blue_state);
        mMainBleBattery = findViewById(R.id.main_blue_battery);
        // The seek panel stays hidden until a control is tapped.
        mainSeekLayout.setVisibility(View.INVISIBLE);
        // SeekBar also calls onProgressChanged when setProgress changes the value from code, so
        // setSeekBarProgress reaches this path too.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // message 6 hides the seek layout after a period without interaction
                if (mHandler.hasMessages(6)) {
                    mHandler.removeMessages(6);
                }
                // For example, progress 45 is shown as 0.45.
                float weight = (float) (seekBar.getProgress() / 100.0);
                mainSeekItemProgress.setText(String.format("%s", weight));
                // The value is saved under the current control's key before upDataPreview, so the
                // refreshed preview uses it.
                PrefUtils.putInt(mContext, EX_PREF[mPosition], seekBar.getProgress());
                mInitCamera2.upDataPreview();
                // Re-arms the three-second hide after each change, so the panel stays open while
                // the user keeps dragging.
                mHandler.sendEmptyMessageDelayed(6, 3000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mMainFocus.setOnClickListener(this);
        findViewById(R.id.main_BRT).setOnClickListener(this);
        findViewById(R.id.main_zoom).setOnClickListener(this);
        mMainAwb.setOnClickListener(this);
        mItemGallery.setOnClickListener(this);
        mItemPatient.setOnClickListener(this);
        mItemCapture.setOnClickListener(this);
        mMainEyes.setOnClickListener(this);
        main_flip.setOnClickListener(this);
        main_bluetooth.setOnClickListener(this);
        setupItem.setOnClickListener(this);

        // The background must be an AnimationDrawable for this cast to work. It runs all the time,
        // and switchCamera2Status only shows or hides the dot.
        mRecordReddotAnimation = (AnimationDrawable) mMainRecordReddot.getBackground();
        mRecordReddotAnimation.start();

        // Shown only when PatientActivity returns a non-empty ID.
        mMainPatientId.setVisibility(View.INVISIBLE);

        // mHandler is a field initializer, so it already exists here, and the camera can post
        // MSG_HARDWARE_LEVEL and other codes to it.
        mInitCamera2 = new InitCamera2(this, textureView, mHandler);
        mIconGallery = findViewById(R.id.icon_gallery);
    }

    @Override
    protected void initData() {
        super.initData();

        // Restores the last eye choice. It defaults to true, which selects OS.
        switchEyes(PrefUtils.getBoolean(mContext, "PREF_OS_OR_OD", true));

        mRxPermissions = new RxPermissions(this);
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // From Android 12 (S) the Bluetooth scan, advertise and connect permissions are runtime
        // permissions and must be requested together with location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // ensureEachCombined emits one result for all the permissions, granted only when every
        // one is, so initBlueTooth runs once and only with all of them.
        addSubscription(Observable.just(true)
                .compose(mRxPermissions.ensureEachCombined(permissionList.toArray(new String[]{})))
                .subscribe(
                        permission -> {
                            if (permission.granted) {
                                initBlueTooth();
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                Toast.makeText(this, "Denied permission without ask never again", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "Permission denied, can't enable the bluetooth scan", Toast.LENGTH_SHORT).show();
                            }
                        }, Throwable::printStackTrace));
    }

    /**
     * Reads PREF_AIMING_MODE, turns the gallery, patient and capture controls off while it is
     * true, and turns them back on when it is false; it runs at the end of every onResume.
     */
    private void setAimMode() {
        boolean isAimingMode = PrefUtils.getBoolean(mContext, "PREF_AIMING_MODE", false);
        mIconGallery.setEnabled(!isAimingMode);
        mIconPatient.setEnabled(!isAimingMode);
        mIconCapture.setEnabled(!isAimingMode);

        mItemGallery.setEnabled(!isAimingMode);
        mItemPatient.setEnabled(!isAimingMode);
        mItemCapture.setEnabled(!isAimingMode);

        mLabelGallery.setEnabled(!isAimingMode);
        mLabelPatient.setEnabled(!isAimingMode);

        mTvCapture.setEnabled(!isAimingMode);

        if (isAimingMode) {
            // The trigger is ignored in aiming mode, so a recording under way ends here.
            if (mInitCamera2.isRecordingVideo()) mInitCamera2.triggerRecordVideo(false);
            // Capture drops back to still-photo mode, so leaving aiming mode starts in photo mode.
            mIconCapture.setSelected(false);
            mTvCapture.setText(getText(R.string.capture));
        }
    }

    /**
     * Gets the shared helper and binds it to this activity and handler, then attaches the scan
     * listener. Until this runs, mBlueToothHelper is null and the Bluetooth-dependent paths skip
     * their work.
     */
    private void initBlueTooth() {
        mBlueToothHelper = BlueToothHelper.getInstance();
        mBlueToothHelper.initBlueTooth(this, mHandler, true);
        setBlueToothScanListener();
    }

    private void setBlueToothScanListener() {
        // Does nothing before initBlueTooth has set the helper, for example while permissions are
        // missing.
        if (mBlueToothHelper != null) {
            // Each batch of scan results refreshes the device list and shows the dialog again.
            mBlueToothHelper.setOnScanCallBack(scanResultMap -> {
                if (mBlueToothDialog == null) {
                    mBlueToothDialog = new BlueToothDialog(this);
                    mBlueToothDialog.setOnItemClick(new BlueToothDialog.OnItemClick() {
                        @Override
                        public void onClick(ScanResult mBluetoothDevice) {
                            mMainProgressBar.setVisibility(View.VISIBLE);
                            mMainProgressBarMsg.setText(R.string.connecting_device);
                            // The progress bar stays up until the helper posts a message such as 8
                            // (connected) or 16, which hides it.
                            mBlueToothHelper.connectGatt(mBluetoothDevice);
                        }

                        @Override
                        public void rescan() {
                            mBlueToothDialog.dismiss();
                            mBlueToothHelper.stopScan();
                            mBlueToothHelper.scanDevice(false);
                            // The dialog is closed and the periodic check paused before the new
                            // scan; the next result batch opens the dialog again.
                            mBlueToothHelper.pauseCheak();
                        }

                        @Override
                        public void cancel() {
                            // Setting isBreak keeps the check paused in onResume until a Setup
                            // result clears the flag.
                            isBreak = true;
                            mBlueToothHelper.stopScan();
                            mBlueToothHelper.pauseCheak();
                            mBlueToothDialog.dismiss();
                        }
                    });
                }
                mBlueToothDialog.setBlueToothData(scanResultMap);
                mBlueToothDialog.show();
            });
        }
    }

    /**
     * Binds control pos to the seek bar: it opens the panel, marks only that icon as selected,
     * loads the stored value and pushes it to the preview. For example, tapping zoom (pos 2) with
     * 30 stored sets the bar to 30 and the label to 0.3.
     */
    private void setSeekBarProgress(int pos) {
        // The timer is cleared first so that the panel cannot vanish while it is being re-bound.
        if (mHandler.hasMessages(6)) {
            mHandler.removeMessages(6);
        }
        mPosition = pos;
        ImageView tmp = mStartChooserList.get(pos);
        if (!tmp.isSelected()) {
            tmp.setSelected(true);
        }

        // The hide timer restarts on every control tap. Any pending message 6 was removed above,
        // and the listener arms it again on the next progress change.
        if (mainSeekLayout.getVisibility() == View.INVISIBLE) {
            mainSeekLayout.setVisibility(View.VISIBLE);
        }
        mHandler.sendEmptyMessageDelayed(6, 3000);

        int progress = PrefUtils.getInt(this, EX_PREF[pos], 0);
        float weight = (float) (progress / 100.0);
        mainSeekItemProgress.setText(String.format("%s", weight));
        seekBar.setProgress(progress);

        for (int i = 0; i < mStartChooserList.size(); i++) {
            if (i != pos) {
                mStartChooserList.get(i).setSelected(false);
            }
        }
        // Saves the bar's value, which matches the stored one unless setProgress had to limit it
        // to the bar's range, and then refreshes the preview.
        PrefUtils.putInt(mContext, EX_PREF[mPosition], seekBar.getProgress());
        mInitCamera2.upDataPreview();
    }

    /**
     * Reapplies the stored value for pos without showing the panel. After the flip button calls it
     * for 1, 2, 0 and 3 in turn, mPosition is left at 3 (or at 2 without AWB), so a later drag
     * edits that control until another icon is tapped.
     */
    private void setSeekBarProgress(int pos, boolean visibility) {
        mainSeekLayout.setVisibility(View.INVISIBLE);
        mPosition = pos;
        int progress = PrefUtils.getInt(this, EX_PREF[pos], 0);
        float weight = (float) (progress / 100.0);
        mainSeekItemProgress.setText(String.format("%s", weight));
        seekBar.setProgress(progress);
        PrefUtils.putInt(mContext, EX_PREF[mPosition], seekBar.getProgress());
        mInitCamera2.upDataPreview();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the GATT link, the receiver registered in onResume and the camera.
        super.onDestroy();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        if (bleListenerReceiver != null) {
            unregisterReceiver(bleListenerReceiver);
        }
        mInitCamera2.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mInitCamera2 != null) {
            // Scanning and the periodic device check stop while the screen is in the background;
            // onResume restarts the check unless isBreak is set.
            mInitCamera2.OnPause();
        }
        if (mBlueToothHelper != null) {
            mBlueToothHelper.stopScan();
            mBlueToothHelper.pauseCheak();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mInitCamera2 is built in initView, which runs before the first resume.
        mInitCamera2.onResume();
        if (PrefUtils.getBoolean(mContext, "PREF_FLIP_SHOW", false)) {
            main_flip.setVisibility(View.VISIBLE);
        } else {
            main_flip.setVisibility(View.GONE);
        }
        if (!PrefUtils.getBoolean(mContext, "PREF_AIMING_MODE", false)) {
            // The icon shows the current aiming mode, so it changes when the flip button calls
            // onResume.
            main_flip.setBackgroundResource(R.mipmap.icon_phone_h_pressed);
        } else {
            main_flip.setBackgroundResource(R.mipmap.icon_phone_s_pressed);
        }

        String patientID = PrefUtils.getString(this, "PREF_PATIENT_ID", "");
        // The text is refreshed here, but its visibility changes only in onActivityResult.
        mMainPatientId.setText(String.format("%s%s", getString(R.string.patient_id), patientID));
        if (mBlueToothHelper != null) {
            // isBreak is set when the user cancels the scan dialog or confirms a disconnect; while
            // it is set, the automatic check is kept off.
            if (!isBreak) {
                if (!mBlueToothHelper.isConnect()) {
                    mBlueToothHelper.startCheak();
                }
            } else {
                mBlueToothHelper.pauseCheak();
                mBlueToothHelper.stopScan();
            }
            // Syncs the icons with the real link state and points the helper's callbacks at this
            // activity and handler.
            setBleConnect(mBlueToothHelper.isConnect());
            mBlueToothHelper.changeActivity(this, mHandler);
        }
        // Registered on the first resume only; that one receiver is unregistered in onDestroy.
        if (bleListenerReceiver == null) registerBleListenerReceiver();
        // Runs last so that it reads a PREF_AIMING_MODE value just written by the flip button.
        setAimMode();
    }

    /**
     * When connected, shows the linked icon and the battery icon; otherwise shows the unlinked
     * icon and hides the battery.
     */
    private void setBleConnect(boolean isConnected) {
        if (isConnected) {
            mMainBleConnectState.setImageResource(R.mipmap.blue_connected);
            mMainBleBattery.setVisibility(View.VISIBLE);
        } else {
            mMainBleConnectState.setImageResource(R.mipmap.blue_unconnected);
            mMainBleBattery.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is checked.
        if (requestCode == Constants.REQUEST_PERMISSION_COARSE_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initBlueTooth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.REQUEST_PATIENT:
                    String ID = PrefUtils.getString(mContext, "PREF_PATIENT_ID", "");
                    // The default here is false (OD), while initData uses true.
                    boolean OS_OR_OD = PrefUtils.getBoolean(mContext, "PREF_OS_OR_OD", false);
                    if (!TextUtils.isEmpty(ID)) {
                        mMainPatientId.setVisibility(View.VISIBLE);
                        mMainPatientId.setText(String.format("%s%s", getString(R.string.patient_id), ID));
                        switchEyes(OS_OR_OD);
                    } else {
                        mMainPatientId.setVisibility(View.GONE);
                    }
                    break;
                case Constants.REQUEST_BLUETOOTH:
                    // Restarts the scan, then restarts the periodic check by pausing it before
                    // starting it again.
                    mBlueToothHelper.scanDevice(true);
                    mBlueToothHelper.pauseCheak();
                    mBlueToothHelper.startCheak();
                    break;
                case Constants.REQUEST_SETUP:
                    setBlueToothScanListener();
                    // A Setup result without this extra clears isBreak. Because onActivityResult
                    // runs before onResume, the automatic check starts again right away.
                    isBreak = data.getBooleanExtra("isBreak", false);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_flip:
                // Toggles aiming mode and calls onResume directly so the flip icon and the enabled
                // controls update at once; this also resumes the camera and the Bluetooth check.
                if (!PrefUtils.getBoolean(mContext, "PREF_AIMING_MODE", false)) {
                    PrefUtils.putBoolean(this, "PREF_AIMING_MODE", true);
                    onResume();
                } else {
                    PrefUtils.putBoolean(this, "PREF_AIMING_MODE", false);
                    onResume();
                }
                // Pushes each stored value to the preview again without opening the panel. Focus
                // and AWB are included only on hardware that supports them.
                setSeekBarProgress(1, false);
                setSeekBarProgress(2, false);
                if (isSupportAWB) {
                    setSeekBarProgress(0, false);
                    setSeekBarProgress(3, false);
                }
                break;
            case R.id.main_bluetooth:
                // Ignored until permissions are granted and the helper exists.
                if (mBlueToothHelper == null) {
                    return;
                }
                if (mBlueToothHelper.isConnect()) {
                    if (mBreakDialog == null) {
                        mBreakDialog = new BreakDialog(this, 0);
                    }
                    // The listener is set again on every tap, on the dialog that is built once.
                    mBreakDialog.setOnBreakClick(new BreakDialog.OnBreakClick() {
                        @Override
                        public void breakClick() {
                            mBlueToothHelper.disconnect();
                            mBlueToothHelper.pauseCheak();
                            mBreakDialog.dismiss();
                            isBreak = true;
                        }
                    });
                    mBreakDialog.show();
                    Toasts.showShort("Bluetooth connected!");
                } else {
                    // When not connected, the button starts a scan; the listener then shows the
                    // device dialog when results arrive.
                    mBlueToothHelper.scanDevice(false);
                    mBlueToothHelper.pauseCheak();
                    setBlueToothScanListener();
                }
                break;
            case R.id.main_zoom:
                mainSeekItemName.setText(getString(R.string.zoom));
                setSeekBarProgress(2);
                break;
            case R.id.main_awb:
                if (isSupportAWB) {
                    mainSeekItemName.setText(getString(R.string.Awb));
                    setSeekBarProgress(3);
                } else {
                    Toasts.showShort(R.string.unsupport_awb);
                }
                break;
            case R.id.main_focus:
                // Focus uses the same hardware flag as AWB.
                if (isSupportAWB) {
                    mainSeekItemName.setText(getString(R.string.focus));
                    setSeekBarProgress(0);
                } else {
                    Toasts.showShort(R.string.unsupport_focus);
                }
                break;
            case R.id.main_BRT:
                mainSeekItemName.setText(getString(R.string.BRT));
                setSeekBarProgress(1);
                break;
            case R.id.item_gallery:
                // This activity sets App.isActived in message 5; until it is set, the gallery
                // shows a prompt instead.
                if (App.isActived) {
                    startActivity(new Intent(this, GalleryActivity.class));
                } else {
                    mMsgDialog.setMsgBody(getString(R.string.please_select_patient_info));
                    mMsgDialog.show();
                }
                break;
            case R.id.item_patient:
                startActivityForResult(new Intent(this, PatientActivity.class), Constants.REQUEST_PATIENT);
                break;
            case R.id.item_setup:
                startActivityForResult(new Intent(this, SetupActivity.class), Constants.REQUEST_SETUP);
                break;
            case R.id.item_capture:
                // The selected icon means video mode. Switching back to photo mode stops a
                // recording that is running.
                mIconCapture.setSelected(!mIconCapture.isSelected());
                mTvCapture.setText(getText(mIconCapture.isSelected() ? R.string.video : R.string.capture));
                if (!mIconCapture.isSelected() && mInitCamera2.isRecordingVideo()) {
                    mInitCamera2.triggerRecordVideo(false);
                }
                break;
            case R.id.main_eyes:
                switchEyes(!mMainEyes.isSelected());
                break;
        }
    }

    /**
     * Reacts to adapter power changes and device ACL disconnects. It is called from onResume only
     * while bleListenerReceiver is null, so there is one registration for onDestroy to undo.
     */
    private void registerBleListenerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        bleListenerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {//listening to blue tooth state changes
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Routed through the handler, where message 2 hides the progress bar,
                            // closes the scan dialog and asks the user to turn Bluetooth on.
                            mHandler.sendEmptyMessage(2);
                            break;
                        case BluetoothAdapter.STATE_ON://open bluetooth
                            if (mBlueToothHelper != null) {
                                // When the adapter comes back on, scanning starts again and the
                                // periodic check is restarted.
                                mBlueToothHelper.scanDevice(true);
                                mBlueToothHelper.pauseCheak();
                                mBlueToothHelper.startCheak();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (mBluetoothGatt != null) {
                                // mBlueToothHelper is used without a null check, so this path
                                // expects the helper to exist whenever mBluetoothGatt is set.
                                mBlueToothHelper.pauseCheak();
                                mBluetoothGatt.disconnect();
                                mBluetoothGatt = null;
                            }
                            break;
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    setBleConnect(false);
                }
            }
        };
        registerReceiver(bleListenerReceiver, filter);
    }

    /**
     * Shown in answer to handler message 12.
     */
    private void openBlueTooth() {
        mMsgDialog.setMsgBody("Please power on bluetooth in setting");
        mMsgDialog.show();
    }

    /**
     * Saves the eye choice and updates the toggle: selected (true) shows OS, and false shows OD.
     */
    private void switchEyes(boolean isOS) {
        PrefUtils.putBoolean(mContext, "PREF_OS_OR_OD", isOS);
        mMainEyes.setSelected(isOS);
        mMainEyes.setText(getString(isOS ? R.string.o_s : R.string.o_d));
    }

    /**
     * True once the user has chosen to drop the device link; onResume then keeps scanning and the
     * check stopped.
     */
    boolean isBreak;

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mMainProgressBar.setVisibility(View.GONE);
                    break;
                case 2://bluetooth is off
                    mMainProgressBar.setVisibility(View.GONE);
                    if (mBlueToothDialog != null) {
                        mBlueToothDialog.dismiss();
                    }
                    Toasts.showShort("Please turn on bluetooth!");
                    break;
                case 3:
                    mMainProgressBar.setVisibility(View.GONE);
                    mBlueToothHelper.stopScan();
                    break;
                case 12:
                    openBlueTooth();
                    break;
                // Only the LIMITED and LEGACY levels count as the old board. On those boards focus
                // and AWB are turned off and drawn struck through. Any other level turns them on.
                case Constants.MSG_HARDWARE_LEVEL://hardware level check
                    // The non-short-circuit | gives the same result as || here, because both sides
                    // are plain comparisons.
                    boolean isPCBVersionV1 = msg.arg1 == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED
                            | msg.arg1 == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                    if (isPCBVersionV1) {
                        if (mMsgDialog != null) {
                            // Shows the numeric level that came from the camera and keeps the
                            // dialog open until it is dismissed on purpose.
                            mMsgDialog.setMsgBody(getString(R.string.hardware_level) + " " + msg.arg1);
                            mMsgDialog.show();
                            mMsgDialog.setCanceledOnTouchOutside(false);
                        }
                        if (mBlueToothHelper != null) {
                            // Scanning stops on these boards as well.
                            mBlueToothHelper.stopScan();
                        }
                        // This flag gates both focus and AWB. It starts as false, so until message
                        // MSG_HARDWARE_LEVEL arrives, tapping either control only shows the
                        // "unsupported" toast.
                        isSupportAWB = false;
                        mMainFocus.setImageResource(R.mipmap.focus_unsupport);
                        mMainAwb.setImageResource(R.mipmap.awb_unsupport);
                        mMainFocusTv.setTextColor(getResources().getColor(R.color.md_grey_700));
                        mMainFocusTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                        mMainAwbTv.setTextColor(getResources().getColor(R.color.md_grey_700));
                        mMainAwbTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        isSupportAWB = true;
                    }
                    break;
                case 9:
                    mMainProgressBarMsg.setText(R.string.connecting);
                    break;
                // Same display as a lost link, but it also hides the progress bar and closes the
                // scan dialog, and the battery icon is set to GONE instead of INVISIBLE.
                case 16:
                    mMainProgressBar.setVisibility(View.GONE);
                    if (mBlueToothDialog != null) {
                        mBlueToothDialog.dismiss();
                    }
                    mMainBleConnectState.setImageResource(R.mipmap.blue_unconnected);
                    mMainBleBattery.setVisibility(View.GONE);
                    break;
                case 11:
                    mMainProgressBar.setVisibility(View.VISIBLE);
                    mMainProgressBarMsg.setText(R.string.scan_bluetooth_device);
                    break;
                case 10:
                    mMainProgressBar.setVisibility(View.GONE);
                    break;
                case 8://connected
                    mMainProgressBar.setVisibility(View.GONE);
                    if (mBlueToothDialog != null) {
                        mBlueToothDialog.dismiss();
                    }
                    mMainBleConnectState.setImageResource(R.mipmap.blue_connected);
                    mMainBleBattery.setVisibility(View.VISIBLE);
                    break;
                // Updates the icons only, with no change to the progress bar or the dialog.
                case 14:
                    mMainBleConnectState.setImageResource(R.mipmap.blue_connected);
                    mMainBleBattery.setVisibility(View.VISIBLE);
                    break;
                case 7:
                case 13://disconnect
                    mMainBleConnectState.setImageResource(R.mipmap.blue_unconnected);
                    mMainBleBattery.setVisibility(View.INVISIBLE);
                    break;
                case 15://battery level
                    int arg1 = msg.arg1;
                    // The thresholds are exclusive: 81 shows the 100 icon, 80 and 51 show 80, 50
                    // and 21 show 50, 20 and 6 show 20, and 5 or less shows 0.
                    if (arg1 > 80) {
                        mMainBleBattery.setImageResource(R.mipmap.battery_100);
                    } else if (arg1 > 50) {
                        mMainBleBattery.setImageResource(R.mipmap.battery_80);
                    } else if (arg1 > 20) {
                        mMainBleBattery.setImageResource(R.mipmap.battery_50);
                    } else if (arg1 > 5) {
                        mMainBleBattery.setImageResource(R.mipmap.battery_20);
                    } else {
                        mMainBleBattery.setImageResource(R.mipmap.battery_0);
                    }
                    break;
                case 5://shoot
                    // Set before the aiming check, so a trigger press in aiming mode still opens
                    // up the gallery even though nothing is captured.
                    App.isActived = true;
                    if (PrefUtils.getBoolean(mContext, "PREF_AIMING_MODE", false)) {
                        return;
                    }
                    // In video mode each trigger press toggles recording; in photo mode it takes
                    // one still picture.
                    if (mIconCapture.isSelected()) {
                        mInitCamera2.triggerRecordVideo(!mInitCamera2.isRecordingVideo());
                    } else {
                        mInitCamera2.takePicture();
                    }
                    break;
                case 6://no operation
                    // Posted three seconds after the last tap or change; the panel hides when no
                    // new interaction came in during that time.
                    mainSeekLayout.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    @Override
    public void switchCamera2Status(boolean isPreview) {
        // The red dot shows while the camera reports that it is not previewing.
        mMainRecordReddot.setVisibility(isPreview ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only presses that no child view consumed reach this method. The touch-down position is
        // saved as whole pixels under the two focus keys.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            PrefUtils.putInt(this, "PREF_CAMERA_FOCUS_X", (int) event.getX());
            PrefUtils.putInt(this, "PREF_CAMERA_FOCUS_Y", (int) event.getY());
        }
        return super.onTouchEvent(event);
    }
}
