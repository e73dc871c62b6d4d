/*
 * Hosts the device settings pages in one fragment container, starting with the overview page, and
 * implements DeviceStateUpdate by sending JSON Patch messages through WebSocketService. Each
 * resume posts a call to Utils.startServiceActivityLifeCycle 200 ms later. Once connected, it
 * subscribes the service to every device in the app's data source, or it finishes if the data
 * source has none. Each pause drops a bind still waiting and unbinds if a bind was requested.
 * Finishing always sets MainSettingsFragment.RESULT_LOAD_DEVICES and plays a slide-out animation.
 */
package nl.daldevio.android.kitchen.settings.devices.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.fge.jsonpatch.JsonPatch;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.base.DeviceStateUpdate;
import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.settings.devices.details.MyDevicesSettingsFragment;
import nl.daldevio.android.kitchen.settings.devices.overview.fragment.MyDevicesOverviewFragment;
import nl.daldevio.android.kitchen.settings.main.MainSettingsFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.websocket.WebSocketService;
import nl.daldevio.android.kitchen.websocket.message.device.DevicePatchMessage;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class MyDevicesActivity extends BaseActivity implements DeviceStateUpdate {

    private static final String TAG = "MyDevicesActivity";

    public final static String ADD_MY_DEVICE = "add_my_device";

    private WebSocketService webSocketService;
    /**
     * Set to true as soon as bindService is called, before any connection is confirmed, and
     * cleared again in unbindService; onPause reads it.
     */
    private boolean boundToService = false;
    /**
     * Created while the activity is constructed on the main thread, so its delayed posts run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(toolbar, R.string.my_devices_title);

        // After recreation the fragment manager brings back the pages the user was on.
        if (savedInstanceState == null) {
            loadFirstPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        handler.postDelayed(
                () -> Utils.startServiceActivityLifeCycle(this, new Intent(this, WebSocketService.class), serviceConnection),
                200
        );
        Log.w(TAG, "Starting and binding service...");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A bind still waiting for its delay is dropped; the next resume posts it again.
        handler.removeCallbacksAndMessages(null);

        if (boundToService) {
            unbindService(serviceConnection);
            Log.w(TAG, "Unbinding from service...");
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish so it reaches the caller. It applies to every exit
        // path, including back with an empty stack and the case where the data source has no
        // devices.
        this.setResult(MainSettingsFragment.RESULT_LOAD_DEVICES);
        super.finish();
        // Called after finish so it picks the exit animation for this activity.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Every bind request on this activity passes through here, including one made by a helper
        // that was handed the activity.
        boundToService = true;
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        boundToService = false;
    }

    private void loadFirstPage() {
        MyDevicesOverviewFragment fragment = new MyDevicesOverviewFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back with an empty back stack finishes the activity; otherwise the previous page is
        // popped.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + count);
        if (count <= 0) {
            this.finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the device details page the back key saves the settings instead of navigating; on any
        // other page it goes through onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getCurrentVisibleFragment() instanceof MyDevicesSettingsFragment) {
                ((MyDevicesSettingsFragment) getCurrentVisibleFragment()).saveDeviceSettings();
            } else {
                onBackPressed();
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the fragment now in the container, or null if the container is empty.
     */
    private Fragment getCurrentVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.fragment_container);
    }

    /**
     * Removes the fragment in the container without recording a back stack entry; the transaction
     * is committed even when there is nothing to remove.
     */
    public void removeCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(fragment != null) {
            transaction.remove(fragment);
        }
        transaction.commit();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the binder handed back by WebSocketService.
            WebSocketService.ServiceBinder binder = (WebSocketService.ServiceBinder) service;
            webSocketService = binder.getService();
            DeviceDataSource dataSource = App.getInstance().getDeviceDataSource();
            if (dataSource.hasDevices()) {
                dataSource.subscribeToAll(webSocketService);
            } else {
                Log.e(TAG, "Data source has lost its devices; aborting...");
                MyDevicesActivity.this.finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared when the connection to the service is lost.
            webSocketService = null;
        }
    };

    @Override
    public void sendDevicePatch(KitchenDevice device, JsonPatch patch) {
        // Wraps the patch with the device identifier and sends it; the callback receives either a
        // response or an error. Toasts go through runOnUiThread, so they show on the UI thread
        // whichever thread runs the callback.
        DevicePatchMessage message = new DevicePatchMessage(device.getIdentifier(), patch);
        webSocketService.send(message, (response, e) -> {
            if (response != null) {
                try {
                    Log.w(TAG, "check patch message: " + LibObjectMapper.getInstance().writeValueAsString(message));
                } catch (JsonProcessingException exception) {
                    exception.printStackTrace();
                }
                Log.w(TAG, "Send json patch callback. " + response.toString());
                // A failed response with status 503 or 504 shows the unreachable message; any
                // other status, for example 500, shows "Request failed (status): " followed by the
                // response text.
                if (!response.isSuccess()) {
                    if (response.getStatus() == 503 || response.getStatus() == 504) {
                        runOnUiThread(() -> Toast.makeText(this, "Device is unreachable. Please try again later.", Toast.LENGTH_SHORT).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "Request failed (status): " + response.toString(), Toast.LENGTH_SHORT).show());
                    }
                }
            } else if (e != null) {
                try {
                    Log.w(TAG, "check patch message: " + LibObjectMapper.getInstance().writeValueAsString(message));
                } catch (JsonProcessingException exception) {
                    exception.printStackTrace();
                }
                runOnUiThread(() -> Toast.makeText(this, "Request failed (error): " + e.toString(), Toast.LENGTH_SHORT).show());
            }
        });

    }
}
