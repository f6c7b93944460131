/*
 * Mutable state the data processor keeps for each Wi-Fi: the cached location, the last signal
 * strength, the time it was last seen and a count of consecutive missed batches.
 */
package jp.evvetro.android.obfuscated.wifi;

import jp.evvetro.android.obfuscated.model.LocationEntry;

public final class WifiEntry
{
    final String wifiId;
    LocationEntry location;
    int rssi;
    long timestamp;
    int missCount;
    
    public WifiEntry(String wifiId)
    {
        this.wifiId = wifiId;
    }
    
    public WifiEntry(String wifiId, LocationEntry location, int rssi)
    {
        this.wifiId = wifiId;
        this.location = location;
        this.rssi = rssi;
    }
}
