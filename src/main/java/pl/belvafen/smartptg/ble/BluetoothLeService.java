package pl.belvafen.smartptg.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the BLE link to the gauge. It connects to one device at a time and
 * reports the link and every decoded frame as app-internal broadcasts (Context.sendBroadcast,
 * limited to this package; the measurement page registers its receiver on the activity).
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    public static final String ACTION_GATT_CONNECTED = "pl.smartptg.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "pl.smartptg.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "pl.smartptg.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "pl.smartptg.ACTION_DATA_AVAILABLE";
    /**
     * Extra of ACTION_DATA_AVAILABLE: a FrameDecoder.Reading (Parcelable).
     */
    public static final String EXTRA_FRAME = "frame";

    /**
     * Same values as BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED.
     */
    public static final int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
    public static final int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    public static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

    /**
     * Address of the connected device; empty while no device is connected.
     */
    public static String deviceAddress = "";

    public BluetoothAdapter adapter;

    private BluetoothManager manager;
    private BluetoothGatt gatt;
    private String pendingAddress;
    private volatile int connectionState = STATE_DISCONNECTED;
    private FrameDecoder decoder;

    /**
     * GATT runs one write at a time (a second one is refused while the first is pending): writes
     * made meanwhile wait here and go out one by one as each completes.
     */
    private final LinkedList<Object> pendingWrites = new LinkedList<>();
    private boolean writing;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        initialize();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    /**
     * Gets the BluetoothManager and its adapter. Both stay null on a device without Bluetooth.
     */
    private boolean initialize() {
        if (manager == null) {
            manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (manager != null && adapter == null) {
            adapter = manager.getAdapter();
        }
        return isConnected();
    }

    /**
     * True once the service holds its BluetoothManager and adapter (not a device link; see
     * getConnectionState for that).
     */
    public boolean isConnected() {
        return manager != null && adapter != null;
    }

    /**
     * Connects to the device with the given address. The result comes as ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        if (adapter == null || address == null) {
            return false;
        }
        BluetoothDevice device;
        try {
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid address " + address);
            return false;
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        clearWrites();
        pendingAddress = address;
        connectionState = STATE_CONNECTING;
        gatt = device.connectGatt(this, false, gattCallback);
        if (gatt == null) {
            connectionState = STATE_DISCONNECTED;
            return false;
        }
        return true;
    }

    /**
     * Drops the link. A connected link ends with ACTION_GATT_DISCONNECTED; an attempt still in
     * progress is abandoned at once, without a broadcast.
     */
    public void disconnect() {
        BluetoothGatt g = gatt;
        if (adapter == null || g == null) {
            return;
        }
        g.disconnect();
        if (connectionState != STATE_CONNECTED) {
            g.close();
            gatt = null;
            connectionState = STATE_DISCONNECTED;
        }
    }

    /**
     * Releases the GATT client. Call after disconnect() when the link is no longer needed.
     */
    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        clearWrites();
        connectionState = STATE_DISCONNECTED;
        deviceAddress = "";
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected (BluetoothProfile values).
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Services found by the last discovery, or null without a link.
     */
    public List<BluetoothGattService> getSupportedServices() {
        if (gatt == null) {
            return null;
        }
        return gatt.getServices();
    }

    /**
     * Turns notifications on or off locally and writes the client configuration descriptor so
     * that the device starts or stops sending them.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (adapter == null || gatt == null || characteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(GattUuids.clientConfigUuid));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            write(descriptor);
        }
    }

    /**
     * Writes the characteristic's current value to the device.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (adapter == null || gatt == null || characteristic == null) {
            return;
        }
        write(characteristic);
    }

    /**
     * Writes now, or queues the write while another one is running.
     */
    private void write(Object target) {
        synchronized (pendingWrites) {
            if (writing) {
                pendingWrites.add(target);
            } else {
                // Set first: the completion callback may run inside the write call itself.
                writing = true;
                if (!startWrite(target)) writing = false;
            }
        }
    }

    private boolean startWrite(Object target) {
        BluetoothGatt g = gatt;
        boolean started = false;
        if (g != null) {
            if (target instanceof BluetoothGattDescriptor) {
                started = g.writeDescriptor((BluetoothGattDescriptor) target);
            } else {
                started = g.writeCharacteristic((BluetoothGattCharacteristic) target);
            }
        }
        if (!started) {
            Log.w(TAG, "Write refused");
        }
        return started;
    }

    /**
     * Called when a write completes: sends the next queued one (a refused one is dropped).
     */
    private void nextWrite() {
        synchronized (pendingWrites) {
            writing = false;
            while (!writing && !pendingWrites.isEmpty()) {
                writing = true;
                if (!startWrite(pendingWrites.poll())) writing = false;
            }
        }
    }

    private void clearWrites() {
        synchronized (pendingWrites) {
            pendingWrites.clear();
            writing = false;
        }
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * Decodes a data notification and broadcasts it; frames that do not decode are dropped.
     */
    private void onData(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null || !GattUuids.dataUuid.equals(characteristic.getUuid().toString())) {
            return;
        }
        FrameDecoder.Reading copy;
        synchronized (FrameDecoder.class) {
            if (decoder == null) {
                decoder = new FrameDecoder();
            }
            FrameDecoder.Reading reading = decoder.parse(new String(value, Charset.forName("US-ASCII")));
            if (reading == null) {
                return;
            }
            // parse() returns a shared instance that the next frame overwrites.
            copy = new FrameDecoder.Reading();
            copy.sensorId = reading.sensorId;
            copy.unit = reading.unit;
            copy.rawValue = reading.rawValue;
            copy.level = reading.level;
            copy.percent = reading.percent;
            copy.value = reading.value;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE).setPackage(getPackageName());
        intent.putExtra(EXTRA_FRAME, copy);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (gatt != null && g != gatt) {
                // A client replaced by a newer connect().
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                connectionState = STATE_CONNECTED;
                deviceAddress = pendingAddress != null ? pendingAddress : g.getDevice().getAddress();
                broadcast(ACTION_GATT_CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                deviceAddress = "";
                clearWrites();
                g.close();
                gatt = null;
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "Service discovery failed: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            nextWrite();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            nextWrite();
        }

        // Before Android 13.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onData(characteristic, characteristic.getValue());
        }

        // Android 13 and later call this one instead.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            onData(characteristic, value);
        }
    };
}
