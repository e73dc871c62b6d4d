/*
 * Shows and controls one kettle. A WebView page animates the device state, a text line describes
 * the status, a horizontal wheel picks the target temperature, a progress bar shows keep-warm
 * time, and a three-button bar toggles keep-warm, boil-first and start/stop. State is loaded from
 * the app's device data source on resume and on local broadcasts, and updateView redraws every
 * part on the main thread from that one Kettle. Every user change deep-clones the current device,
 * edits the clone and hands the old device and a patch of the difference to the hosting activity,
 * which must implement DeviceStateUpdate. The temperature unit in the device decides how wheel
 * labels are formatted and how a picked value is turned back into Celsius.
 */
package nl.daldevio.android.kitchen.control.kettle;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.hw.ui.component.HorizontalWheel;
import nl.daldevio.android.hw.ui.component.HorizontalWheelItem;
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.control.base.DeviceStateUpdate;
import nl.daldevio.android.kitchen.control.base.DeviceView;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusKettleEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.TemperatureUnitEnum;
import nl.daldevio.android.link.library.kitchen.device.types.Kettle;

/**
 * The host can set the identifier and device through DeviceView before any view exists;
 * getIdentifier prefers the loaded device's own identifier over the one set.
 */
public class KettleControlWebAnimationFragment extends OverlayFragment implements DeviceView<Kettle> {

    private static final String TAG = "KettleControlWebAnimationFragment";
    /**
     * Debounce window for the button bar: a click is acted on only when more than this many
     * milliseconds have passed since the previous click, whether that click was acted on or not.
     */
    private static final int DURATION_MILLIS_TIME = 400;

    private ButtonBar bar;
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    private WebView webView;
    private View noConnectionView;
    private TextView statusContent;
    /**
     * Unit last seen in a device state; a switch to another unit sets isChangedUnit so the wheel
     * labels are rebuilt.
     */
    private TemperatureUnitEnum temperatureUnit;
    /**
     * Last target temperature seen, in Celsius as stored in the device; it stays null until a
     * state with a target arrives, and the patch handler compares against it only once it is set.
     */
    private Integer targetTemperature;
    private HorizontalWheel temperaturePicker;
    /**
     * Set when the unit changed; updateTemperaturePicker rebuilds the wheel items and clears it.
     */
    private boolean isChangedUnit;
    /**
     * Set when a target change that did not come from the wheel should move the wheel; cleared
     * after the wheel snaps to it.
     */
    private boolean isChangedTemperature;
    /**
     * True just after the user picked on the wheel, so the target change that follows in a patch
     * broadcast does not re-snap the wheel.
     */
    private boolean isSelectedTemperature;
    /**
     * Wheel position last picked or snapped to; reused on redraw when no remote target change is
     * pending.
     */
    private Integer currentIndex;
    /**
     * Wheel items, 40 to 100 °C in steps of 5, formatted in the current unit; empty until the
     * first reachable state is drawn.
     */
    private List<HorizontalWheelItem> itemList = new ArrayList<>();
    private View keepWarmLayout;
    private ProgressBar keepWarmProgress;
    private TextView keepWarmTime;

    /**
     * Time of the last button-bar click in milliseconds since the epoch, updated on every click,
     * including ignored ones.
     */
    private long lastClick;
    /**
     * Taken from the inflated view in onCreateView; toasts, strings, drawables and the broadcast
     * manager all use it.
     */
    private Context context;

    private String deviceIdentifier;
    private Kettle device;
    /** The device as it was when the keep-warm dialog took its copy: the dialog's change is diffed against it. */
    private Kettle dialogDevice;

