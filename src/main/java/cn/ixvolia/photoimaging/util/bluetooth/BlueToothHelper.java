package cn.ixvolia.photoimaging.util.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.ixvolia.photoimaging.util.Constants;
import cn.ixvolia.photoimaging.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one link to the Bluetooth LE hand trigger, shared by the screens. It scans, connects,
 * listens to the trigger and battery characteristics, and reports to the current screen's
 * handler:
 * 11 scanning, 1 scan ended with devices, 3 scan ended with none, 10 scan failed,
 * 12 Bluetooth is off, 9 connecting, 8 connected, 14 link back (the check reconnected),
 * 7 disconnected by the user, 13 link lost, 16 connection failed,
 * 15 battery level (arg1), 4 trigger pressed, 5 trigger released.
 */
@SuppressLint("MissingPermission")
public class BlueToothHelper {
    private static final long SCAN_PERIOD = 10000;
    private static final long CHECK_PERIOD = 5000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BlueToothHelper instance;

    private Activity mActivity;
    private Handler mHandler;
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private boolean isConnect;
    private boolean isScanning;
    /** The running scan is the check's: it connects to the saved device itself and stays quiet. */
    private boolean isAutoScan;
    private boolean isReconnect;
    private boolean isUserBreak;
    private boolean isAskingLocation;
    /** The trigger's last battery level, told again to each screen that takes the helper over. */
    private int mBatteryLevel = -1;
    private final List<ScanResult> mScanResults = new ArrayList<>();
    private OnScanCallBack mOnScanCallBack;
    private final Handler mTimer = new Handler(Looper.getMainLooper());

    public interface OnScanCallBack {
        void onScanResult(List<ScanResult> results);
    }

    public static synchronized BlueToothHelper getInstance() {
        if (instance == null) {
            instance = new BlueToothHelper();
        }
        return instance;
    }

