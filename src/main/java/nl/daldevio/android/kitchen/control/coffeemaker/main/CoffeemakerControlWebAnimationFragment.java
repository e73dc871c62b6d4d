/*
 * Shows and controls one coffeemaker: a WebView animation fed with the device as JSON, a
 * three-button bar for keep warm, strength and start/stop, a timer button, and a keep-warm
 * duration stepper. Local broadcasts reload the device from the app's data source and call
 * updateView, which posts all view refreshes to the main thread. User actions deep-clone the
 * current device, change the clone and hand the unchanged device and the clone to sendDevicePatch,
 * which builds a patch and passes it to the hosting activity. The host must therefore implement
 * DeviceStateUpdate. One lastClick timestamp throttles the timer, stepper and bar clicks together.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.control.base.DeviceStateUpdate;
import nl.daldevio.android.kitchen.control.base.DeviceView;
import nl.daldevio.android.kitchen.control.coffeemaker.strength.CoffeeStrengthHelper;
import nl.daldevio.android.kitchen.control.coffeemaker.strength.CoffeeStrengthHelpers;
import nl.daldevio.android.kitchen.control.timer.TimerDialogFragment;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionCoffeemakerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.CoffeeStrengthEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusCoffeemakerEnum;
import nl.daldevio.android.link.library.kitchen.device.types.Coffeemaker;

import org.joda.time.DateTime;

/**
 * Implements DeviceView so the owner can set the identifier and device before the view exists;
 * getIdentifier prefers the device's own identifier over the one set.
 */
public class CoffeemakerControlWebAnimationFragment extends OverlayFragment implements DeviceView<Coffeemaker> {

    private static final String TAG = "CoffeemakerControlWebAnimationFragment";

    /**
     * Keep-warm duration bounds and step; the values go through displayKeepWarmTime as minutes, so
     * the stepper runs from 1m to 18m in steps of 1.
     */
    private static final int MINIMUM_TARGET_TIME = 1;
    private static final int INTERVAL_TARGET_TIME = 1;
    private static final int MAXIMUM_TARGET_TIME = 18;
    /**
     * Minimum gap in milliseconds between two accepted clicks, measured against the shared
     * lastClick across every listener.
     */
    private static final int DURATION_MILLIS_TIME = 400;

    /**
     * Taken from the inflated view in onCreateView; toasts, file paths, broadcast registration and
     * the safety dialog all use it, so onCreateView must run before them.
     */
    private Context context;
    /**
     * Entries with ids 0, 1 and 2; these ids are the ones looked up by getButtonForId and matched
     * in buttonBarListener.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    /**
     * Used by getIdentifier only while device is null or has no identifier.
     */
    private String deviceIdentifier;
    /**
     * Last known device state, replaced on each broadcast and in onResume; listeners edit deep
     * clones and leave this object as the diff base.
     */
    private Coffeemaker device;
    /** The device as it was when the timer dialog took its copy, or last reported: its change is diffed against it. */
    private Coffeemaker dialogDevice;
    /**
     * Set from the host in onAttach; sendDevicePatch does nothing while it is null.
     */
    private DeviceStateUpdate<Coffeemaker> stateUpdate;

    private View noConnectionView;
    private WebView webView;
    private ButtonBar bar;
    private View timerButton;
    private TextView timerValue;
    private View keepWarmSection;
    private View keepWarmLayout;
    private ProgressBar progressForward;
    private ProgressBar progressBackward;
    private TextView keepWarmHeader;
    private TextView keepWarmTime;
    private View minusButton;
    private View plusButton;


    /**
     * Updated on every click, accepted or not, so rapid taps keep pushing the accepted moment
     * further out.
     */
    private long lastClick;

