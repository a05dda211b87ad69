package pl.belvafen.smartptg.models;

import android.bluetooth.BluetoothDevice;

/**
 * Model przechowujący informacje nt. dostępnych
 * urządzeń bluetooth
 */
public class PairedDevice {
    public String name;
    public String address;
    /**
     * Name and address are stored next to the device for display in lists.
     */
    public BluetoothDevice device;
}