    /**
     * Takes the adapter; with it off the screen is told (12). With autoConnect the saved trigger
     * is looked for at once and then by the periodic check.
     */
    public void initBlueTooth(Activity activity, Handler handler, boolean autoConnect) {
        changeActivity(activity, handler);
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        if (!isEnabled()) {
            send(12);
            return;
        }
        // Scanning needs location: asked once, and the screen calls this again once it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!isAskingLocation) {
                isAskingLocation = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        Constants.REQUEST_PERMISSION_COARSE_LOCATION);
            }
            return;
        }
        isAskingLocation = false;
        if (autoConnect && !isConnect) {
            scanDevice(true);
            startCheak();
        }
    }

    public void changeActivity(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        if (isConnect && mBatteryLevel >= 0) {
            send(15, mBatteryLevel);
        }
    }

    public void setOnScanCallBack(OnScanCallBack onScanCallBack) {
        mOnScanCallBack = onScanCallBack;
    }

    private boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * @param auto true: look for the saved trigger and connect to it without asking;
     *             false: list every device found to the scan callback for the user to choose.
     */
    public void scanDevice(boolean auto) {
        if (!isEnabled()) {
            send(12);
            return;
        }
        if (isScanning) {
            if (auto) {
                return;
            }
            stopScan();
        }
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            send(12);
            return;
        }
        isAutoScan = auto;
        isScanning = true;
        mScanResults.clear();
        if (!auto) {
            send(11);
        }
        mTimer.postDelayed(mScanTimeout, SCAN_PERIOD);
        try {
            scanner.startScan(mScanCallback);
        } catch (SecurityException e) {
            mScanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    /**
     * Ends the scan. A scan the user started tells the screen it ended (1 with devices, 3 with
     * none), so its panel goes.
     */
    public void stopScan() {
        endScan(true);
    }

    private void endScan(boolean tell) {
        mTimer.removeCallbacks(mScanTimeout);
        boolean userScan = isScanning && !isAutoScan;
        if (isScanning && isEnabled() && mAdapter.getBluetoothLeScanner() != null) {
            mAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        isScanning = false;
        if (userScan && tell) {
            send(mScanResults.isEmpty() ? 3 : 1);
        }
    }

    private final Runnable mScanTimeout = this::stopScan;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            for (ScanResult known : mScanResults) {
                if (known.getDevice().getAddress().equals(address)) {
                    return;
                }
            }
            mScanResults.add(result);
            if (isAutoScan) {
                String saved = PrefUtils.getString(mActivity, Constants.PREF_BLE_DEVICE_NAME, "");
                if (!TextUtils.isEmpty(saved) && saved.equals(result.getDevice().getName())) {
                    connect(result, true);
                }
            } else if (mOnScanCallBack != null) {
                mOnScanCallBack.onScanResult(new ArrayList<>(mScanResults));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            boolean auto = isAutoScan;
            mTimer.removeCallbacks(mScanTimeout);
            isScanning = false;
            if (!auto) {
                send(10);
            }
        }
    };

    /**
     * Connects to the device the user chose.
     */
    public void connectGatt(ScanResult result) {
        connect(result, false);
    }

    private void connect(ScanResult result, boolean reconnect) {
        // The screen shows the connect's own panel, so the scan's end is not told.
        endScan(false);
        isReconnect = reconnect;
        isUserBreak = false;
        send(9);
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = result.getDevice().connectGatt(mActivity, false, mGattCallback);
    }

    public void disconnect() {
        isUserBreak = true;
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * The name of the trigger connected last.
     */
    public String getGattBleName() {
        return mActivity == null ? "" : PrefUtils.getString(mActivity, Constants.PREF_BLE_DEVICE_NAME, "");
    }

    /**
     * Starts the periodic check that brings the link back while it is not connected.
     */
    public void startCheak() {
        mTimer.removeCallbacks(mCheck);
        mTimer.postDelayed(mCheck, CHECK_PERIOD);
    }

    public void pauseCheak() {
        mTimer.removeCallbacks(mCheck);
    }

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (!isConnect && !isScanning && isEnabled()) {
                scanDevice(true);
            }
            mTimer.postDelayed(this, CHECK_PERIOD);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnect = true;
                mGatt = gatt;
                PrefUtils.putString(mActivity, Constants.PREF_BLE_DEVICE_NAME, gatt.getDevice().getName());
                send(isReconnect ? 14 : 8);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = isConnect;
                isConnect = false;
                gatt.close();
                if (mGatt == gatt) {
                    mGatt = null;
                }
                send(!wasConnected ? 16 : isUserBreak ? 7 : 13);
                if (wasConnected && !isUserBreak) {
                    startCheak();
                }
            }
        }

        /**
         * One GATT request at a time: the trigger's notification is enabled first, then the
         * battery level's, and the level is read last.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!enableNotification(gatt, characteristic(gatt, Constants.UUID_S_EXTRA, Constants.UUID_S_EXTRA_CHARACTERISTIC))) {
                enableBattery(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (Constants.Battery_Level_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                readBattery(gatt);
            } else {
                enableBattery(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value == null || value.length == 0) {
                return;
            }
            if (Constants.Battery_Level_UUID.equals(characteristic.getUuid())) {
                mBatteryLevel = value[0] & 0xFF;
                send(15, mBatteryLevel);
            } else if (Constants.UUID_S_EXTRA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                StringBuilder hex = new StringBuilder();
                for (byte b : value) {
                    hex.append(String.format("%02X", b));
                }
                if (Constants.DEVICE_PRESS.equals(hex.toString())) {
                    send(4);
                } else if (Constants.DEVICE_UP.equals(hex.toString())) {
                    send(5);
                }
            }
        }
    };

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService found = gatt.getService(service);
        return found == null ? null : found.getCharacteristic(characteristic);
    }

    /**
     * Turns notification on here and on the device (its client configuration descriptor).
     *
     * @return false when nothing was written, so no onDescriptorWrite follows
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (config == null) {
            return false;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(config);
    }

    private void enableBattery(BluetoothGatt gatt) {
        if (!enableNotification(gatt, characteristic(gatt, Constants.Battery_Service_UUID, Constants.Battery_Level_UUID))) {
            readBattery(gatt);
        }
    }

    private void readBattery(BluetoothGatt gatt) {
        BluetoothGattCharacteristic level = characteristic(gatt, Constants.Battery_Service_UUID, Constants.Battery_Level_UUID);
        if (level != null) {
            gatt.readCharacteristic(level);
        }
    }

    private void send(int what) {
        send(what, 0);
    }

    private void send(int what, int arg1) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