    /**
     * Older platform overload; both overloads cast the host the same way. The cast checks only the
     * raw interface type, and a failure is rethrown with a message naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            stateUpdate = (DeviceStateUpdate<Coffeemaker>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement DeviceStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            stateUpdate = (DeviceStateUpdate<Coffeemaker>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement DeviceStateUpdate");
        }
    }

    /**
     * Acts only while attached to an activity. State actions refresh the page only when its
     * identifier equals the app's selected device, so pages for other devices ignore them.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && getActivity() != null) {
                switch (intent.getAction()) {
                    case "com.homewizrd.kitchen.CONNECTED":
                        onConnected();
                        break;
                    case "com.homewizrd.kitchen.CONNECT_FAILED":
                        onConnectFailed((Throwable) intent.getSerializableExtra("error"),
                                (WebSocketResponse) intent.getSerializableExtra("response"));
                        break;
                    // Both state actions reload the device from the data source and redraw; they
                    // differ only in log level.
                    case "com.daldevio.kitchen.STATE_RECEIVED":
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Coffeemaker) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                        }
                        break;
                    case "com.daldevio.kitchen.PATCH_STATE_CHANGED":
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Coffeemaker) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.v(TAG, "** ACTION_PATCH_STATE_CHANGED: " + device);
                        }
                        break;
                }
            }
        }
    };

    private void onConnected() {
        Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
    }

    private void onConnectFailed(Throwable e, WebSocketResponse response) {
        Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
    }

    /**
     * The timer dialog calls this with its edited copy. The patch is diffed from dialogDevice,
     * then dialogDevice becomes a clone of the new state, so a second edit diffs only against the
     * first: timer 0 to 30, then 30 to 45, sends two patches, the second carrying only 30 to 45.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(KitchenDevice newDevice) {
            sendDevicePatch(dialogDevice, newDevice);
            dialogDevice = Coffeemaker.deepClone((Coffeemaker) newDevice);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coffeemaker_control_web_animation, container, false);
        context = view.getContext();

        // Without clearing, recreating the view would append a second set of three entries to the
        // kept list.
        buttonEntries.clear();
        // The first argument is the entry id. Title and icon here are starting values that the
        // update methods replace once a reachable device arrives.
        ButtonEntry buttonEntryKeepWarm = new ButtonEntry(0, null, R.drawable.ic_keep_warm_off, R.string.state_off, null, R.string.status_keep_warm, null, false);
        ButtonEntry buttonEntryCoffeeStrength = new ButtonEntry(1, null, R.drawable.ic_bean_regular, R.string.regular, null, R.string.strength, null, false);
        ButtonEntry buttonEntryStartStop = new ButtonEntry(2, null, R.drawable.ic_start, R.string.start, null, R.string.brewing, null, false);
        buttonEntries.add(buttonEntryKeepWarm);
        buttonEntries.add(buttonEntryCoffeeStrength);
        buttonEntries.add(buttonEntryStartStop);

        bar = view.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        bar.setButtonListener(buttonBarListener);

        noConnectionView = view.findViewById(R.id.noConnectionLayout);

        timerButton = view.findViewById(R.id.timerButtonLayout);
        timerValue = view.findViewById(R.id.timerText);
        keepWarmLayout = view.findViewById(R.id.keepWarmLayout);
        keepWarmSection = view.findViewById(R.id.keepWarmSection);
        progressForward = view.findViewById(R.id.progressForward);
        progressBackward = view.findViewById(R.id.progressBackward);
        keepWarmHeader = view.findViewById(R.id.keepWarmHeader);
        keepWarmTime = view.findViewById(R.id.keepWarmTime);
        minusButton = view.findViewById(R.id.minusButton);
        plusButton = view.findViewById(R.id.plusButton);

        timerButton.setOnClickListener(timerButtonListener);
        minusButton.setOnClickListener(minusButtonListener);
        plusButton.setOnClickListener(plusButtonListener);

        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The downloaded page is a file of the app; file access is off by default from API 30.
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // A downloaded animation under the app's "animation" files directory wins over the bundled
        // asset; the "#/coffeemaker" fragment picks the page's route.
        String animationPath;
        if (App.hasAnimationFile()) {
            animationPath = "file:///" + context.getFileStreamPath("animation") + "/index.html#/coffeemaker";
        } else {
            animationPath = "file:android_asset/www/index.html#/coffeemaker";
        }

        webView.loadUrl(animationPath);
        // When the page finishes loading, the WebView is shown and the current device is pushed,
        // which may still be null on first load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                webViewEvaluateJavascript(device);
            }
        });

        return view;
    }

    /**
     * When a pager page becomes visible, onResume runs again to re-read the device and re-register
     * the receiver.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the selected device is reloaded; other pages keep their last state.
        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
            device = (Coffeemaker) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            updateView(device);
            Log.d(TAG, "onResume: " + device);
        }

        // Register the receiver with the actions to filter on
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.homewizrd.kitchen.CONNECTED");
        intentFilter.addAction("com.homewizrd.kitchen.CONNECT_FAILED");
        intentFilter.addAction("com.daldevio.kitchen.STATE_RECEIVED");
        intentFilter.addAction("com.daldevio.kitchen.PATCH_STATE_CHANGED");
        // setUserVisibleHint also runs onResume, on a page that may already listen: it is
        // registered once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the receiver when the fragment is paused
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
    }

    /**
     * Dims to 0.35 alpha and disables the button when there is no reachable device with state.
     * Otherwise it shows the timer as HH:mm only when it is non-zero and enabled, for example 450
     * as "07:30". A null timer leaves the text as it was.
     */
    private void updateTimerButton(Coffeemaker device) {

        if (device == null || device.getState() == null || !device.deviceIsReachable()) {
            timerButton.setAlpha(0.35f);
            timerButton.setClickable(false);
            timerValue.setText(R.string.timer);
            return;
        }

        if (device.getState() != null) {
            timerButton.setAlpha(1.0f);
            timerButton.setClickable(true);

            if (device.getState().getTimer() != null) {
                if (device.getState().getTimer() != 0 && device.getState().deviceIsTimerEnabled()) {
                    timerValue.setText(displayTimer(device.getState().getTimer()));
                } else {
                    timerValue.setText(R.string.timer);
                }
            }
        }
    }

