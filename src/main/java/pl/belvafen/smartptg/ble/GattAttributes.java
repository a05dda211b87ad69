/*
 * Holds the UUID strings of the device's data service, its notify and write characteristics and
 * the notification descriptor, plus a static map giving readable names to two of those UUIDs.
 */
package pl.belvafen.smartptg.ble;

import java.util.HashMap;

/**
 * This class contains attributes used by SmartPTG device
 */

public class GattAttributes
{
    private static HashMap<String, String> attributes = new HashMap();
    public static String BELVAFEN_DATA_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String BELVAFEN_DATA = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static String BELVAFEN_DATA_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * 0x2902 is the standard Bluetooth Client Characteristic Configuration descriptor.
     */
    public static String CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Runs once at class load; only the service and the data characteristic get names, while the
     * write characteristic and descriptor are not put in the map.
     */
    static
    {
        // Services.
        attributes.put("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "Belvafen Data Service");

        // Characteristics.
        attributes.put("6e400003-b5a3-f393-e0a9-e50e24dcca9e", "Data");
    }
}
