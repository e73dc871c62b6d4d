package nl.daldevio.android.kitchen.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Wi-Fi helper methods.
 */
public class WifiConfigurationHelper {
    @SuppressWarnings("FieldCanBeLocal")
    private WifiManager wifiManager;

    public WifiConfigurationHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Get a Wi-Fi configuration from the device's Wi-Fi manager.
     *
     * @param ssid ssid of the configuration to get
     * @return the found configuration, null if it can't be found
     */
    public WifiConfiguration getWifiConfiguration(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            // Saved SSIDs are stored in double quotes, so the name is quoted before comparing:
            // KettleSetup becomes "KettleSetup" with quotes.
            final String cmpName = convertToQuotedString(ssid);
            for (WifiConfiguration config : configurations) {
                if (cmpName.equals(config.SSID)) {
                    return config;
                }
            }
        }

        return null;
    }

    /**
     * Remove a network from the device's configured networks.
     *
     * @param configuration the configuration to remove
     * @return true if the network was removed successfully; false otherwise
     */
    public boolean removeNetwork(WifiConfiguration configuration) {
        // A null configuration counts as removed and returns true.
        return configuration == null || wifiManager.removeNetwork(configuration.networkId);
    }

    /**
     * Get the name of the currently connected network.
     *
     * @return the name of the connected network, null if we are not connected to a Wi-Fi network
     */
    public String getCurrentNetworkSSID() {
        WifiInfo current = wifiManager.getConnectionInfo();

        //noinspection ConstantConditions
        if (current != null && current.getBSSID() != null && !current.getBSSID().equals("00:00:00:00:00:00")) {
            // Quotes are stripped, so the result compares directly with unquoted names such as the
            // setup SSIDs.
            return trimQuotes(current.getSSID());
        } else {
            return null;
        }
    }

    /**
     * Get the currently connected network.
     *
     * @return WifiInfo or null
     */
    public WifiInfo getCurrentNetwork() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Restore a list of networks present in the device configured networks.
     *
     * @param ssid ssid of the network to exclude
     */
    public void restoreNetworks(final String ssid) {
        final String cmpName = convertToQuotedString(ssid);
        @SuppressWarnings("ConstantConditions")
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list != null && ! list.isEmpty()){
            for(WifiConfiguration config : list) {
                if(config != null && config.SSID != null){
                    // Every saved network is enabled. true is passed only for the one whose quoted
                    // SSID matches, asking the system to connect to that network.
                    wifiManager.enableNetwork(config.networkId, config.SSID.equals(cmpName));
                }
                Log.v("WifiConfigurationHelper", "----Config: " + config);
            }
        }
    }

    /**
     * Convert an SSID for a network to quoted format.
     *
     * @param ssid ssid to format
     * @return the quoted format
     */
    private static String convertToQuotedString(String ssid) {
        // Null or empty input becomes "", which matches no quoted SSID.
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        final int lastPos = ssid.length() - 1;
        // An already-quoted name is returned unchanged, so quoting twice gives the same string.
        if (lastPos < 0 || (ssid.charAt(0) == '"' && ssid.charAt(lastPos) == '"')) {
            return ssid;
        }
        return "\"" + ssid + "\"";
    }

    /**
     * Trim quotes around an SSID.
     *
     * @return the string without the leading and trailing quote characters
     */
    public static String trimQuotes(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return ssid;
        }
        // Strips every leading and trailing quote character, not just one pair. For example, two
        // leading quotes before Home and one after still give Home.
        ssid = ssid.replaceAll("^\"*","");
        ssid = ssid.replaceAll("\"*$","");
        return ssid;
    }
}
