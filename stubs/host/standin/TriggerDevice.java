/*
 * Stand-in for the Bluetooth LE hand trigger (a device). Robolectric's Bluetooth shadows play the
 * radio, with Radio (registered as a shadow in robolectric.properties) letting a scan hear each
 * trigger in range a moment after it starts, as over the air; this plays the device: it
 * advertises under a name, accepts a connection, offers the trigger service (a notifying
 * characteristic) and the battery service (a readable, notifying level), and on a press notifies
 * the press value and then the release value. Like a real device it notifies a characteristic only
 * after the app has written its client configuration on this connection.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class TriggerDevice {
    public static final UUID TRIGGER_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID TRIGGER = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte PRESS = 0x1F;
    public static final byte RELEASE = 0x3F;

    /** The triggers switched on and in range of the phone. */
    static final List<TriggerDevice> IN_RANGE = new ArrayList<>();

    private final String address;
    private final ScanResult advertisement;
    private final BluetoothGattCharacteristic trigger;
    private final BluetoothGattCharacteristic battery;
    private final BluetoothGattService triggerService;
    private final BluetoothGattService batteryService;
    private BluetoothGatt gatt;

    /** Switches the trigger on: it advertises under the name until the app connects. */
    public static TriggerDevice advertise(String name, String address, int batteryLevel) {
        return new TriggerDevice(name, address, batteryLevel);
    }

    private TriggerDevice(String name, String address, int batteryLevel) {
        this.address = address;
        trigger = new BluetoothGattCharacteristic(TRIGGER, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        trigger.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        triggerService = new BluetoothGattService(TRIGGER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        triggerService.addCharacteristic(trigger);
        battery = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(new byte[]{(byte) batteryLevel});
        battery.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryService.addCharacteristic(battery);

        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A connection is answered a moment later, as over the air.
        shadowOf(device).setGattConnectionInterceptor(newGatt ->
                new Handler(Looper.getMainLooper()).post(() -> accept(newGatt)));
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -45,
                SystemClock.elapsedRealtimeNanos());
        IN_RANGE.add(this);
    }

    /** Flags, the complete local name and the 16-bit trigger service UUID. */
    private static byte[] advertisement(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        bytes.write(nameBytes.length + 1);
        bytes.write(0x09);
        bytes.write(nameBytes, 0, nameBytes.length);
        bytes.write(new byte[]{3, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 4);
        return bytes.toByteArray();
    }

    private void accept(BluetoothGatt newGatt) {
        if (!IN_RANGE.contains(this)) {
            return;
        }
        gatt = newGatt;
        // A new connection starts with notifications off.
        trigger.getDescriptor(CLIENT_CONFIG).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        battery.getDescriptor(CLIENT_CONFIG).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        shadowOf(gatt).addDiscoverableService(triggerService);
        shadowOf(gatt).addDiscoverableService(batteryService);
        shadowOf(gatt).allowCharacteristicNotification(trigger);
        shadowOf(gatt).allowCharacteristicNotification(battery);
        shadowOf(gatt).notifyConnection(address);
    }

    /** The user presses the trigger and lets it go. */
    public void press() {
        notify(trigger, PRESS);
        notify(trigger, RELEASE);
    }

    public void setBatteryLevel(int level) {
        notify(battery, (byte) level);
    }

    /** The trigger is switched off or goes out of range: the link drops and scans miss it. */
    public void goAway() {
        IN_RANGE.remove(this);
        dropLink();
    }

    /** The trigger is back in range and advertising. */
    public void comeBack() {
        if (!IN_RANGE.contains(this)) {
            IN_RANGE.add(this);
        }
    }

    /** The radio loses the link, as when either side's Bluetooth goes off. */
    void dropLink() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte value) {
        byte[] bytes = {value};
        characteristic.setValue(bytes);
        boolean enabled = Arrays.equals(characteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (isConnected() && enabled) {
            // The app's callback runs at once, on the thread that called press or setBatteryLevel.
            // On a phone it arrives later from the Bluetooth stack on another thread.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
        }
    }

    /** The phone's LE scanner: a scan hears each trigger in range a moment after it starts. */
    @Implements(BluetoothLeScanner.class)
    public static class Radio extends ShadowBluetoothLeScanner {
        /**
         * Every trigger in range is reported once, a moment after the scan starts, whatever the
         * filters and settings. A real scanner reports only advertisements that match the filters
         * and, with CALLBACK_TYPE_ALL_MATCHES, keeps reporting them while the scan runs.
         */
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (TriggerDevice device : new ArrayList<>(IN_RANGE)) {
                    if (getScanCallbacks().contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.advertisement);
                    }
                }
            });
        }
    }
}
