/*
 * Tests, under Robolectric, the results that DeviceWifiConfigurationService broadcasts for the
 * Kettle device type. setUp builds the service and adds a local broadcast receiver that appends
 * every reported result to one shared list. Each test sets up scan results or the current network
 * through the phone driver, starts an operation with setOperation, and advances the main looper,
 * by phone.settle or by idleFor for the 30-second search limit. It then checks the last result, or
 * the whole list in order.
 */
package nl.daldevio.android.kitchen.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/** The results the Wi-Fi service reports while connecting to and leaving an appliance's setup network. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWifiConfigurationServiceTest {

    private PhoneDriver phone;
    private WifiManager wifiManager;
    private DeviceWifiConfigurationService service;
    /**
     * Holds every result broadcast since setUp, in arrival order. Only connect() clears it, so
     * tests that never call connect() see all results.
     */
    private final List<WifiConfigurationResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        wifiManager = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        service = Robolectric.buildService(DeviceWifiConfigurationService.class).create().get();
        // The assertions treat "KettleSetup" as this type's setup network and "CoffeemakerSetup"
        // as a different appliance's network.
        service.setDeviceType(AuthGatewayTypeEnum.Kettle);
        LocalBroadcastManager.getInstance(phone.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add((WifiConfigurationResult) intent.getSerializableExtra(DeviceWifiConfigurationService.EXTRA_RESULT));
            }
        }, new IntentFilter(DeviceWifiConfigurationService.ACTION_CONFIG_RESULT));
    }

    /**
     * All scan entries share one BSSID, WPA2-PSK, -50 dBm and 2412 MHz, so only the SSID tells
     * them apart.
     */
    private void scanFinds(String... ssids) {
        List<android.net.wifi.ScanResult> found = new ArrayList<>();
        for (String ssid : ssids) {
            found.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412));
        }
        shadowOf(wifiManager).setScanResults(found);
    }

    /**
     * Returns null when nothing was reported within the 300 ms settle, which the tests read as a
     * search still running.
     */
    private WifiConfigurationResult connect() {
        results.clear();
        service.setOperation(WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE);
        phone.settle(300);
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    @Test
    public void connectingIsRefusedWithoutWifiOrOnTheSetupNetworkAlready() {
        // The three checks run in order, each relying on the state the previous one left.
        wifiManager.setWifiEnabled(false);
        assertEquals(WifiConfigurationResult.ERROR_WIFI_NOT_ENABLED, connect());

        wifiManager.setWifiEnabled(true);
        // An empty WifiInfo keeps Wi-Fi enabled but reports no network, which gives NOT_CONNECTED
        // rather than NOT_ENABLED.
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals(WifiConfigurationResult.ERROR_WIFI_NOT_CONNECTED, connect());

        phone.wifi("KettleSetup");
        assertEquals(WifiConfigurationResult.ERROR_WIFI_CONNECTED_TO_DEVICE, connect());
    }

    @Test
    public void aSetupNetworkNotSeenWithinThirtySecondsIsNotFound() {
        scanFinds("HomeNetwork", "CoffeemakerSetup");
        assertEquals(null, connect());
        // Thirty-one seconds passes the 30-second limit while "CoffeemakerSetup" does not match
        // Kettle, so the only result is NOT_FOUND.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(List.of(WifiConfigurationResult.ERROR_NETWORK_NOT_FOUND), results);
    }

    @Test
    public void theSetupNetworkFoundIsJoinedAndLosingItIsReported() {
        scanFinds("HomeNetwork", "KettleSetup");
        assertEquals(WifiConfigurationResult.CONNECTED, connect());
        assertEquals("KettleSetup", new WifiConfigurationHelper(phone.app).getCurrentNetworkSSID());

        phone.wifi("HomeNetwork");
        phone.settle(300);
        // Takes the last element because the list still holds the earlier CONNECTED.
        assertEquals(WifiConfigurationResult.ERROR_DISCONNECTED_FROM_DEVICE, results.get(results.size() - 1));
    }

    @Test
    public void leavingTheSetupNetworkForAnotherOneEndsInDisconnected() {
        phone.wifi("KettleSetup");
        phone.settle(300);
        service.setOperation(WifiConfigurationOperation.MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING);
        phone.wifi("HomeNetwork");
        phone.settle(300);
        assertEquals(List.of(WifiConfigurationResult.DISCONNECTED), results);
        assertEquals(WifiConfigurationProgress.DISCONNECT_RECONNECTED, service.getProgress());
    }

    @Test
    public void aConnectTriedAgainAfterAnotherNetworkEndedTheFirstGetsItsOwnThirtySeconds() {
        scanFinds("HomeNetwork");
        assertEquals(null, connect());
        // After 10 s, switching network ends the first attempt. If its timer survived, it would
        // fire about 20 s into the second attempt. Silence at 25 s and NOT_FOUND at 31 s show the
        // second attempt timing its own 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        phone.wifi("OtherNet");
        phone.settle(300);
        assertEquals(List.of(WifiConfigurationResult.ERROR_DISCONNECTED_FROM_DEVICE), results);
        assertEquals(null, connect());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(List.of(), results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of(WifiConfigurationResult.ERROR_NETWORK_NOT_FOUND), results);
    }

    @Test
    public void unbindingBeforeAnyWifiNetworkCameReleasesTheRequest() {
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Compares against the count before binding, so callbacks registered elsewhere do not
        // affect the check.
        int before = shadowOf(connectivity).getNetworkCallbacks().size();
        WifiBinder.bindToWifi(phone.app);
        WifiBinder.unbindWifi(phone.app);
        assertEquals(before, shadowOf(connectivity).getNetworkCallbacks().size());
    }
}