    /**
     * Without a reachable device the no-connection overlay shows and the animation is dimmed, not
     * hidden; with one, the state is also pushed to the page.
     */
    private void updateDeviceImage(Coffeemaker device) {

        if (device == null || device.getState() == null || !device.deviceIsReachable()) {
            noConnectionView.setVisibility(View.VISIBLE);
            webView.setAlpha(0.35f);
            return;
        }

        if (device.getState() != null) {
            noConnectionView.setVisibility(View.GONE);
            webView.setAlpha(1.0f);
            webViewEvaluateJavascript(device);
        }
    }

    /**
     * The stepper is usable only when keep warm is enabled, and a missing set time counts as 1.
     * Status then chooses the section: On shows the set time with the forward bar, Brewing and
     * FinishedBrewing hide it, and the keeping-warm states show remaining time with the backward
     * bar. Unknown matches no case and leaves header and section as they were.
     */
    private void updateKeepWarmTime(Coffeemaker device) {

        if (device == null || device.getState() == null || !device.deviceIsReachable()) {
            keepWarmLayout.setVisibility(View.INVISIBLE);
            keepWarmSection.setVisibility(View.VISIBLE);
            return;
        }

        if (device.getState() != null) {
            keepWarmLayout.setVisibility(View.VISIBLE);

            if (isKeepWarmEnabled(device)) {
                keepWarmLayout.setAlpha(1.0f);
                minusButton.setClickable(true);
                plusButton.setClickable(true);

            } else {
                keepWarmLayout.setAlpha(0.35f);
                minusButton.setClickable(false);
                plusButton.setClickable(false);
            }

            int setTime = MINIMUM_TARGET_TIME;
            int remainingTime = 0;
            if (device.getState().getKeepWarmSetTime() != null) {
                setTime = device.getState().getKeepWarmSetTime();
            }

            // At the bounds a button is disabled whatever the keep-warm flag says: set time 18
            // disables plus, 1 disables minus.
            if (setTime <= MINIMUM_TARGET_TIME) {
                enableOrDisableView(minusButton, false);
            } else {
                enableOrDisableView(minusButton, isKeepWarmEnabled(device));
            }

            if (setTime >= MAXIMUM_TARGET_TIME) {
                enableOrDisableView(plusButton, false);
            } else {
                enableOrDisableView(plusButton, isKeepWarmEnabled(device));
            }

            switch (getStatus(device)) {
                case On:

                    keepWarmHeader.setText(R.string.keep_warm_for);
                    keepWarmSection.setVisibility(View.VISIBLE);
                    setViewVisible(plusButton, minusButton);

                    if (device.getState().getKeepWarmSetTime() != null) {
                        keepWarmTime.setText(displayKeepWarmTime(device.getState().getKeepWarmSetTime()));
                    }

                    // The forward bar's maximum is not set here, so it comes from the layout.
                    setProgressForward(setTime);

                    break;
                case Brewing:
                case FinishedBrewing:

                    keepWarmHeader.setText(R.string.brewing);
                    keepWarmSection.setVisibility(View.GONE);
                    // Restores full alpha even when keep warm is off, undoing the dimming above
                    // while brewing.
                    keepWarmLayout.setAlpha(1.0f);

                    break;
                case KeepingWarm:
                case FinishedKeepingWarm:

                    keepWarmHeader.setText(R.string.keeping_warm);
                    keepWarmSection.setVisibility(View.VISIBLE);
                    setViewGone(plusButton, minusButton);

                    if (device.getState().getKeepWarmRemainingTime() != null) {
                        remainingTime = device.getState().getKeepWarmRemainingTime();
                    }
                    if (device.getState().getKeepWarmRemainingTime() != null) {
                        keepWarmTime.setText(displayKeepWarmTime(device.getState().getKeepWarmRemainingTime()));
                    }

                    // Progress is elapsed keep-warm time out of the set time: set 10 with 4
                    // remaining gives 6 of 10.
                    setProgressBackward(setTime - remainingTime, setTime);

                    break;
            }
        }
    }

