/*
 * Edits capture and export settings and manages the Bluetooth device link through the shared
 * BlueToothHelper. initData fills the fields from preferences, syncs enabled states through the
 * switch methods, and hands mHandler to the helper, whose messages then drive the progress panel
 * and the connection row. Switch toggles are stored the moment they are clicked, while the text
 * fields and the format choice are stored only by Save. Save, the back arrow and Back all return
 * RESULT_OK with resultIntent, whose isBreak extra records the latest disconnect (true) or connect
 * attempt (false).
 */
package cn.ixvolia.photoimaging.module.view;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.ixvolia.photoimaging.App;
import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.base.BaseActivity;
import cn.ixvolia.photoimaging.module.view.remote.RemoteListActivity;
import cn.ixvolia.photoimaging.util.PrefUtils;
import cn.ixvolia.photoimaging.util.Toasts;
import cn.ixvolia.photoimaging.util.bluetooth.BlueToothHelper;
import cn.ixvolia.photoimaging.widgets.BlueToothDialog;
import cn.ixvolia.photoimaging.widgets.BreakDialog;

import java.util.Locale;

public class SetupActivity extends BaseActivity implements View.OnClickListener {

    private TextView mToolbarCenter;
    private LinearLayout mLayoutBasic;
    private LinearLayout mLayoutAdvanced;
    private TextView mLabelUrl;
    private TextView mLabelAccessKeyId;
    private TextView mLabelSecretAccessKey;
    private EditText mFocusPosition;
    private EditText mBrightness;
    private EditText mZoom;
    private EditText mAwb;
    private EditText mUrl;
    private EditText mAccessKeyId;
    private EditText mSecretAccessKey;
    private RadioButton mRawMaterial;
    private RadioButton mPdf;
    private Switch mExtendSetting;
    private TextView mBleName;
    private RelativeLayout mConnectBluetoothRl;
    private TextView mConnectBluetooth;
    private LinearLayout mProgressContainer;
    private TextView mProgressTips;
    private TextView mFlagBasic;
    private TextView mFlagAdvanced;
    private TextView mLogin;
    private Switch mExportSetting;
    private Switch mAimingSetting;
    private TextView mBleConnected;
    /**
     * Shared helper instance taken in initData; it is null until then, which is why onPause and
     * onDestroy check it.
     */
    BlueToothHelper mBlueToothHelper;
    private BluetoothGatt mBluetoothGatt;
    BlueToothDialog mBlueToothDialog;
    /**
     * Returned on every exit; it carries no extras unless the user disconnected or tried a
     * connection, and the last of those sets isBreak.
     */
    Intent resultIntent = new Intent();
    /**
     * Built on the first disconnect request and reused afterwards; its click listener is set again
     * each time it opens.
     */
    private BreakDialog mBreakDialog;

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_setup;
    }

    @Override
    protected void initView() {

        TextView mRight;
        TextView back = findViewById(R.id.toolbar_left);
        back.setOnClickListener(this);
        mToolbarCenter = findViewById(R.id.toolbar_center);

        mRight = findViewById(R.id.toolbar_right);
        // The right toolbar item acts as Save.
        mRight.setText(R.string.save);
        mRight.setOnClickListener(view -> savePrefs());

        mLayoutBasic = findViewById(R.id.layout_basic);
        mLayoutAdvanced = findViewById(R.id.layout_advanced);
        mFocusPosition = findViewById(R.id.focus_position);
        mBrightness = findViewById(R.id.brightness);
        mExtendSetting = findViewById(R.id.extend_setting);
        mBleName = findViewById(R.id.ble_name);
        mConnectBluetoothRl = findViewById(R.id.connect_bluetooth_rl);
        mConnectBluetoothRl.setOnClickListener(this);
        mBleConnected = findViewById(R.id.connected);
        mFlagBasic = findViewById(R.id.flag_basic);
        mFlagAdvanced = findViewById(R.id.flag_advanced);
        mExportSetting = findViewById(R.id.export_setting);
        // Each switch writes its preference at once and then re-reads it through its switch
        // method, so the dependent fields change state even if the user never taps Save.
        mExportSetting.setOnClickListener(view -> {
            PrefUtils.putBoolean(this, "PREF_EXPORT_SETTING", mExportSetting.isChecked());
            switchExport();
        });
        mFlagBasic.setOnClickListener(view -> setLayoutVisible(true));
        mFlagAdvanced.setOnClickListener(view -> setLayoutVisible(false));
        mExtendSetting.setOnClickListener(view -> {
            PrefUtils.putBoolean(this, "PREF_EXTRA_SETTING", mExtendSetting.isChecked());
            switchExtend();
        });
        mAimingSetting = findViewById(R.id.aiming_setting);
        // Only persisted; nothing on this screen depends on it.
        mAimingSetting.setOnClickListener(view -> PrefUtils.putBoolean(this, "PREF_FLIP_SHOW", mAimingSetting.isChecked()));
        mLabelUrl = findViewById(R.id.label_url);
        mLabelAccessKeyId = findViewById(R.id.label_access_key_id);
        mLabelSecretAccessKey = findViewById(R.id.label_secret_access_key);
        TextView about = findViewById(R.id.about);
        about.setOnClickListener(view -> startActivity(new Intent(this, AboutActivity.class)));

        mZoom = findViewById(R.id.zoom);
        mAwb = findViewById(R.id.awb);
        mUrl = findViewById(R.id.url);
        mAccessKeyId = findViewById(R.id.access_key_id);
        mSecretAccessKey = findViewById(R.id.secret_access_key);
        mRawMaterial = findViewById(R.id.raw_material);
        mPdf = findViewById(R.id.pdf);
        mConnectBluetooth = findViewById(R.id.connect_bluetooth);
        mProgressContainer = findViewById(R.id.progress_container);
        mProgressTips = findViewById(R.id.progress_tips);
        mLogin = findViewById(R.id.login);
        mLogin.setOnClickListener(this);
    }

    /**
     * The text is set even when hiding, so callers pass an empty string to clear it.
     */
    final void showProgressText(boolean show, String text) {
        mProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressTips.setText(text);
    }

    /**
     * Leaves like Back does, returning RESULT_OK with resultIntent.
     */
    private void savePrefs() {
        showProgressText(true, "Saving...");

        saveAttrs(mFocusPosition.getText().toString(), "PREF_FOCUS_EX");
        saveAttrs(mBrightness.getText().toString(), "PREF_BRT_EX");
        saveAttrs(mZoom.getText().toString(), "PREF_ZOOM_EX");
        saveAttrs(mAwb.getText().toString(), "PREF_AWB_EX");

        // URL and keys are saved whatever the export switch says; disabled fields keep and save
        // their text.
        PrefUtils.putString(this, "PREF_URL", mUrl.getText().toString());
        PrefUtils.putString(this, "PREF_ACCESS_KEY_ID", mAccessKeyId.getText().toString());
        PrefUtils.putString(this, "PREF_SECRET_KEY", mSecretAccessKey.getText().toString());
        // true means the raw radio is chosen; the PDF choice is stored only as false.
        PrefUtils.putBoolean(this, "PREF_FORMAT", mRawMaterial.isChecked());

        showProgressText(false, "Saving...");
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Stores the entry as hundredths, rounded to the nearest. For example, "0.5" gives 50 and
     * "0.29" gives 29. Anything outside 0.00 to 1.00, or anything that does not parse, is stored
     * as 0.
     */
    private void saveAttrs(String str, String prefKey) {
        try {
            int d = (int) Math.round(Double.parseDouble(str) * 100);
            // Rounding happens before the range check, so "1.004" gives 100.4, rounds to 100 and
            // is kept, while "1.006" rounds to 101 and stores 0; "-0.004" rounds to 0 and is kept.
            if (d >= 0 && d <= 100) {
                Log.i("SetupActivity", "saveAttrs: 保存成功 " + prefKey + d);
                PrefUtils.putInt(this, prefKey, d);
            } else {
                Log.i("SetupActivity", "saveAttrs: 保存失败 " + prefKey + d);
                PrefUtils.putInt(this, prefKey, 0);
            }
        } catch (Exception e) {
            // An empty or non-numeric field lands here and is stored as 0, like an out-of-range
            // one.
            Log.e("SetupActivity", "savePrefs: " + prefKey + " " + e.getMessage());
            PrefUtils.putInt(this, prefKey, 0);
        }
    }

    @Override
    protected void initData() {
        super.initData();

        // onResume sets this title again and blanks it when App.isActived is false.
        mToolbarCenter.setText(String.format("patient ID: %s", PrefUtils.getString(this, "PREF_PATIENT_ID", "")));

        // Stored hundredths are shown with two decimals, so a stored 50 appears as 0.50 and a
        // missing value as 0.00.
        mFocusPosition.setText(String.format(Locale.getDefault(), "%.2f", PrefUtils.getInt(this, "PREF_FOCUS_EX", 0) / 100.0));
        mBrightness.setText(String.format(Locale.getDefault(), "%.2f", PrefUtils.getInt(this, "PREF_BRT_EX", 0) / 100.0));
        mZoom.setText(String.format(Locale.getDefault(), "%.2f", PrefUtils.getInt(this, "PREF_ZOOM_EX", 0) / 100.0));
        mAwb.setText(String.format(Locale.getDefault(), "%.2f", PrefUtils.getInt(this, "PREF_AWB_EX", 0) / 100.0));

        mUrl.setText(String.format(Locale.getDefault(), "%s", PrefUtils.getString(this, "PREF_URL", "")));
        mAccessKeyId.setText(String.format(Locale.getDefault(), "%s", PrefUtils.getString(this, "PREF_ACCESS_KEY_ID", "")));
        mSecretAccessKey.setText(String.format(Locale.getDefault(), "%s", PrefUtils.getString(this, "PREF_SECRET_KEY", "")));
        mAimingSetting.setChecked(PrefUtils.getBoolean(this, "PREF_FLIP_SHOW", false));

        // These run after the fields are filled and read the stored flags, with defaults of raw
        // format, extended settings on and export off.
        switchFormat();
        switchExtend();
        switchExport();

        mBlueToothHelper = BlueToothHelper.getInstance();
        // Hands mHandler to the helper so its status messages reach this screen; the connection
        // row then starts from the helper's current state.
        mBlueToothHelper.changeActivity(this, mHandler);
        setBleConnected(mBlueToothHelper.isConnect());

        setLayoutVisible(true);
    }

    /**
     * The tab for the shown panel is disabled and the other enabled, so only the hidden panel's
     * tab responds; basic is shown first.
     */
    private void setLayoutVisible(boolean basic) {
        mLayoutAdvanced.setVisibility(basic ? View.GONE : View.VISIBLE);
        mLayoutBasic.setVisibility(basic ? View.VISIBLE : View.GONE);
        mFlagBasic.setEnabled(!basic);
        mFlagAdvanced.setEnabled(basic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String center = App.isActived ? String.format("patient ID: %s", PrefUtils.getString(this, "PREF_PATIENT_ID", "")) : "";
        mToolbarCenter.setText(center);
    }

    private void switchFormat() {
        boolean raw = PrefUtils.getBoolean(this, "PREF_FORMAT", true);
        mRawMaterial.setChecked(raw);
        mPdf.setChecked(!raw);
    }

    /**
     * Reads the preference rather than the switch, so the click handler must store the new value
     * before calling it; switchExport works the same way.
     */
    private void switchExtend() {
        boolean ext = PrefUtils.getBoolean(this, "PREF_EXTRA_SETTING", true);
        mExtendSetting.setChecked(ext);
        mZoom.setEnabled(ext);
        mAwb.setEnabled(ext);
    }

    private void switchExport() {
        boolean exp = PrefUtils.getBoolean(this, "PREF_EXPORT_SETTING", false);
        mExportSetting.setChecked(exp);
        mUrl.setEnabled(exp);
        mSecretAccessKey.setEnabled(exp);
        mAccessKeyId.setEnabled(exp);
        mLogin.setEnabled(exp);
        mLabelAccessKeyId.setEnabled(exp);
        mLabelSecretAccessKey.setEnabled(exp);
        mLabelUrl.setEnabled(exp);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_left:
                // Returns the same result as Back, without saving the fields.
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                break;
            case R.id.login:
                startActivity(new Intent(SetupActivity.this, RemoteListActivity.class));
                break;
            case R.id.connect_bluetooth_rl:
                // When connected, the row offers a disconnect dialog; otherwise it starts a scan
                // and registers the callback that will show the device list.
                if (mBlueToothHelper.isConnect()) {
                    if (mBreakDialog == null) {
                        mBreakDialog = new BreakDialog(this, 0);
                    }
                    mBreakDialog.setOnBreakClick(new BreakDialog.OnBreakClick() {
                        @Override
                        public void breakClick() {
                            // Disconnecting also pauses the helper's check, updates the row at
                            // once and records isBreak true for the caller.
                            mBlueToothHelper.disconnect();
                            mBlueToothHelper.pauseCheak();
                            setBleConnected(false);
                            mBreakDialog.dismiss();
                            resultIntent.putExtra("isBreak", true);
                        }
                    });
                    mBreakDialog.show();

                    // This toast shows alongside the disconnect dialog whenever the row is tapped
                    // while connected.
                    Toasts.showShort("Bluetooth connected!");
                } else {
                    mBlueToothHelper.scanDevice(false);
                    initBlueToothDialog();
                }
                break;
        }
    }

    private void initBlueToothDialog() {
        // The callback runs whenever the helper delivers results; the dialog is created once, and
        // its listener is rebound and its list replaced before each show.
        mBlueToothHelper.setOnScanCallBack(results -> {
            if (mBlueToothDialog == null) {
                mBlueToothDialog = new BlueToothDialog(SetupActivity.this);
            }
            mBlueToothDialog.setOnItemClick(new BlueToothDialog.OnItemClick() {
                @Override
                public void onClick(ScanResult data) {
                    // isBreak false is recorded as soon as a device is chosen, before any result
                    // comes back; the handler's case 8 later marks the row connected.
                    showProgressText(true, "connecting");
                    mBlueToothHelper.connectGatt(data);
                    resultIntent.putExtra("isBreak", false);
                }

                @Override
                public void rescan() {
                    // Rescan stops and restarts the scan; the same registered callback reopens the
                    // dialog with the new results.
                    mBlueToothDialog.dismiss();
                    mBlueToothHelper.stopScan();
                    mBlueToothHelper.scanDevice(false);
                }

                @Override
                public void cancel() {
                    // Cancel stops scanning, pauses the helper's check and clears the progress
                    // panel without recording any result.
                    mBlueToothHelper.stopScan();
                    mBlueToothHelper.pauseCheak();
                    mBlueToothDialog.dismiss();
                    showProgressText(false, "");
                }
            });
            mBlueToothDialog.setBlueToothData(results);
            mBlueToothDialog.show();
        });
    }

    /**
     * The row stays visible in both states; only the connected label and the device name are
     * toggled, and the name text is refreshed either way.
     */
    private void setBleConnected(boolean connect) {
        if (connect) {
            mConnectBluetoothRl.setVisibility(View.VISIBLE);
            mBleConnected.setVisibility(View.VISIBLE);
            mBleName.setVisibility(View.VISIBLE);
            mBleName.setText(mBlueToothHelper.getGattBleName());
        } else {
            mConnectBluetoothRl.setVisibility(View.VISIBLE);
            mBleConnected.setVisibility(View.GONE);
            mBleName.setVisibility(View.GONE);
            mBleName.setText(mBlueToothHelper.getGattBleName());
        }
    }

    @Override
    protected void onPause() {
        // Scanning is stopped whenever the screen leaves the foreground, and again on destroy.
        super.onPause();
        if (mBlueToothHelper != null) {
            mBlueToothHelper.stopScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBlueToothHelper != null) {
            mBlueToothHelper.stopScan();
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns resultIntent with RESULT_OK instead of the default cancelled result.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    //设置监听
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Case 1 hides the progress panel.
                case 1:
                    showProgressText(false, "");
                    mProgressContainer.setVisibility(View.GONE);
                    break;
                // Case 10 reports a failed scan and clears the panel.
                case 10:
                    Toasts.showShort(getString(R.string.scan_fail));
                    showProgressText(false, "");
                    break;
                // Case 2 closes the device list if it was ever built, then asks for Bluetooth to
                // be turned on.
                case 2:
                    showProgressText(false, "");
                    if (mBlueToothDialog != null) {
                        mBlueToothDialog.dismiss();
                    }
                    Toasts.showShort("Please turn on bluetooth!");
                    break;
                case 3:
                    showProgressText(false, "");
                    break;
                // Case 11 shows the scanning tip in the progress panel.
                case 11:
                    showProgressText(true, getString(R.string.scan_bluetooth_device));
                    break;
                // Case 8 marks the row connected and records isBreak false, as choosing a device
                // in the dialog does.
                case 8:
                    showProgressText(false, "");
                    setBleConnected(true);
                    resultIntent.putExtra("isBreak", false);
                    break;
                // Case 7 marks the row disconnected and clears the panel; case 16 does the same
                // without touching the panel.
                case 7:
                    showProgressText(false, "");
                    setBleConnected(false);
                    break;
                case 16:
                    setBleConnected(false);
                    break;
                // Case 12 asks through the message dialog instead of a toast.
                case 12:
                    mMsgDialog.setMsgBody("Please turn on bluetooth");
                    mMsgDialog.show();
                    break;
                // Cases 4 and 5 are only logged here.
                case 4:
                    Log.e("takephoto", "press");
                    break;
                case 5:
                    Log.e("takephoto", "up");
                    break;
            }
        }
    };
}