    private DeviceStateUpdate<Kettle> stateUpdate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks only the DeviceStateUpdate interface; the Kettle type argument is
            // erased at runtime and is not checked.
            this.stateUpdate = (DeviceStateUpdate<Kettle>) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(activity.toString() + "Activity must implement DeviceStateUpdate");
        }
    }

    /**
     * Whichever overload the platform calls, the host is stored here and must implement
     * DeviceStateUpdate, otherwise attaching fails with a ClassCastException that names the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.stateUpdate = (DeviceStateUpdate<Kettle>) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + "Context must implement DeviceStateUpdate");
        }
    }

    private void onConnected() {
        Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
    }

    /**
     * The throwable and response are accepted, but only a fixed message is shown.
     */
    private void onConnectFailed(Throwable throwable, WebSocketResponse response) {
        Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
    }

    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // A broadcast arriving after the fragment has left its activity is dropped before
                // any view or context work.
                if (getActivity() == null) {
                    return;
                }
                switch (intent.getAction()) {
                    case "com.daldevio.kitchen.PATCH_STATE_CHANGED":
                        // Only the page whose device is the app's selected device reloads it, so
                        // other kettle pages ignore the broadcast.
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Kettle) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            // updateView posts its redraw to the main looper; when this receiver
                            // itself runs on the main thread, the unit and target flags set below
                            // are already in place by the time that posted redraw runs.
                            updateView(device);
                            Log.v(TAG, "--ACTION_PATCH_STATE_CHANGED: " + device);

                            // Update the Fahrenheit or Celsius unit
                            if (device.getState() != null && device.getState().getTemperatureUnit() != null) {
                                // The field was already filled by assignTemperatureUnit inside
                                // updateView, so only a real switch, e.g. Celsius to Fahrenheit,
                                // sets isChangedUnit and rebuilds the wheel labels.
                                if (!getTemperatureUnit(device).equals(temperatureUnit)) {
                                    temperatureUnit = device.getState().getTemperatureUnit();
                                    isChangedUnit = true;
                                }
                            }
                            // Update the target temperature
                            if (targetTemperature != null && targetTemperature != getTargetTemperature(device)) {
                                targetTemperature = getTargetTemperature(device);
                                // A change the user did not make on the wheel moves the wheel to
                                // it; a change that follows the user's own pick leaves the wheel
                                // where the user put it, and the pick flag is cleared 20 ms later
                                // rather than at once.
                                if (!isSelectedTemperature) {
                                    isChangedTemperature = true;
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            isSelectedTemperature = false;
                                        }
                                    }, 20);
                                }
                            }
                        }
                        break;

                    // A full state only redraws; it leaves the unit and target fields and flags as
                    // they are.
                    case "com.daldevio.kitchen.STATE_RECEIVED":
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Kettle) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                        }
                        break;

                    case "com.homewizrd.kitchen.CONNECTED":
                        onConnected();
                        break;

                    case "com.homewizrd.kitchen.CONNECT_FAILED":
                        // Both extras are read as Serializable and cast; getSerializableExtra
                        // gives null for an extra that is absent.
                        Throwable throwable = (Throwable) intent.getSerializableExtra("error");
                        WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
                        onConnectFailed(throwable, response);
                        break;
                }
            }
        }
    };

    /**
     * Given to KeepWarmDialogFragment. The patch is the difference between the device as it was
     * when the dialog opened and the copy the dialog edited, so a state received meanwhile is not
     * undone.
     */
    private DeviceChangedCallBack deviceChangedCallBack = kitchenDevice -> sendDevicePatch(dialogDevice, kitchenDevice);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kettle_control_web_animation, container, false);
        context = view.getContext();

        // Cleared first because the entries live in a field and onCreateView can run again on the
        // same fragment instance.
        buttonEntries.clear();

        // Ids 0, 1 and 2 are what the update methods and the click listener look buttons up by:
        // keep-warm, boil-first and start/stop.
        ButtonEntry button1 = new ButtonEntry(0, null, R.drawable.ic_keep_warm_off, R.string.state_off, null, R.string.status_keep_warm, null, false);
        ButtonEntry button2 = new ButtonEntry(1, null, R.drawable.ic_boil_first_off, R.string.state_off, null, R.string.boil_first, null, false);
        ButtonEntry button3 = new ButtonEntry(2, null, R.drawable.ic_start, R.string.start, null, R.string.boiling, null, false);

        buttonEntries.add(button1);
        buttonEntries.add(button2);
        buttonEntries.add(button3);

        bar = view.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        bar.setButtonListener(buttonBarListener);

        noConnectionView = view.findViewById(R.id.noConnectionLayout);
        statusContent = view.findViewById(R.id.statusContent);
        temperaturePicker = view.findViewById(R.id.temperaturePicker);

        keepWarmLayout = view.findViewById(R.id.keepWarmLayout);
        keepWarmProgress = view.findViewById(R.id.keepWarmProgress);
        keepWarmTime = view.findViewById(R.id.keepWarmTime);

        webView = view.findViewById(R.id.webView);
        // The page's script must run, because device states are pushed into it through
        // evaluateJavascript.
        webView.getSettings().setJavaScriptEnabled(true);
        // The downloaded page is a file of the app; file access is off by default from API 30.
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        String url;

        if (App.hasAnimationFile()) {

            // Set the URL to the WebView with index.html file from the local storage,
            // this can be without internet and WiFi connection
            url = "file:///" + (context.getFileStreamPath("animation")) + "/index.html#/kettle";

        } else {

            // Set the URL to the WebView with index.html file,
            // that has been added to the assets folder (this is the default),
            // this can be without internet and WiFi connection
            url = "file:android_asset/www/index.html#/kettle";
        }

        webView.loadUrl(url);

        // The WebView is made visible only when the page finishes, and it is given the current
        // device state at once, so states drawn before the page was ready still reach it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                webViewEvaluateJavascript(device);
            }
        });

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // onResume is called directly so that a page becoming visible reloads its device and
        // re-registers the receiver.
        if (isVisibleToUser) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same rule as the broadcast handler: only the selected device's page loads and draws its
        // device.
        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
            device = (Kettle) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            updateView(device);

            Log.d(TAG, "onResume: " + device);
        }

        IntentFilter filterFragment = new IntentFilter();
        filterFragment.addAction("com.homewizrd.kitchen.CONNECTED");
        filterFragment.addAction("com.homewizrd.kitchen.CONNECT_FAILED");
        filterFragment.addAction("com.daldevio.kitchen.STATE_RECEIVED");
        filterFragment.addAction("com.daldevio.kitchen.PATCH_STATE_CHANGED");

        // setUserVisibleHint also runs onResume, on a page that may already listen: it is
        // registered once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, filterFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume; LocalBroadcastManager ignores an unregister
        // for a receiver that is not registered, which the unregister-then-register step in
        // onResume relies on.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
    }

    /**
     * Dims the animation to 55 percent opacity when the device is missing, has no state or is
     * unreachable, and pushes the device to the page in every case.
     */
    private void updateDeviceImage(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                webView.setAlpha(1.0f);
            }
        } else {
            webView.setAlpha(0.55f);
        }

        webViewEvaluateJavascript(device);
    }

    /**
     * Fills the status line using the target in the current unit, e.g. 80 °C reads "176°F" under
     * Fahrenheit; statuses the switch does not list, such as Unknown, leave the previous text in
     * place.
     */
    private void updateStatusContent(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {

                String target = updateTemperature(getTargetTemperature(device));

                switch (getStatus(device)) {
                    case Heating:
                    case FinishedHeating:
                        statusContent.setText(context.getString(R.string.boiling_first_then, target));
                        break;
                    case HeatingToTarget:
                    case FinishedHeatingToTarget:
                        statusContent.setText(context.getString(R.string.heating_to, target));
                        break;
                    case CoolingToTarget:
                    case FinishedCoolingToTarget:
                        statusContent.setText(context.getString(R.string.cooling_to, target));
                        break;
                    case KeepingWarm:
                    case FinishedKeepingWarm:
                        statusContent.setText(context.getString(R.string.keeping_warm_at, target));
                        break;
                    case Standby:
                    case On:
                        statusContent.setText(R.string.empty);
                        break;
                }
            }
        } else {
            statusContent.setText(R.string.kettle_offline_status);
        }
    }

    /**
     * The wheel is hidden while keeping warm or when the device is unreachable. Items are built on
     * the first draw or after a unit change; otherwise, with no remote target change pending, the
     * method returns early so a redraw does not move the wheel under the user.
     */
    private void updateTemperaturePicker(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                if (!(getStatus(device).equals(StatusKettleEnum.KeepingWarm) || getStatus(device).equals(StatusKettleEnum.FinishedKeepingWarm))) {

                    temperaturePicker.setVisibility(View.VISIBLE);

                    if (!itemList.isEmpty() && !isChangedUnit && !isChangedTemperature) {
                        return;
                    }

                    // Labels are the 13 Celsius steps from 40 to 100 converted to the current
                    // unit: under Fahrenheit, 40 becomes round(40*1.8+32) = 104, shown as "104°F".
                    if (itemList.isEmpty() || isChangedUnit) {
                        isChangedUnit = false;
                        // One drawable instance is shared by all plain tick items.
                        Drawable verticalLineShape = context.getDrawable(R.drawable.vertical_line_shape);

                        itemList = new ArrayList<>();
                        itemList.add(new HorizontalWheelItem(updateTemperature(40), context.getDrawable(R.drawable.ic_cup_honey_water), context.getString(R.string.honey_water)));
                        itemList.add(new HorizontalWheelItem(updateTemperature(45), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(50), context.getDrawable(R.drawable.ic_cup_milk), context.getString(R.string.milk)));
                        itemList.add(new HorizontalWheelItem(updateTemperature(55), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(60), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(65), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(70), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(75), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(80), context.getDrawable(R.drawable.ic_cup_green_tea), context.getString(R.string.green_tea)));
                        itemList.add(new HorizontalWheelItem(updateTemperature(85), context.getDrawable(R.drawable.ic_cup_oolong_tea), context.getString(R.string.oolong_tea)));
                        itemList.add(new HorizontalWheelItem(updateTemperature(90), verticalLineShape, ""));
                        itemList.add(new HorizontalWheelItem(updateTemperature(95), context.getDrawable(R.drawable.ic_cup_coffee), context.getString(R.string.coffee)));
                        itemList.add(new HorizontalWheelItem(updateTemperature(100), context.getDrawable(R.drawable.ic_cup_black_tea), context.getString(R.string.black_tea)));

                        temperaturePicker.setup(itemList, index -> {
                            Log.w(TAG, "Index: " + index + ", Item: " + itemList.get(index).getTitle() + " " + itemList.get(index).getSubtitle());
                            // The number before the degree sign is parsed back, e.g. "104°F" gives
                            // 104, and convertToCelsius turns it into round((104-32)/1.8) = 40
                            // before it is stored as the target.
                            int tempTargetTemperature = Integer.parseInt(itemList.get(index).getTitle().substring(0, itemList.get(index).getTitle().indexOf("°")));
                            // this.device is the field, the last state received, not the
                            // parameter the wheel was set up with.
                            Kettle deviceClone = Kettle.deepClone(this.device);

                            // Only patch a reachable clone that has a state
                            if (deviceClone != null && deviceClone.getState() != null && deviceClone.deviceIsReachable()) {
                                deviceClone.getState().setTargetTemperature(convertToCelsius(tempTargetTemperature));
                                sendDevicePatch(this.device, deviceClone);
                                // Marks the pick as the user's own, so the following patch
                                // broadcast does not set isChangedTemperature.
                                isSelectedTemperature = true;
                                currentIndex = index;
                            }

                            return null;
                        });
                    }

                    // With no remote change pending, the wheel returns to the last known index.
                    // Otherwise each title is compared with the device target formatted the same
                    // way; a target off the 5-degree grid, e.g. 42 °C, matches nothing, so the
                    // wheel and currentIndex stay where they were.
                    if (currentIndex != null && !isChangedTemperature) {
                        temperaturePicker.snapToPosition(currentIndex);
                    } else {
                        for (int i = 0; i < itemList.size(); i++) {
                            if (updateTemperature(getTargetTemperature(device)).equals(itemList.get(i).getTitle())) {
                                temperaturePicker.snapToPosition(i);
                                currentIndex = i;
                            }
                        }

                        if (isChangedTemperature) {
                            // Cleared only after snapping, so the next redraw can take the early
                            // return again.
                            isChangedTemperature = false;
                        }
                    }
                } else {
                    temperaturePicker.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            temperaturePicker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows elapsed keep-warm time as progress: a set time of 30 and a remaining time of 12 give
     * progress 18 of 30 with the label "12m". A missing set time counts as 5 and a missing
     * remaining time as 0, which fills the bar. This runs only in KeepingWarm, not
     * FinishedKeepingWarm.
     */
    private void updateKeepWarmProgress(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {

                if (getStatus(device).equals(StatusKettleEnum.KeepingWarm)) {

                    int maxMinutes;
                    int currentMinutes;

                    if (device.getState().getKeepWarmSetTime() != null) {
                        maxMinutes = device.getState().getKeepWarmSetTime();
                    } else {
                        maxMinutes = 5;
                    }

                    if (device.getState().getKeepWarmRemainingTime() != null) {
                        currentMinutes = device.getState().getKeepWarmRemainingTime();
                    } else {
                        currentMinutes = 0;
                    }

                    keepWarmLayout.setVisibility(View.VISIBLE);
                    keepWarmTime.setText((currentMinutes + "m"));
                    setKeepWarmProgress((maxMinutes - currentMinutes), maxMinutes);
                } else {
                    keepWarmLayout.setVisibility(View.INVISIBLE);
                }
            }
        } else{
            keepWarmLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The keep-warm button (id 0) is disabled while keeping warm or after finishing keeping warm;
     * when keep-warm is on, its title shows the set minutes, with 5 when none are given.
     */
    private void updateKeepWarmButton(Kettle device) {
        ButtonEntry button = bar.getButtonForId(0);
        if (button != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    if (getStatus(device).equals(StatusKettleEnum.KeepingWarm) || getStatus(device).equals(StatusKettleEnum.FinishedKeepingWarm)) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                    }

                    if (isKeepWarmEnabled(device)) {
                        int minutes = 5;
                        if (device.getState().getKeepWarmSetTime() != null) {
                            minutes = device.getState().getKeepWarmSetTime();
                        }
                        button.setTitle(context.getString(R.string.time_min, String.valueOf(minutes)));
                        button.setDrawableResource(R.drawable.ic_keep_warm_on);
                    } else {
                        button.setTitle(context.getString(R.string.state_off));
                        button.setDrawableResource(R.drawable.ic_keep_warm_off);
                    }
                }
            } else {
                button.setEnabled(false);
            }
        }

        // Runs whether or not a button with this id was found.
        bar.notifyItemChanged(0);
    }

    /**
     * The boil-first button (id 1) can be pressed only in Standby or On; its title and icon follow
     * the device's boil-before-target flag.
     */
    private void updateBoilFirstButton(Kettle device) {
        ButtonEntry button = bar.getButtonForId(1);
        if (button != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    if (getStatus(device).equals(StatusKettleEnum.Standby) || getStatus(device).equals(StatusKettleEnum.On)) {
                        button.setEnabled(true);
                    } else {
                        button.setEnabled(false);
                    }

                    if (isBoilFirst(device)) {
                        button.setTitleResource(R.string.state_on);
                        button.setDrawableResource(R.drawable.ic_boil_first_on);
                    } else {
                        button.setTitleResource(R.string.state_off);
                        button.setDrawableResource(R.drawable.ic_boil_first_off);
                    }
                }
            } else {
                button.setEnabled(false);
            }
        }

        bar.notifyItemChanged(1);
    }

    /**
     * The start/stop button (id 2) is enabled whenever the device is reachable and has a state; it
     * offers Start in Standby or On and Stop in every other status, including Unknown.
     */
    private void updateStartStopButton(Kettle device) {
        ButtonEntry button = bar.getButtonForId(2);
        if (button != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    button.setEnabled(true);

                    if (getStatus(device).equals(StatusKettleEnum.Standby) || getStatus(device).equals(StatusKettleEnum.On)) {
                        button.setTitleResource(R.string.start);
                        button.setDrawableResource(R.drawable.ic_start);
                    } else {
                        button.setTitleResource(R.string.stop);
                        button.setDrawableResource(R.drawable.ic_stop);
                    }
                }
            } else {
                button.setEnabled(false);
            }
        }

        bar.notifyItemChanged(2);
    }

    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry entry) {
            // Taps at 0, 300 and 600 ms act only on the first: every tap, acted on or not, moves
            // lastClick, so each gap stays under 400 ms.
            if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME) {
                if (getActivity() != null && entry.getId() != null) {
                    // Every action edits a deep clone so the current device stays the patch's
                    // baseline; nothing happens when the device is missing, has no state or is
                    // unreachable.
                    Kettle deviceClone = Kettle.deepClone(device);
                    if (deviceClone != null && deviceClone.getState() != null && deviceClone.deviceIsReachable()) {

                        int id = entry.getId();
                        switch (id) {
                            case 0:
                                // KEEP WARM
                                FragmentManager fragmentManager = getActivity().getFragmentManager();
                                // A second copy becomes the baseline for the dialog's later patch,
                                // kept apart from the clone the dialog edits.
                                dialogDevice = Kettle.deepClone(device);
                                KeepWarmDialogFragment.newInstance(deviceClone, deviceChangedCallBack).show(fragmentManager, "KeepWarmDialogFragment");
                                break;
                            case 1:
                                // BOIL FIRST
                                deviceClone.getState().setBoilBeforeTarget(!deviceClone.getState().deviceIsBoilBeforeTarget());
                                break;
                            case 2:
                                // START STOP
                                Log.w(TAG, "Start Stop Button pressed, Status: " + getStatus(deviceClone));


                                // When the safety warning is on for this device, the clone is left
                                // unchanged here, and Start is sent from the dialog's confirm
                                // handler instead.
                                if (getStatus(device).equals(StatusKettleEnum.On) || getStatus(device).equals(StatusKettleEnum.Standby)) {
                                    if (isTurnOnWarning()) {
                                        showSafetyDialog();
                                    } else {
                                        deviceClone.getState().setAction(ActionKettleEnum.Start);
                                    }
                                } else {
                                    deviceClone.getState().setAction(ActionKettleEnum.Stop);
                                }
                                break;
                        }

                        // Runs for all three buttons; for keep-warm and for a pending safety
                        // dialog the clone has not been edited here, and those dialogs send their
                        // own patches.
                        sendDevicePatch(device, deviceClone);
                    }
                }
            }

            // Set the time of last click to now
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Fills the unit and target fields if they are still null, then posts all seven redraws as one
     * runnable to the main looper, so it can be called from any thread; the runnable uses the
     * device passed in, not the field.
     */
    private void updateView(Kettle device) {

        assignTemperatureUnit();
        assignTargetTemperature();

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                updateDeviceImage(device);
                updateStatusContent(device);
                updateTemperaturePicker(device);
                updateKeepWarmProgress(device);

                updateKeepWarmButton(device);
                updateBoilFirstButton(device);
                updateStartStopButton(device);
            }
        };

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(r);
    }

    /**
     * A fresh ObjectMapper serializes the whole device, and the page's window.setDeviceState
     * receives it as one string argument.
     */
    private void webViewEvaluateJavascript(Kettle device) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(device);
            // Escape the JSON so it stays a single-quoted JavaScript string literal
            String escapedJson = json.replace("\\", "\\\\").replace("'", "\\'");
            webView.evaluateJavascript("javascript: window.setDeviceState('" + escapedJson + "')", null);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Json ERROR: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Asks LibObjectMapper for a patch from oldDevice to currentDevice and hands it, with the old
     * device, to the host; nothing is sent while detached or when no host was stored.
     */
    private void sendDevicePatch(KitchenDevice oldDevice, KitchenDevice currentDevice) {
        if (getActivity() != null) {
            if (this.stateUpdate != null) {
                this.stateUpdate.sendDevicePatch((Kettle) oldDevice, LibObjectMapper.createPatch(oldDevice, currentDevice));
            }
        }
    }

    /**
     * Uses the unit of the device field, not of any clone: under Fahrenheit, 212 becomes
     * round(180/1.8) = 100; if the unit matches neither case, the value is returned unchanged.
     */
    private int convertToCelsius(int temp) {
        switch (getTemperatureUnit(device)) {
            case Celsius:
                return temp;
            case Fahrenheit:
                return ((int) Math.round((temp-32) / 1.8));
        }

        return temp;
    }

    /**
     * Formats a Celsius value in the field device's unit: 85 gives "85°C", or round(85*1.8+32) =
     * 185 as "185°F"; if the unit matches neither case, the result is an empty string.
     */
    private String updateTemperature(int temp) {
        switch (getTemperatureUnit(device)) {
            case Celsius:
                return temp + "°C";
            case Fahrenheit:
                return ((int) Math.round(temp * 1.8 + 32)) + "°F";
        }

        return "";
    }

    /**
     * Celsius when the device, its state or its unit is missing.
     */
    private TemperatureUnitEnum getTemperatureUnit(Kettle device) {
        if (device != null && device.getState() != null && device.getState().getTemperatureUnit() != null) {
            return device.getState().getTemperatureUnit();
        }

        return TemperatureUnitEnum.Celsius;
    }

    /**
     * Returns 20 when the device, state or target is missing; 20 is below the wheel's lowest step
     * of 40, so no item matches it.
     */
    private int getTargetTemperature(Kettle device) {
        if (device != null && device.getState() != null && device.getState().getTargetTemperature() != null) {
            return device.getState().getTargetTemperature();
        }

        return 20;
    }

    /**
     * Same null checks and default of 20 as getTargetTemperature, applied to the current
     * temperature.
     */
    private int getCurrentTemperature(Kettle device) {
        if (device != null && device.getState() != null && device.getState().getCurrentTemperature() != null) {
            return device.getState().getCurrentTemperature();
        }

        return 20;
    }

    /**
     * Unknown when no status is known; the button and picker checks then treat the device as
     * neither Standby nor On.
     */
    private StatusKettleEnum getStatus(Kettle device) {
        if (device != null && device.getState() != null && device.getState().getStatus() != null) {
            return device.getState().getStatus();
        }

        return StatusKettleEnum.Unknown;
    }

    /**
     * True only when the state reports keep-warm enabled; a missing device or state gives false.
     */
    private boolean isKeepWarmEnabled(Kettle device) {
        if (device != null && device.getState() != null && device.getState().deviceIsKeepWarmEnabled()) {
            return device.getState().deviceIsKeepWarmEnabled();
        }

        return false;
    }

    /**
     * True only when the state reports boil-before-target; a missing device or state gives false.
     */
    private boolean isBoilFirst(Kettle device) {
        if (device != null && device.getState() != null && device.getState().deviceIsBoilBeforeTarget()) {
            return device.getState().deviceIsBoilBeforeTarget();
        }

        return false;
    }

    /**
     * Sets the unit only once, from the first state that has one; later unit changes are picked up
     * in the patch broadcast handler.
     */
    private void assignTemperatureUnit() {
        if (temperatureUnit == null) {
            if (device != null && this.device.getState() != null && this.device.getState().getTemperatureUnit() != null) {
                temperatureUnit = this.device.getState().getTemperatureUnit();
            }
        }
    }

    /**
     * Sets the target only once, from the first state that has one; the patch broadcast handler
     * keeps it current after that.
     */
    private void assignTargetTemperature() {
        if (targetTemperature == null) {
            if (device != null && this.device.getState() != null && this.device.getState().getTargetTemperature() != null) {
                targetTemperature = this.device.getState().getTargetTemperature();
            }
        }
    }

    /**
     * Max is set before progress because ProgressBar clamps progress to the current max, and an
     * older, smaller max would cut the new value.
     */
    private void setKeepWarmProgress(int progress, int max) {
        keepWarmProgress.setMax(max);
        keepWarmProgress.setProgress(progress);
    }

    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    /**
     * The loaded device's identifier wins; the one from setIdentifier is used until a device with
     * an identifier is loaded.
     */
    @Override
    public String getIdentifier() {
        return (device != null && device.identifier != null) ? device.identifier : deviceIdentifier;
    }

    @Override
    public void setDevice(Kettle deviceItem) {
        this.device = deviceItem;
    }

    @Override
    public Kettle getDevice() {
        return this.device;
    }

    /**
     * The confirm handler clones the device as it is at confirmation and adds Start only if it is
     * still On or Standby; it sends the clone's patch either way.
     */
    private void showSafetyDialog() {
        messageDialog = DialogUtil.INSTANCE.openDialog(context,
                R.string.dialog_safety_power_on_kettle_title,
                R.string.dialog_safety_power_on_kettle_content,
                R.string.dialog_yes,
                R.string.dialog_no,
                v -> {
            Kettle deviceClone = Kettle.deepClone(device);
            if (deviceClone != null && deviceClone.getState() != null && deviceClone.deviceIsReachable()) {
                if (getStatus(deviceClone).equals(StatusKettleEnum.On) || getStatus(deviceClone).equals(StatusKettleEnum.Standby)) {
                    deviceClone.getState().setAction(ActionKettleEnum.Start);
                }

                sendDevicePatch(device, deviceClone);
            }
        }, false);

        messageDialog.show();
    }

    /**
     * Reads this device's safety setting from the app settings and unboxes it; no entry for the
     * identifier means the warning is shown.
     */
    private boolean isTurnOnWarning() {
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
            return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
        } else {
            return true;
        }
    }
}