    /**
     * The toggle can change during On and brewing but not while keeping warm; Unknown leaves the
     * enabled flag unchanged. Title and icon follow the keep-warm flag in every status.
     */
    private void updateKeepWarmButton(Coffeemaker device) {
        ButtonEntry buttonEntry = bar.getButtonForId(0);
        if (buttonEntry != null) {

            if (device == null || device.getState() == null || !device.deviceIsReachable()) {
                buttonEntry.setEnabled(false);
            } else {
                if (device.getState() != null) {

                    switch (getStatus(device)) {
                        case On:
                        case Brewing:
                        case FinishedBrewing:
                            buttonEntry.setEnabled(true);
                            break;
                        case KeepingWarm:
                        case FinishedKeepingWarm:
                            buttonEntry.setEnabled(false);
                            break;
                    }

                    if (isKeepWarmEnabled(device)) {
                        buttonEntry.setTitleResource(R.string.state_on);
                        buttonEntry.setDrawableResource(R.drawable.ic_keep_warm_on);
                    } else {
                        buttonEntry.setTitleResource(R.string.state_off);
                        buttonEntry.setDrawableResource(R.drawable.ic_keep_warm_off);
                    }
                }
            }
        }
        // Redraws slot 0 even when no entry was found or nothing changed.
        bar.notifyItemChanged(0);
    }

    /**
     * Strength can change only in On; title and icon come from the helper for the current
     * strength.
     */
    private void updateStrengthButton(Coffeemaker device) {
        ButtonEntry buttonEntry = bar.getButtonForId(1);
        if (buttonEntry != null) {

            if (device == null || device.getState() == null || !device.deviceIsReachable()) {
                buttonEntry.setEnabled(false);
            } else {
                if (device.getState() != null) {
                    switch (getStatus(device)) {
                        case On:
                            buttonEntry.setEnabled(true);
                            break;
                        case Brewing:
                        case FinishedBrewing:
                        case KeepingWarm:
                        case FinishedKeepingWarm:
                            buttonEntry.setEnabled(false);
                            break;
                    }

                    CoffeeStrengthHelper helper = CoffeeStrengthHelpers.get(device.getState().getCoffeeStrength());
                    buttonEntry.setTitleResource(helper.getCoffeeStrengthTitleResource());
                    buttonEntry.setDrawableResource(helper.getCoffeeStrengthIconResource());
                }
            }
        }
        bar.notifyItemChanged(1);
    }

