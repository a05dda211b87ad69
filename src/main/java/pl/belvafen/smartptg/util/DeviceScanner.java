/*
 * Lets the user pick a printer-like Bluetooth device from a list dialog and reports it through
 * DeviceSelectedListener, pairing it first when it is not yet bonded. The constructor registers a
 * broadcast receiver. startScan then powers on the adapter, starts discovery and shows the dialog,
 * and each found device that passes the class filter is deduplicated by address and pushed to the
 * dialog. Picking a bonded device reports it at once. Otherwise pairing is requested and the
 * receiver follows the bond-state broadcasts: it shows a progress dialog while bonding and reports
 * the device once bonded. Both success paths and cancelling call stop, which unregisters the
 * receiver.
 */
package pl.belvafen.smartptg.util;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import pl.belvafen.smartptg.R;
import pl.belvafen.smartptg.c.DeviceListDialog;
import pl.belvafen.smartptg.c.DeviceSelectionListener;
import pl.belvafen.smartptg.c.MessageDialog2;
import pl.belvafen.smartptg.models.PairedDevice;

public class DeviceScanner {

    /**
     * Called on a successful selection, after the receiver has been unregistered.
     */
    public interface DeviceSelectedListener {
        void onDeviceSelected(PairedDevice device);
    }

    private AppCompatActivity activity;
    private DeviceSelectedListener listener;
    private DeviceListDialog devicesDialog;
    /**
     * Set by startScan; until then the STATE_ON branch does nothing and the bond branch's failures
     * are swallowed.
     */
    public BluetoothAdapter adapter;

    /**
     * Guards unregister: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Devices found in the current scan, reset on each start or rescan.
     */
    private ArrayList<BluetoothDevice> devices;
    /**
     * Snapshot of bonded devices, used to decide whether a picked device still needs pairing.
     */
    private Set<BluetoothDevice> bondedDevices;

