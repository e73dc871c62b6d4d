/*
 * Boots the app. On resume it starts and binds the web socket service after a short delay, and
 * once the service connects it runs a MainBootTask on the stored gateway connection. A valid
 * connection leads to a device-list request whose response fills the shared device data source,
 * subscribes the devices through the bound service, picks the active device and then opens a
 * walkthrough or the home screen, or first-device setup when no supported device exists. Config
 * errors lead to user setup or a retry dialog. Separately, onCreate starts a download that
 * refreshes animation files when a newer version is published, and results from child activities
 * drive logout, restart, exit or more setup.
 */
package nl.daldevio.android.kitchen.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import nl.daldevio.android.hw.ui.walkthrough.WalkthroughModel;
import nl.daldevio.android.hw.ui.walkthrough.WalkthroughPageModel;
import nl.daldevio.android.hw.ui.walkthrough.WalkthroughUtil;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.data.AnimationUpdate;
import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.home.HomeActivity;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.kitchen.setup.user.activity.UserSetupFlowActivity;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.websocket.WebSocketService;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.notification.library.main.HWNotificationManager;

import org.apache.commons.io.FileUtils;

public class MainActivity extends BaseActivity {
    public static final String TAG = "MainActivity";

    public static final String SYNC_RESULT = "server_sync_result";
    public static final String RECIPE_APP_LINKING_KEY = "recipe_app_linking_key";

    /**
     * Values 1 to 3 are request codes passed to startActivityForResult; values 4 to 6 are result
     * codes expected back from child activities. Both sets are compared in onActivityResult.
     */
    public static final int REQUEST_HOME_SCREEN = 1;
    public static final int REQUEST_SETUP_USER_ACCOUNT = 2;
    public static final int REQUEST_SETUP_FIRST_DEVICE = 3;
    public static final int RESULT_SETUP_NEW_DEVICE = 4;
    public static final int RESULT_EXIT_SETUP = 5;
    public static final int RESULT_EXIT_APP = 6;

    public static final String SHAKE_REMINDER_ID = "shake_reminder";

    /**
     * Filters the device list handed to DeviceDataSource.initialize; devices of any other type are
     * not loaded.
     */
    private static final AuthGatewayTypeEnum[] supportedTypes = new AuthGatewayTypeEnum[]{
            AuthGatewayTypeEnum.Aerofryer,
            AuthGatewayTypeEnum.Coffeemaker,
            AuthGatewayTypeEnum.Kettle
    };

    private WebSocketService webSocketService;
    private MainBootTask task = null;
    /**
     * True from onResume until onPause; boot callbacks check it so dialogs and navigation only
     * happen while this activity is in the foreground.
     */
    private boolean mIsRunning;
    private boolean boundToService = false;
    private final Handler bindHandler = new Handler();
    /**
     * Set when a new-device setup is launched from onActivityResult, so the onResume that follows
     * skips starting the service once; every onResume clears it again.
     */
    private boolean stopService = false;
    private MaterialDialog errorDialog;
    private String recipeAppLinking = "";
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WebSocketService.ServiceBinder sBinder = (WebSocketService.ServiceBinder) service;
            webSocketService = sBinder.getService();

