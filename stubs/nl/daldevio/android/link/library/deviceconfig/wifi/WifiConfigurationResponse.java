// Stand-in for the maker's cloud client library: the appliance's answer to its Wi-Fi configuration ({"macAddress", "challengeResponse"}).
package nl.daldevio.android.link.library.deviceconfig.wifi;

public class WifiConfigurationResponse {

    private String macAddress;
    private String challengeResponse;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /** The appliance's answer to the link challenge; the cloud checks it when linking. */
    public String getChallengeResponse() {
        return challengeResponse;
    }

    public void setChallengeResponse(String challengeResponse) {
        this.challengeResponse = challengeResponse;
    }
}