    /**
     * Non-null only while the pairing dialog is on screen.
     */
    private ProgressDialog progressDialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ( BluetoothDevice.ACTION_FOUND.equals( action ) ) {

                BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                if (isSupportedDevice( device ) ) {

                    if (devices==null) {
                        devices = new ArrayList<>();
                    }

                    boolean exists = false;
                    for (BluetoothDevice d : devices) {
                        // Discovery can report the same device more than once, so duplicates are
                        // detected by hardware address.
                        if (d.getAddress().compareTo(device.getAddress())==0) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        devices.add(device);
                    }

                    if (devicesDialog!=null) {
                        // The whole list is converted again on each new device, so the dialog
                        // always gets the full filtered set.
                        devicesDialog.setDevices(toDeviceInfos(devices));
                    }
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A scan started while Bluetooth was off begins once the adapter is on.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON && adapter != null) {
                    adapter.startDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends, only the dialog's progress indicator goes away; the list
                // stays.
                if (devicesDialog!=null) {
                    devicesDialog.hideProgress();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                try {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // BOND_NONE follows a failed or refused pairing, so the pairing dialog is
                    // closed without reporting anything.
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        hidePairingDialog();
                    }

                    if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        showPairingDialog();
                    }

                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                        hidePairingDialog();

                        // Refreshed so that a later selection sees the newly bonded device as
                        // paired.
                        bondedDevices = adapter.getBondedDevices();

                        PairedDevice deviceInfo = new PairedDevice();
                        deviceInfo.name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                        deviceInfo.address = device.getAddress();
                        deviceInfo.device = device;

                        // Unregistering first stops further broadcasts from reaching this receiver
                        // once the device has been reported.
                        stop();
                        listener.onDeviceSelected(deviceInfo);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * The receiver is registered right away, so it stays active until stop runs through cancelling
     * or a successful selection.
     */
    public DeviceScanner(AppCompatActivity activity, DeviceSelectedListener listener, boolean selectable) {
        this.activity = activity;
        this.listener = listener;
        this.selectable = selectable;

        register();
    }

    public void stop() {
        unregister();
    }

    private boolean selectable;

    private void showPairingDialog() {
        // Repeated BONDING broadcasts reuse the open dialog instead of stacking new ones.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            // Cannot be dismissed by the user; only a BOND_NONE or BOND_BONDED broadcast closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.pairing));
            progressDialog.show();
        }
    }
    private void hidePairingDialog() {
        if (progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private boolean isSupportedDevice(BluetoothDevice device) {

        boolean isSupported = false;

        BluetoothClass clazz = device.getBluetoothClass();

        // A device is accepted if its major class is imaging or uncategorized, or its full class
        // is 0x0680.
        int majorClass = clazz.getMajorDeviceClass();
        int deviceClass = clazz.getDeviceClass();

        // 1664 = 0x0680: imaging device with the printer bit set
        if (majorClass == BluetoothClass.Device.Major.IMAGING || deviceClass == 1664 ||
                majorClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
            isSupported = true;
        }

        return isSupported;
    }

    public void register() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        activity.registerReceiver(receiver, filter);

        receiverRegistered = true;
    }

    public void unregister() {

        // The flag is cleared before unregistering, so a second stop does nothing.
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver( receiver );
        }
    }

    public boolean pair(BluetoothDevice device) {
        try {
            // createBond is called through reflection
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            return (Boolean) m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private ArrayList<PairedDevice> toDeviceInfos(ArrayList<BluetoothDevice> devices) {

        ArrayList<PairedDevice> deviceInfos = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // The filter is applied again here, and an empty or missing name becomes "".
            if (isSupportedDevice(device)) {
                PairedDevice deviceInfo = new PairedDevice();
                deviceInfo.name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                deviceInfo.address = device.getAddress();
                deviceInfo.device = device;
                deviceInfos.add(deviceInfo);
            }
        }
        return deviceInfos;
    }

    public void startScan() {
        // The adapter may still be powering on; then this discovery start has no effect and the
        // STATE_ON broadcast starts it instead.
        adapter = getEnabledAdapter();
        if (adapter != null) {

            adapter.startDiscovery();
            devices = new ArrayList<>();

            bondedDevices = adapter.getBondedDevices();

            // devices was just reset, so the dialog opens with an empty list that fills as
            // broadcasts arrive.
            ArrayList<PairedDevice> deviceInfos = toDeviceInfos(devices);

            devicesDialog = new DeviceListDialog(activity.getString(R.string.select_device), deviceInfos, true, new DeviceSelectionListener() {

                @Override
                public void onCancelled() {
                    // Cancelling both stops discovery and unregisters the receiver, so the scanner
                    // can no longer report a device.
                    adapter.cancelDiscovery();

                    stop();
                }

                @Override
                public void onScanRequested() {
                    // A rescan clears the found list and refreshes the bonded snapshot before
                    // discovering again.
                    devices = new ArrayList<>();
                    bondedDevices = adapter.getBondedDevices();
                    adapter.startDiscovery();
                }

                @Override
                public void onDeviceSelected(PairedDevice device) {

                    BluetoothDevice bluetoothDevice = device.device;

                    // check if device was paired before
                    boolean isPaired = false;
                    // Compared by address against the snapshot taken at the latest scan or bond
                    // event.
                    for (BluetoothDevice d : bondedDevices) {
                        if (d.getAddress().compareTo(bluetoothDevice.getAddress())==0) {
                            isPaired = true;
                            break;
                        }
                    }

                    if (isPaired) {
                        stop();
                        listener.onDeviceSelected(device);
                    } else {
                        // When pairing starts, nothing more happens here; the bond-state
                        // broadcasts drive the rest. Only a failed start shows the error message.
                        if (!pair(bluetoothDevice)) {
                            MessageDialog2 dialog = new MessageDialog2(null, activity.getString(R.string.alert_cant_bond_device), null, "OK");
                            dialog.show(activity.getFragmentManager(), "");
                        }
                    }
                }

            }, selectable);

            devicesDialog.show(activity.getFragmentManager(), "DevicesDialog");
        }
    }

    /**
     * Returns null when there is no adapter. enable() only requests power-on, and the adapter is
     * returned without waiting for it: discovery then starts from the STATE_ON broadcast.
     */
    private BluetoothAdapter getEnabledAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            adapter = null;
        }
        else if (!adapter.isEnabled()) {
            adapter.enable();
        }
        return adapter;
    }
}