    /**
     * Enabled whenever the device is reachable with state; the label is Start in On and Stop in
     * every other known status.
     */
    private void updateStartStopButton(Coffeemaker device) {
        ButtonEntry buttonEntry = bar.getButtonForId(2);
        if (buttonEntry != null) {

            if (device == null || device.getState() == null || !device.deviceIsReachable()) {
                buttonEntry.setEnabled(false);
            } else {
                if (device.getState() != null) {
                    buttonEntry.setEnabled(true);

                    switch (getStatus(device)) {
                        case On:
                            buttonEntry.setTitleResource(R.string.start);
                            buttonEntry.setDrawableResource(R.drawable.ic_start);
                            break;
                        case Brewing:
                        case FinishedBrewing:
                        case KeepingWarm:
                        case FinishedKeepingWarm:
                            buttonEntry.setTitleResource(R.string.stop);
                            buttonEntry.setDrawableResource(R.drawable.ic_stop);
                            break;
                    }
                }
            }
        }
        bar.notifyItemChanged(2);
    }

    /**
     * The runnable captures the parameter, so a later change to the device field does not alter
     * this run. Posting to the main looper puts all view work on the UI thread whichever thread
     * calls this.
     */
    private void updateView(Coffeemaker device) {

        // The six updates run in this order; only updateDeviceImage pushes state to the page.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimerButton(device);
                updateDeviceImage(device);
                updateKeepWarmTime(device);
                updateKeepWarmButton(device);
                updateStrengthButton(device);
                updateStartStopButton(device);
            }
        };
        new Handler(Looper.getMainLooper()).post(updateRunnable);
    }

    /**
     * Serializes twice: the first pass gives JSON text, the second wraps it as a JSON string, so
     * {"a":1} becomes "{\"a\":1}" and setDeviceState receives a string, not an object. A
     * serialization failure is only logged, and the page keeps its last state.
     */
    private void webViewEvaluateJavascript(Coffeemaker device) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(device);
            // Pass the JSON as a properly escaped JavaScript string literal
            String jsonLiteral = objectMapper.writeValueAsString(json);
            webView.evaluateJavascript("javascript: window.setDeviceState(" + jsonLiteral + ")", null);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Json ERROR: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Skips when detached or without a host. The host gets the old device and a patch that
     * LibObjectMapper.createPatch builds from the old device to the new one; callers pass the
     * untouched device as old and an edited clone as new.
     */
    private void sendDevicePatch(KitchenDevice old, KitchenDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Coffeemaker) old, LibObjectMapper.createPatch(old, newDevice));
        }
    }

    private View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog gets its own clone, and dialogDevice a second clone, so dialog edits
            // touch neither device nor the diff base.
            Coffeemaker coffeemaker = Coffeemaker.deepClone(device);

            if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME && getActivity() != null) {
                if (coffeemaker != null && coffeemaker.getState() != null && coffeemaker.deviceIsReachable()) {
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    dialogDevice = Coffeemaker.deepClone(device);
                    TimerDialogFragment.newInstance(coffeemaker, deviceChangedCallBack).show(fragmentManager, "TimerDialogFragment");
                }
            }

            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Reads the shown keep-warm text and drops its last character, the "m" added by
     * displayKeepWarmTime: "12m" gives "12". Text of one character or less gives "1".
     */
    private String timerSubString() {
        String keepWarmTimeString = keepWarmTime.getText().toString();
        if (keepWarmTimeString.length() > 1) {
            return keepWarmTimeString.substring(0, keepWarmTimeString.length() - 1);
        } else {
            keepWarmTimeString = String.valueOf(MINIMUM_TARGET_TIME);
        }
        return keepWarmTimeString;
    }

    /**
     * Adds the minutes to midnight and reads the minute of the day, so values within one day come
     * back unchanged: 12 gives "12m".
     */
    private String displayKeepWarmTime(int time) {
        DateTime dt = new DateTime().withTime(0, 0, 0, 0).plusMinutes(time);
        return dt.getMinuteOfDay() + "m";
    }

    /**
     * Formats minutes after midnight as HH:mm: 90 gives "01:30". Exactly 1440 wraps to midnight
     * and is shown as "24:00".
     */
    private String displayTimer(int time) {
        DateTime dt = new DateTime().withTime(0, 0, 0, 0).plusMinutes(time);
        if (dt.getHourOfDay() == 0 && dt.getMinuteOfDay() == 0) {
            return "24:00";
        }
        return dt.toString("HH:mm");
    }

    /**
     * Same 0.35 dimming as the other disabled views, and the view also stops taking clicks.
     */
    private void enableOrDisableView(View view, boolean condition) {
        if (condition) {
            view.setAlpha(1.0f);
            view.setClickable(true);
        } else {
            view.setAlpha(0.35f);
            view.setClickable(false);
        }
    }

    /**
     * Never returns null: a missing device, state or status gives Unknown, so status switches
     * cannot meet null.
     */
    private StatusCoffeemakerEnum getStatus(Coffeemaker device) {
        if (device != null && device.getState() != null && device.getState().getStatus() != null) {
            return device.getState().getStatus();
        }

        return StatusCoffeemakerEnum.Unknown;
    }

    /**
     * False when there is no device or state.
     */
    private boolean isKeepWarmEnabled(Coffeemaker device) {
        if (device != null && device.getState() != null && device.getState().deviceIsKeepWarmEnabled()) {
            return device.getState().deviceIsKeepWarmEnabled();
        }
        return false;
    }

    /**
     * The two bars share a place; showing one hides the other.
     */
    private void setProgressForward(int setTime) {
        progressBackward.setVisibility(View.INVISIBLE);
        progressForward.setVisibility(View.VISIBLE);
        progressForward.setProgress(setTime);
    }

    /**
     * The bar's maximum is reset on each call, because the set time can change between calls.
     */
    private void setProgressBackward(int remainingProgress, int setTime) {
        progressForward.setVisibility(View.INVISIBLE);
        progressBackward.setVisibility(View.VISIBLE);
        progressBackward.setMax(setTime);
        progressBackward.setProgress(remainingProgress);
    }

    /**
     * The text is updated at once from the shown value, while the patch starts from the device's
     * stored set time; the next state broadcast redraws the text from the device. Example: shown
     * "5m" and stored 5 give text "4m" and a patch setting 4.
     */
    private View.OnClickListener minusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME) {
                int currentSetTime = Integer.parseInt(timerSubString());
                int newSetTime = currentSetTime - INTERVAL_TARGET_TIME;

                // The lower bound is kept by making the button unclickable once the new value
                // reaches 1, not by clamping here.
                if (newSetTime <= MINIMUM_TARGET_TIME) {
                    enableOrDisableView(minusButton, false);
                } else {
                    enableOrDisableView(minusButton, isKeepWarmEnabled(device));
                }

                keepWarmTime.setText(displayKeepWarmTime(newSetTime));
                setProgressForward(newSetTime);

                Coffeemaker coffeemaker = Coffeemaker.deepClone(device);
                if (coffeemaker != null && coffeemaker.getState() != null && coffeemaker.deviceIsReachable()) {
                    if (coffeemaker.getState().getKeepWarmSetTime() != null) {
                        int keepWarmSetTime = coffeemaker.getState().getKeepWarmSetTime();
                        newSetTime = keepWarmSetTime - INTERVAL_TARGET_TIME;
                        coffeemaker.getState().setKeepWarmSetTime(newSetTime);
                        sendDevicePatch(device, coffeemaker);
                    }
                }
            }

            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Mirror of the minus listener: shown "5m" and stored 5 give "6m" and a patch setting 6, and
     * the button becomes unclickable once the new value reaches 18.
     */
    private View.OnClickListener plusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME) {
                int currentSetTime = Integer.parseInt(timerSubString());
                int newSetTime = currentSetTime + INTERVAL_TARGET_TIME;

                if (newSetTime >= MAXIMUM_TARGET_TIME) {
                    enableOrDisableView(plusButton, false);
                } else {
                    enableOrDisableView(plusButton, isKeepWarmEnabled(device));
                }

                keepWarmTime.setText(displayKeepWarmTime(newSetTime));
                setProgressForward(newSetTime);

                Coffeemaker coffeemaker = Coffeemaker.deepClone(device);
                if (coffeemaker != null && coffeemaker.getState() != null && coffeemaker.deviceIsReachable()) {
                    if (coffeemaker.getState().getKeepWarmSetTime() != null) {
                        int keepWarmSetTime = coffeemaker.getState().getKeepWarmSetTime();
                        newSetTime = keepWarmSetTime + INTERVAL_TARGET_TIME;
                        coffeemaker.getState().setKeepWarmSetTime(newSetTime);
                        sendDevicePatch(device, coffeemaker);
                    }
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Each accepted click edits a clone of device. Id 0 flips keep warm, id 1 swaps Regular and
     * Strong and leaves other strengths as they are, and id 2 sets Start in On or Stop in the
     * other known statuses; the clone is then sent as a patch.
     */
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry buttonEntry) {
            if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME && getActivity() != null) {
                if (buttonEntry.getId() != null) {
                    Coffeemaker coffeemaker = Coffeemaker.deepClone(device);
                    if (coffeemaker != null && coffeemaker.getState() != null && coffeemaker.deviceIsReachable()) {
                        int buttonId = buttonEntry.getId();
                        switch (buttonId) {
                            case 0:
                                coffeemaker.getState().setKeepWarmEnabled(!isKeepWarmEnabled(coffeemaker));
                                break;
                            case 1:
                                switch (coffeemaker.getState().getCoffeeStrength()) {
                                    case Regular:
                                        coffeemaker.getState().setCoffeeStrength(CoffeeStrengthEnum.Strong);
                                        break;
                                    case Strong:
                                        coffeemaker.getState().setCoffeeStrength(CoffeeStrengthEnum.Regular);
                                        break;
                                }
                                break;
                            case 2:

                                Log.w(TAG, "Start Stop Button pressed, Status: " + getStatus(coffeemaker));
                                switch (getStatus(coffeemaker)) {
                                    case On:
                                        // With the warning active, Start is not set here; the
                                        // dialog's yes handler sets it and sends its own patch.
                                        if (isTurnOnWarning()) {
                                            showSafetyDialog();
                                        } else {
                                            coffeemaker.getState().setAction(ActionCoffeemakerEnum.Start);
                                        }
                                        break;
                                    case Brewing:
                                    case FinishedBrewing:
                                    case KeepingWarm:
                                    case FinishedKeepingWarm:
                                        coffeemaker.getState().setAction(ActionCoffeemakerEnum.Stop);
                                        break;
                                }
                                break;
                        }
                        sendDevicePatch(device, coffeemaker);
                    }

                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    @Override
    public String getIdentifier() {
        // Prefers the identifier carried by the device and falls back to the one set by the owner.
        return device != null && device.identifier != null ? device.identifier : deviceIdentifier;
    }

    @Override
    public void setDevice(Coffeemaker device) {
        this.device = device;
    }

    @Override
    public Coffeemaker getDevice() {
        return device;
    }

    /**
     * Null-tolerant so either view may be absent from the layout.
     */
    private void setViewVisible(View v1, View v2) {
        if (v1 != null) {
            v1.setVisibility(View.VISIBLE);
        }
        if (v2 != null) {
            v2.setVisibility(View.VISIBLE);
        }
    }

    private void setViewGone(View v1, View v2) {
        if (v1 != null) {
            v1.setVisibility(View.GONE);
        }
        if (v2 != null) {
            v2.setVisibility(View.GONE);
        }
    }

    private void showSafetyDialog() {
        // The yes handler clones device again when clicked and checks that the status is still On
        // before setting Start, so a state change while the dialog is open is honoured.
        messageDialog = DialogUtil.INSTANCE.openDialog(context, R.string.dialog_safety_power_on_coffeemaker_title, R.string.dialog_safety_power_on_coffeemaker_content, R.string.dialog_yes, R.string.dialog_no,
                v -> {
                    Coffeemaker coffeemaker = Coffeemaker.deepClone(device);
                    if (coffeemaker != null && coffeemaker.getState() != null && coffeemaker.deviceIsReachable()) {
                        if (getStatus(coffeemaker).equals(StatusCoffeemakerEnum.On)) {
                            coffeemaker.getState().setAction(ActionCoffeemakerEnum.Start);
                        }
                        sendDevicePatch(device, coffeemaker);
                    }
                }, false);
        messageDialog.show();
    }

    /**
     * A stored Boolean for this identifier decides; with no entry the warning is shown.
     */
    private boolean isTurnOnWarning() {
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
            return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
        }
        return true;
    }
}
