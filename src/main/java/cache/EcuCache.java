package cache;

import java.util.HashMap;

// Remembers, for the connected vehicle, the address index each ECU address answered with
public class EcuCache {
    public static final String INVALID = "invalid";

    private static final HashMap<Byte, String> addressIndexes = new HashMap<>();
    private static String vin;

    public static void setVin(String vin) {
        if (!vin.equals(EcuCache.vin)) {
            addressIndexes.clear();
        }
        EcuCache.vin = vin;
    }

    public static String getAddressIndex(byte address) {
        return addressIndexes.get(address);
    }

    public static void store(byte address, String addressIndex) {
        addressIndexes.put(address, addressIndex);
    }
}
