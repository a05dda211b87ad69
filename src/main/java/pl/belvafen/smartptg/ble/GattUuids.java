/*
 * Holds UUID strings for one GATT service and its data and write characteristics, plus the
 * standard client characteristic configuration descriptor, with a private name map for two of
 * them.
 */
package pl.belvafen.smartptg.ble;

import java.util.HashMap;

public class GattUuids {
    private static HashMap<String, String> uuidNames = new HashMap<>();

    public static String serviceUuid = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String dataUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static String writeUuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        uuidNames.put(serviceUuid, "Belvafen Data Service");
        uuidNames.put(dataUuid, "Data");
    }
}