            webSocketService.setRecipeAppLinking(recipeAppLinking);
            // The boot task is started only after the service is bound, because a valid connection
            // subscribes devices through webSocketService; each new connection starts a new boot
            // task.
            startBootTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            webSocketService = null;
        }
    };

    private AnimationUpdate animationUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every part is null-checked before use, and only an ACTION_VIEW intent carrying data sets
        // the linking key.
        if (getIntent() != null && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_VIEW) && getIntent().getData() != null) {
            recipeAppLinking = getIntent().getData().getHost();
        }

        AnimationUpdateTask animationTask = new AnimationUpdateTask();
        // Runs independently of the boot sequence and does not wait for the service.
        animationTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service only if it has connected during this activity's life.
        if (webSocketService != null) {
            webSocketService.stopSelf();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;

        if (!stopService) {
            // The 200 ms delayed start can still be cancelled by onPause, which removes all
            // pending callbacks on bindHandler.
            bindHandler.postDelayed(() -> Utils.startServiceActivityLifeCycle(MainActivity.this,
                    new Intent(MainActivity.this, WebSocketService.class), serviceConnection), 200);
            Log.w(TAG, "Starting and binding service...");
        }
        stopService = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        // The flag is kept by the bind and unbind overrides below, so unbind is only attempted
        // after a bind through this activity. A bind still pending would come after this check,
        // so it is dropped (onResume posts it again).
        bindHandler.removeCallbacksAndMessages(null);
        if (boundToService) {
            unbindService(serviceConnection);
            Log.w(TAG, "Unbinding from service...");
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // The flag is set before the call and regardless of whether the bind succeeds.
        boundToService = true;
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        // The flag is cleared only after the super call returns.
        boundToService = false;
    }

    @Override
    public void onBackPressed() {
        // With no fragment on the back stack, finishAffinity closes this activity together with
        // those below it in the same task.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAffinity();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_SETUP_NEW_DEVICE is handled for any request code. RESULT_EXIT_SETUP logs out only
        // for the first-device request. The walkthrough's request code restarts this activity with
        // any result code.
        if (resultCode == RESULT_SETUP_NEW_DEVICE) {
            showDeviceSetup(false);
            // showDeviceSetup has just stopped the service, so the onResume that follows returning
            // here skips starting it.
            stopService = true;
        } else if (requestCode == REQUEST_SETUP_FIRST_DEVICE && resultCode == RESULT_EXIT_SETUP) {
            logoutToIntro(this);
        } else if (resultCode == RESULT_EXIT_APP) {
            finish();
        } else if (requestCode == WalkthroughUtil.REQUEST_CODE_WALKTHROUGH) {
            restartToMainActivity(this);
        }
    }

    private void startBootTask() {
        task = new MainBootTask(App.getInstance().getGatewayConnection());
        // Running on the thread pool executor lets the boot task run alongside AnimationUpdateTask
        // instead of queueing behind it on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void logoutToIntro(Activity activity) {
        App.getInstance().getSettings().clearSettings();
        // An empty connection means the next boot reports MISSING_ACCOUNT and opens user setup.
        App.getInstance().setGatewayConnection(new GatewayConnection());

        // Set after clearSettings so the logged-out flag is not wiped, then persisted.
        App.getInstance().getSettings().setUserLoggedOut(true);
        App.getInstance().getSettings().storeSettings();

        restartToMainActivity(activity);
    }

    public static void restartToMainActivity(Activity activity) {
        final Intent intent = new Intent(activity, MainActivity.class);
        // Together these flags bring MainActivity to the top of the task and finish any activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void showUserSetup(Activity activity) {
        // The service is stopped during setup; the next onResume starts and binds it again.
        stopService(new Intent(this, WebSocketService.class));

        final Intent startSetup = new Intent(activity, UserSetupFlowActivity.class);
        activity.startActivityForResult(startSetup, REQUEST_SETUP_USER_ACCOUNT);
    }

    private void showDeviceSetup(boolean setupFirstDevice) {
        stopService(new Intent(this, WebSocketService.class));

        Intent startSetup = new Intent(this, DeviceSetupFlowActivity.class);
        // A later device setup uses request code 0, so leaving it with RESULT_EXIT_SETUP does not
        // log out, whereas leaving the first-device setup does.
        startActivityForResult(startSetup, setupFirstDevice ? REQUEST_SETUP_FIRST_DEVICE : 0);
    }

    public void showHomeControl() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivityForResult(intent, REQUEST_HOME_SCREEN);
    }

    private void showConnectionErrorDialog() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The retry button starts a fresh boot task; the other button logs out to the
                // intro.
                errorDialog = DialogUtil.INSTANCE.openDialog(MainActivity.this,
                        R.string.dialog_internet_connection_error, R.string.dialog_internet_connection_error_message,
                        R.string.dialog_retry, R.string.settings_connect_log_out_dialog_title,
                        view -> startBootTask(), view -> logoutToIntro(MainActivity.this), false);
                errorDialog.show();
            }
        };

        // When a dialog is already open it is dismissed and the new one shown 500 ms later;
        // otherwise the new one is shown at once with a delay of 0.
        int delay = 0;
        if (errorDialog != null) {
            delay = 500;
            errorDialog.dismiss();
        }

        new Handler().postDelayed(runnable, delay);
    }

    private void showErrorDialogRetry() {
        // Same retry and logout buttons as the connection dialog, but shown immediately without
        // dismissing an earlier one.
        errorDialog = DialogUtil.INSTANCE.openDialog(this,
                R.string.dialog_title_server_error, R.string.dialog_message_device_list_failed,
                R.string.dialog_retry, R.string.settings_connect_log_out_dialog_title,
                view -> startBootTask(), view -> logoutToIntro(MainActivity.this), false);
        errorDialog.show();
    }

    private void showWalkthrough() {
        // Keyed by SHAKE_REMINDER_ID, the same id that onValidGatewayConnection checks with
        // hasWalkthroughBeenSeen; when the walkthrough returns, onActivityResult restarts this
        // activity.
        WalkthroughModel walkthroughModel = new WalkthroughModel(SHAKE_REMINDER_ID,
                null, R.string.walkthrough_shake_reminder_title, new ArrayList<>(),
                getString(R.string.walkthrough_go_to_app));

        walkthroughModel.addPage(new WalkthroughPageModel(null,
                R.string.walkthrough_shake_reminder_first_page_title,
                R.drawable.ic_shake_reminder_android, null,
                R.string.walkthrough_shake_reminder_first_page_description));

        WalkthroughUtil.openWalkthrough(this, walkthroughModel);
    }

    private class MainBootTask extends BootTask {
        public MainBootTask(GatewayConnection gatewayConnection) {
            super(gatewayConnection);
        }

        @Override
        protected void onValidGatewayConnection(GatewayConnection gatewayConnection) {
            // The device request is only sent while the activity is running; otherwise the valid
            // connection is not acted on.
            if (MainActivity.this != null && mIsRunning) {
                EasyOnlineRequestHandler.requestDevices(gatewayConnection.getUsername(),
                        gatewayConnection.getHashedPassword(), response -> {
                            // The notification manager gets the same credentials only after the
                            // device list request has succeeded.
                            HWNotificationManager.Companion.setConnection(gatewayConnection.getUsername(), gatewayConnection.getHashedPassword());
                            AuthGatewayModel[] devices = new AuthGatewayModel[response.getDevices().length + 1];
                            devices = Arrays.copyOf(response.getDevices(), response.getDevices().length + 1);
                            DeviceDataSource deviceDataSource = App.getInstance().getDeviceDataSource();
                            // Only devices of the supported types are loaded; a list holding none
                            // of them counts as having no devices.
                            deviceDataSource.initialize(response.getDevices(supportedTypes));
                            if (!deviceDataSource.hasDevices()) {
                                // Uses REQUEST_SETUP_FIRST_DEVICE, so exiting this setup logs the
                                // user out in onActivityResult.
                                showDeviceSetup(true);
                            } else {
                                Log.d(TAG, "Subscribing to devices...");
                                deviceDataSource.subscribeToAll(webSocketService);

                                // The stored identifier is preferred; if it is not among the
                                // loaded devices, the first device is selected and its identifier
                                // stored so the next boot picks it directly.
                                String selectedId = App.getInstance().getSettings().getGatewayIdentifier();
                                if (deviceDataSource.hasDevice(selectedId)) {
                                    App.getInstance().setLastSelectedDevice(
                                            deviceDataSource.getDevice(selectedId));
                                } else {
                                    KitchenDevice device = deviceDataSource.getFirstDevice();
                                    App.getInstance().setLastSelectedDevice(device);
                                    App.getInstance().getSettings().setGatewayIdentifier(device
                                            .getIdentifier());
                                    App.getInstance().getSettings().storeSettings();
                                }
                                Log.i(TAG, "Active device is " + App.getInstance()
                                        .getLastSelectedDevice() + ", transitioning to Home...");

                                // The account name is fetched asynchronously and does not hold up
                                // the navigation below.
                                refreshAccountName(gatewayConnection);

                                // The walkthrough is shown until it has been seen; after that,
                                // boot goes straight to the home screen.
                                if (!WalkthroughUtil.hasWalkthroughBeenSeen(MainActivity.this, SHAKE_REMINDER_ID)) {
                                    showWalkthrough();
                                } else {
                                    showHomeControl();
                                }
                            }
                        }, e -> {
                            Log.e(TAG, "Failed to get device list: " + e.getMessage());
                            // mIsRunning is checked again because the failure arrives later, when
                            // the activity may have been paused.
                            if (MainActivity.this != null && mIsRunning) {
                                showErrorDialogRetry();
                            }
                        });
            }
        }

        private void refreshAccountName(GatewayConnection gatewayConnection) {
            EasyOnlineRequestHandler.getAccountInformation(gatewayConnection.getUsername(),
                    gatewayConnection.getHashedPassword(), response -> {
                        // The name is saved and persisted only on success; a failure is just
                        // logged.
                        App.getInstance().getSettings().setName(response.getName());
                        App.getInstance().getSettings().storeSettings();
                    }, e -> Log.e(TAG, "Failed to get account information: " + e.getMessage()));
        }

        @Override
        protected void onLoginError(Exception ex) {
            if (MainActivity.this == null && mIsRunning) {
            }
        }

        @Override
        protected void onGatewayConfigError(ConfigError exception) {
            // Logged before the running check, so errors that arrive while paused are still
            // recorded.
            Log.d(TAG, "exception boot process =" + exception.name());

            if (MainActivity.this != null && mIsRunning) {
                // NO_CONNECTION shows the retry dialog and both missing-account cases open user
                // setup; NO_ACCESS_TO_GATEWAY and NO_SELECTED_GATEWAY lead to no action.
                switch (exception) {
                    case NO_CONNECTION:
                        showConnectionErrorDialog();
                        break;
                    case MISSING_ACCOUNT:
                        showUserSetup(MainActivity.this);
                        break;
                    case NO_CONNECTION_MISSING_ACCOUNT:
                        showUserSetup(MainActivity.this);
                        break;
                    case NO_ACCESS_TO_GATEWAY:
                    case NO_SELECTED_GATEWAY:
                }
            } else {
                Log.d(TAG, "not acting on exception, not running activity, as mIsRunning = " + mIsRunning);
            }
        }
    }

    private class AnimationUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The base address can be overridden through the kitchen.animation.url system
                // property; the JSON path is appended to it.
                URL url = new URL(
                        System.getProperty("kitchen.animation.url", "https://provisioning.kitchen-vendor.example") + "/animations-web/kitchen_animation.json");

                ObjectMapper realMapper = new ObjectMapper();
                // Jackson maps the JSON into AnimationUpdate. Any failure here or below, including
                // network errors, is caught and logged, and the task ends without further action.
                animationUpdate = realMapper.readValue(url, AnimationUpdate.class);
                Log.d(TAG, "Result: " + animationUpdate);

                // If the production version is higher than the built-in one, the zip is fetched.
                // Otherwise any existing animation directory is deleted.
                if (Utils.isHigherVersion(animationUpdate.getProduction(), App.animationBuiltInVersion)) {
                    downloadAnimationFile("kitchen_animation.zip");
                } else {
                    File animationDirectory = getFileStreamPath(App.ANIMATION_DIRECTORY);
                    if (animationDirectory.exists() && animationDirectory.isDirectory()) {
                        FileUtils.deleteDirectory(animationDirectory);
                    }
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Error AnimationUpdateTask: " + throwable);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private void downloadAnimationFile(String fileName) throws IOException {
        // The zip is stored under the app's private files directory, next to the animation
        // directory it is extracted into.
        File file = getFileStreamPath(fileName);

        File animationDirectory = getFileStreamPath(App.ANIMATION_DIRECTORY);
        // The download happens only while the animation directory is absent, so an existing
        // directory is not replaced here.
        if (!animationDirectory.exists()) {
            URL url = new URL(System.getProperty("kitchen.animation.url", "https://provisioning.kitchen-vendor.example") + "/animations-web/" + fileName);

            FileUtils.copyURLToFile(url, file);
            Utils.unzip(file.getPath(), animationDirectory.getPath());

            // The zip is deleted only once App.hasAnimationFile reports the extracted animation
            // present; otherwise it is left in place.
            if (App.hasAnimationFile() && file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }
}
