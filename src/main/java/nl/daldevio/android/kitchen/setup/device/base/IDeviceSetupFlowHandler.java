/*
 * Flow state kept by the host of the setup screens, plus a way to show the next page fragment.
 * Each of the nine setters pairs with a getter of the same value. Fragments read the device type
 * in onCreate and set the manual Wi-Fi flag when a lost-connection dialog opens.
 */
package nl.daldevio.android.kitchen.setup.device.base;

import androidx.fragment.app.Fragment;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public interface IDeviceSetupFlowHandler
{
    void loadDeviceSetupPage(Fragment fragment);
    void setDeviceType(AuthGatewayTypeEnum deviceType);
    void setGoBack(boolean goBack);
    void setPairingMode(boolean pairingMode);
    void setAddMyDevice(boolean addMyDevice);
    void setWifiNetworkName(String wifiNetworkName);
    void setWifiManually(boolean wifiManually);
    void setMacAddress(String macAddress);
    void setDeviceLinkChallenge(String deviceLinkChallenge);
    void setDeviceLinkChallengeResponse(String deviceLinkChallengeResponse);

    AuthGatewayTypeEnum getDeviceType();
    boolean isGoBack();
    String getWifiNetworkName();
    String getDeviceLinkChallenge();
    String getDeviceLinkChallengeResponse();
    String getMacAddress();
    boolean isAddMyDevice();
    boolean isPairingMode();
    boolean isWifiManually();
}
