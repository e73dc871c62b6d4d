/*
 * Shows and controls one coffee maker whose state is kept in the app's device data source. The
 * state reaches this fragment through local broadcasts, onResume and setDevice. Each state change
 * reloads the device and posts updateView to the main thread, which redraws the timer button, the
 * brewing and hot plate animations, the keep-warm panel and the three bar buttons from one device
 * snapshot. Each click handler edits a deepClone of the device and sends the difference as a patch
 * through the host's DeviceStateUpdate. Apart from the keep-warm text that plus and minus set at
 * once, the screen follows the state that is broadcast back. All click handlers share one debounce
 * timestamp.
 */
package nl.daldevio.android.kitchen.control.coffeemaker.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

public class CoffeemakerControlFragment extends OverlayFragment implements DeviceView<Coffeemaker> {

    private static final String TAG = "CoffeemakerControlFragment";

    /**
     * Keep warm is adjusted in steps of one minute within 1 to 18 minutes.
     */
    private static final int INTERVAL_TARGET_TIME = 1; // minutes
    private static final int MINIMUM_TARGET_TIME = 1; // minutes
    private static final int MAXIMUM_TARGET_TIME = 18; // minutes

    /**
     * Debounce window in milliseconds, shared by every click handler through lastClick: a click
     * within 400 ms of the previous click is ignored.
     */
    private static final int DURATION_MILLIS_TIME = 400;
    /**
     * Interface between control Fragments and parent Activity
     */
    private DeviceStateUpdate<Coffeemaker> stateUpdate;
    /**
     * Animation states
     */
    private boolean isBrewing;
    /**
     * Each flag records whether its animation was started, so updateDeviceImage, which runs on
     * every state update, starts or stops an animation only on a change instead of restarting it.
     * pauseAnimateBrewing also leaves isBrewing true, so a full, paused pot counts as brewing.
     */
    private boolean isHotPlate;

    /**
     * Last device loaded from the data source or given through setDevice. Click handlers clone it
     * and diff the clone against it to build patches, and getIdentifier prefers its identifier.
     */
    private Coffeemaker device;
    /** The device as it was when the timer dialog took its copy, or last reported: its change is diffed against it. */
    private Coffeemaker dialogDevice;
    /**
     * Identifier given through setIdentifier. getIdentifier uses it only while device is null or
     * has no identifier, so the first lookup in onResume can still find the device.
     */
    private String deviceIdentifier;

    /**
     * Controls views
     */
    private ButtonBar bar;
    /**
     * The list is reused across view creations. onCreateView clears it before adding the three
     * entries, whose ids 0, 1 and 2 are the ones the update methods look up with getButtonForId.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    private View noConnectionView;
    private View timerButton;
    private TextView timerValue;
    private ImageView deviceImage;
    private ImageView deviceClipDrawable;
    private ImageView hotPlate;
    private View keepWarmLayout;
    private View keepWarmSection;
    private ProgressBar progressForward;
    private ProgressBar progressBackward;
    private TextView keepWarmHeader;
    private TextView keepWarmTime;
    private View minusButton;
    private View plusButton;

    /**
     * Image drawables
     */
    private ClipDrawable brewingDrawable;
    /**
     * Loaded once per created view from the hot plate's context, then started or cleared by the
     * hot plate helpers.
     */
    private Animation hotPlateAnimation;

    /**
     * Handlers and run times to simulate animation
     */
    private Handler handlerStartAnimateBrewing = new Handler();
    /**
     * A Handler built without a looper binds to the looper of the thread that constructs the
     * fragment. The start handler repeats the fill step and the stop handler the drain step, and
     * each helper removes the other runnable so only one direction runs.
     */
    private Handler handlerStopAnimateBrewing = new Handler();

    /**
     * Current ClipDrawable level on the platform's 0 to 10000 scale, where 0 shows nothing.
     * Brewing loops it between 1500 and 5000, pausing sets 6000, and stopping drains it in steps
     * of 100.
     */
    private int brewingLevel = 0;

    /**
     * Time of the last click on any control, set even when the click was ignored. A burst of taps
     * less than 400 ms apart is therefore handled at most once, at its first tap.
     */
    private long lastClick;

    /**
     * Casts the host to DeviceStateUpdate, which sendDevicePatch needs, and replaces a failed cast
     * with a clearer ClassCastException so a wrong host fails at attach time rather than on the
     * first click. Only the interface is checked, because the Coffeemaker type argument is erased
     * at run time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            this.stateUpdate = (DeviceStateUpdate<Coffeemaker>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement DeviceStateUpdate");
        }
    }

    /**
     * Context counterpart of the Activity overload, with the same cast and failure message, so the
     * host is checked whichever overload the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.stateUpdate = (DeviceStateUpdate<Coffeemaker>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement DeviceStateUpdate");
        }
    }

    /**
     * Broadcast receiver that takes care of (web socket) messages during this Fragment
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity() is checked first so a broadcast that arrives after detach touches no
            // views and shows no Toast without a context.
            if (intent.getAction() != null && getActivity() != null) {
                switch (intent.getAction()) {
                    case "com.homewizrd.kitchen.CONNECT_FAILED":
                        // Both extras are read with getSerializableExtra and cast, so a sender
                        // must put a Throwable under "error" and a WebSocketResponse under
                        // "response". A missing extra arrives as null, which onConnectFailed does
                        // not use.
                        onConnectFailed((Throwable) intent
                                        .getSerializableExtra("error"),
                                (WebSocketResponse) intent
                                        .getSerializableExtra("response"));
                        break;
                    case "com.homewizrd.kitchen.CONNECTED":
                        onConnected();
                        break;
                    case "com.daldevio.kitchen.STATE_RECEIVED":
                        // A state event is applied only when this fragment's device is the one
                        // selected in the app. The device is reloaded from the data source rather
                        // than taken from the intent.
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())){
                            device = (Coffeemaker) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                        }
                        break;
                    // Patch changes follow the same reload path as full states; the two cases
                    // differ only in their log level.
                    case "com.daldevio.kitchen.PATCH_STATE_CHANGED":
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())){
                            device = (Coffeemaker) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.v(TAG, "** ACTION_PATCH_STATE_CHANGED: " + device);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Shows a short toast while attached and does nothing once detached.
     */
    private void onConnected() {
        if (getActivity() != null){
            Toast.makeText(getActivity(), "Connected to the server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both parameters are unused: only a short toast is shown, and nothing happens once detached.
     */
    private void onConnectFailed(Throwable error, WebSocketResponse response) {
        if (getActivity() != null){
            Toast.makeText(getActivity(), "Failed to connect to the server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the layout, builds the bar's three entries with ids 0 for keep warm, 1 for strength
     * and 2 for start/stop, then binds the listeners. No device data is drawn here; that happens
     * on the first updateView from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_coffeemaker_control, container, false);

        // Clearing first keeps entries from piling up when the view is created again for the same
        // fragment instance.
        buttonEntries.clear();
        ButtonEntry buttonEntry1 = new ButtonEntry(
                0
                , null
                , R.drawable.ic_keep_warm_off
                , R.string.state_off
                , null
                , R.string.status_keep_warm
                , null
                , false);
        ButtonEntry buttonEntry2 = new ButtonEntry(
                1
                , null
                , R.drawable.ic_bean_regular
                , R.string.regular
                , null
                , R.string.strength
                , null
                , false);
        ButtonEntry buttonEntry3 = new ButtonEntry(
                2
                , null
                , R.drawable.ic_start
                , R.string.start
                , null
                , R.string.brewing
                , null
                , false);
        buttonEntries.add(buttonEntry1);
        buttonEntries.add(buttonEntry2);
        buttonEntries.add(buttonEntry3);

        // invalidate and requestLayout make the bar redraw and remeasure with its new entries.
        bar = view.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();

        bar.setButtonListener(buttonBarListener);

        noConnectionView = view.findViewById(R.id.noConnectionLayout);

        timerButton = view.findViewById(R.id.timerButtonLayout);
        timerValue = view.findViewById(R.id.timerText);

        deviceImage = view.findViewById(R.id.deviceImage);
        deviceClipDrawable = view.findViewById(R.id.deviceClipDrawable);
        hotPlate = view.findViewById(R.id.hotPlate);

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

        // The image in the clip view must hold a ClipDrawable, otherwise this cast throws.
        brewingDrawable = (ClipDrawable) deviceClipDrawable.getDrawable();
        // Starts the clip at level 0, so none of the brewing image shows until brewing fills it.
        brewingDrawable.setLevel(0); // init

        hotPlateAnimation = AnimationUtils.loadAnimation(hotPlate.getContext(), R.anim.alpha_animation);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // refresh the view when the fragment becomes visible
        if (isVisibleToUser) {
            onResume();
        }
    }

    /**
     * Reloads and draws the device only when it is the selected one, then registers for the four
     * connection and state actions. The receiver stays registered until onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null){

            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())){
                device = (Coffeemaker) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                updateView(device);
                Log.d(TAG, "onResume: " + device);
            }

            // The filter lists exactly the actions onReceive handles. The unregister below does
            // nothing on the first resume, because LocalBroadcastManager ignores a receiver it
            // does not hold.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.homewizrd.kitchen.CONNECTED");
            intentFilter.addAction("com.homewizrd.kitchen.CONNECT_FAILED");
            intentFilter.addAction("com.daldevio.kitchen.STATE_RECEIVED");
            intentFilter.addAction("com.daldevio.kitchen.PATCH_STATE_CHANGED");

            // setUserVisibleHint also runs onResume, on a page that may already listen: it is
            // registered once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            // stop listening to broadcasts if this fragment is invisible
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    /**
     * Enables the timer button only for a reachable device with a state. A timer of 0 or a
     * disabled timer shows the plain label; otherwise the minutes are shown as clock time, so 390
     * becomes "06:30". A null timer leaves the text as it was.
     */
    private void updateTimerButton(Coffeemaker device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                timerButton.setAlpha(1.0f);
                timerButton.setClickable(true);
                if (device.getState().getTimer() != null) {
                    if (device.getState().getTimer() == 0 || !device.getState().deviceIsTimerEnabled()) {
                        timerValue.setText(R.string.timer);
                    } else {
                        timerValue.setText(displayTimer(device.getState().getTimer()));
                    }
                }
            }
        } else {
            timerButton.setAlpha(0.35f);
            timerButton.setClickable(false);
            timerValue.setText(R.string.timer);
        }
    }

    // set brewing or hotPlate animations
    private void updateDeviceImage(Coffeemaker device) {
        // The status drives the animations: On stops both, Brewing starts the fill loop, and
        // KeepingWarm shows a full pot and the pulsing hot plate. The finished states and Unknown
        // match no work, so whatever was running keeps its last look. An unreachable device
        // empties the pot at once and hides the plate.
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                noConnectionView.setVisibility(View.GONE);
                deviceClipDrawable.setVisibility(View.VISIBLE);
                deviceImage.setAlpha(1.0f);
                switch (getStatus(device)) {
                    case On:
                        if (isBrewing) {
                            stopAnimateBrewing();
                        }
                        if (isHotPlate) {
                            stopAnimateHotPlate();
                        }
                        break;
                    case Brewing:
                        if (!isBrewing) {
                            startAnimateBrewing();
                        }
                        break;
                    case FinishedBrewing:
                        break;
                    case KeepingWarm:
                        pauseAnimateBrewing();
                        if (!isHotPlate) {
                            startAnimateHotPlate();
                        }
                        break;
                    case FinishedKeepingWarm:
                        break;
                }
            }
        } else {
            noConnectionView.setVisibility(View.VISIBLE);
            deviceClipDrawable.setVisibility(View.INVISIBLE);
            deviceImage.setAlpha(0.35f);
            stopAllAnimateBrewing();
            stopAnimateHotPlate();
        }
    }

    // set the header and Keep warm for time progress bar
    private void updateKeepWarmTime(Coffeemaker device) {
        // Dims the panel and disables plus and minus while keep warm is off. Minus is disabled at
        // the 1-minute floor and plus at the 18-minute ceiling. With a set time of 18, for
        // example, minus follows the keep warm flag and plus is dimmed.
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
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
                // A missing set time counts as the 1-minute minimum, which disables minus.
                int keepWarmSetTime = device.getState().getKeepWarmSetTime() != null ? device.getState().getKeepWarmSetTime() : MINIMUM_TARGET_TIME;
                if (keepWarmSetTime <= MINIMUM_TARGET_TIME) {
                    enableOrDisableView(minusButton, false);
                } else {
                    enableOrDisableView(minusButton, isKeepWarmEnabled(device));
                }
                if (keepWarmSetTime >= MAXIMUM_TARGET_TIME) {
                    enableOrDisableView(plusButton, false);
                } else {
                    enableOrDisableView(plusButton, isKeepWarmEnabled(device));
                }
                // On shows the editable set time on the forward bar. While brewing, the time
                // section is hidden and the panel goes back to full opacity even with keep warm
                // off. While keeping warm, plus and minus disappear and the backward bar shows
                // elapsed time against the set time.
                switch (getStatus(device)) {
                    case On:
                        keepWarmHeader.setText(R.string.keep_warm_for);
                        keepWarmSection.setVisibility(View.VISIBLE);
                        setViewVisible(plusButton, minusButton);
                        keepWarmTime.setText(displayKeepWarmTime(keepWarmSetTime));
                        setProgressForward(keepWarmSetTime);
                        break;
                    case Brewing:
                    case FinishedBrewing:
                        keepWarmHeader.setText(R.string.brewing);
                        keepWarmSection.setVisibility(View.GONE);
                        keepWarmLayout.setAlpha(1.0f); // must be set to 1.0f
                        break;
                    case KeepingWarm:
                    case FinishedKeepingWarm:
                        keepWarmHeader.setText(R.string.keeping_warm);
                        keepWarmSection.setVisibility(View.VISIBLE);
                        setViewGone(plusButton, minusButton);
                        // With a set time of 10 and 4 minutes remaining, the panel shows "4m" and
                        // the backward bar stands at 6 of 10. A missing remaining time counts as
                        // 0, which gives a full bar.
                        int remainingTime = device.getState().getKeepWarmRemainingTime() != null ? device.getState().getKeepWarmRemainingTime() : 0;
                        keepWarmTime.setText(displayKeepWarmTime(remainingTime));
                        setProgressBackward(keepWarmSetTime - remainingTime, keepWarmSetTime);
                        break;
                }
            }
        } else {
            // The panel becomes invisible rather than gone, so it keeps its space in the layout.
            keepWarmLayout.setVisibility(View.INVISIBLE);
            keepWarmSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keep warm can be toggled before and during brewing but not while the device is keeping warm,
     * and its title and icon follow the current flag. Unknown status leaves the enabled flag as it
     * was. The bar is notified even when the entry was not found.
     */
    private void updateKeepWarmButton(Coffeemaker device) {
        ButtonEntry buttonEntryKeepWarm = bar.getButtonForId(0);
        if (buttonEntryKeepWarm != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    switch (getStatus(device)) {
                        case On:
                        case Brewing:
                        case FinishedBrewing:
                            buttonEntryKeepWarm.setEnabled(true);
                            break;
                        case KeepingWarm:
                        case FinishedKeepingWarm:
                            buttonEntryKeepWarm.setEnabled(false);
                            break;
                    }
                    if (isKeepWarmEnabled(device)) {
                        buttonEntryKeepWarm.setTitleResource(R.string.state_on);
                        buttonEntryKeepWarm.setDrawableResource(R.drawable.ic_keep_warm_on);
                    } else {
                        buttonEntryKeepWarm.setTitleResource(R.string.state_off);
                        buttonEntryKeepWarm.setDrawableResource(R.drawable.ic_keep_warm_off);
                    }
                }
            } else {
                buttonEntryKeepWarm.setEnabled(false);
            }
        }
        bar.notifyItemChanged(0);
    }

    /**
     * Strength can be changed only while the status is On. The title and icon come from the
     * CoffeeStrengthHelper for the current strength.
     */
    private void updateStrengthButton(Coffeemaker device) {
        ButtonEntry buttonEntryStrength = bar.getButtonForId(1);
        if (buttonEntryStrength != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    switch (getStatus(device)) {
                        case On:
                            buttonEntryStrength.setEnabled(true);
                            break;
                        case Brewing:
                        case KeepingWarm:
                        case FinishedBrewing:
                        case FinishedKeepingWarm:
                            buttonEntryStrength.setEnabled(false);
                            break;
                    }
                    CoffeeStrengthHelper coffeeStrengthHelper = CoffeeStrengthHelpers.get(device.getState().getCoffeeStrength());
                    buttonEntryStrength.setTitleResource(coffeeStrengthHelper.getCoffeeStrengthTitleResource());
                    buttonEntryStrength.setDrawableResource(coffeeStrengthHelper.getCoffeeStrengthIconResource());
                }
            } else {
                buttonEntryStrength.setEnabled(false);
            }
        }
        bar.notifyItemChanged(1);
    }

    /**
     * The third button is enabled for any reachable device. It reads Start while On and Stop in
     * every brewing or keeping-warm status, matching the action the bar listener sends. Unknown
     * status enables it but keeps its previous title.
     */
    private void updateStartStopButton(Coffeemaker device) {
        ButtonEntry buttonEntryStop = bar.getButtonForId(2);
        if (buttonEntryStop != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    buttonEntryStop.setEnabled(true);
                    switch (getStatus(device)) {
                        case On:
                            buttonEntryStop.setTitleResource(R.string.start);
                            buttonEntryStop.setDrawableResource(R.drawable.ic_start);
                            break;
                        case Brewing:
                        case KeepingWarm:
                        case FinishedBrewing:
                        case FinishedKeepingWarm:
                            buttonEntryStop.setTitleResource(R.string.stop);
                            buttonEntryStop.setDrawableResource(R.drawable.ic_stop);
                            break;
                    }
                }
            } else {
                buttonEntryStop.setEnabled(false);
            }
        }
        bar.notifyItemChanged(2);
    }

    /**
     * Posts the redraw to the main looper, so callers such as the broadcast receiver may run on
     * any thread. The views change after the caller returns, and all six updates see the same
     * device argument even if the field changes before the post runs.
     */
    private void updateView(final Coffeemaker device) {
        Runnable runnable = new Runnable() {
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
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Sends the difference between the current and the altered device as a patch
     *
     * @param device    Current device
     * @param newDevice Altered device
     */
    private void sendDevicePatch(KitchenDevice device, KitchenDevice newDevice) {
        // Nothing is sent while detached or before onAttach has set stateUpdate. The first
        // argument is cast to Coffeemaker. The patch is LibObjectMapper.createPatch's comparison
        // of the two devices.
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Coffeemaker) device, LibObjectMapper.createPatch(device, newDevice));
        }
    }

    /**
     * Adds the minutes to midnight and reads the minute of the day, so values below a day come
     * back unchanged: 12 gives "12m". timerSubString strips the "m" suffix again.
     */
    private String displayKeepWarmTime(int minutes) {
        return new DateTime().withTime(0, 0, 0, 0).plusMinutes(minutes).getMinuteOfDay() + "m";
    }

    // strips the trailing "m" from the keepWarmTime TextView text
    private String timerSubString() {
        // Reads the displayed value rather than the device, so repeated plus or minus taps build
        // on what the user last saw. "5m" gives "5", and text of one character or less falls back
        // to the 1-minute step. Otherwise the text must be digits followed by one suffix character
        // for the callers' parseInt.
        String keepWarmTimeString = keepWarmTime.getText().toString();
        if (keepWarmTimeString.length() > 1) {
            return keepWarmTimeString.substring(0, keepWarmTimeString.length() - 1);
        }
        return String.valueOf(INTERVAL_TARGET_TIME);
    }

    /**
     * Formats minutes after midnight as HH:mm, so 90 gives "01:30". A value that lands on
     * midnight, such as 1440, reads "24:00" instead of "00:00".
     */
    private String displayTimer(int minutes) {
        DateTime dT = new DateTime().withTime(0, 0, 0, 0).plusMinutes(minutes);
        if (dT.getHourOfDay() == 0 && dT.getMinuteOfDay() == 0) {
            return "24:00";
        } else {
            //noinspection WrongConstant
            return dT.toString("HH:mm");
        }
    }

    /**
     * A disabled view is dimmed to 0.35 alpha and made unclickable, the same look the other update
     * methods give unavailable controls.
     */
    private void enableOrDisableView(View view, boolean isEnabled) {
        if (isEnabled) {
            view.setAlpha(1.0f);
            view.setClickable(true);
        } else {
            view.setAlpha(0.35f);
            view.setClickable(false);
        }
    }

    /**
     * Returns Unknown when the device, its state or its status is missing. None of the switches on
     * the status has an Unknown case, so they change nothing then.
     */
    private StatusCoffeemakerEnum getStatus(Coffeemaker device) {
        return device != null && device.getState() != null && device.getState().getStatus() != null ? device.getState().getStatus() : StatusCoffeemakerEnum.Unknown;
    }

    /**
     * False for a missing device or state; otherwise it follows the state's
     * deviceIsKeepWarmEnabled.
     */
    private boolean isKeepWarmEnabled(Coffeemaker device) {
        return device != null && device.getState() != null && device.getState().deviceIsKeepWarmEnabled() && device.getState().deviceIsKeepWarmEnabled();
    }

    /**
     * Posts the fill loop at once and cancels a pending drain. A restart during a drain therefore
     * keeps filling from the current level.
     */
    private void startAnimateBrewing() {
        isBrewing = true;
        handlerStartAnimateBrewing.post(runnableStartAnimateBrewing);
        handlerStopAnimateBrewing.removeCallbacks(runnableStopAnimateBrewing);
    }

    /**
     * Clears the flag, starts draining from the current level and cancels the fill loop.
     */
    private void stopAnimateBrewing() {
        isBrewing = false;
        handlerStopAnimateBrewing.post(runnableStopAnimateBrewing);
        handlerStartAnimateBrewing.removeCallbacks(runnableStartAnimateBrewing);
    }

    /**
     * Used while keeping warm: cancels the fill loop and shows the pot full at level 6000 without
     * draining. isBrewing stays true, so later Brewing updates do not post the fill loop again
     * until a stop clears the flag.
     */
    private void pauseAnimateBrewing() {
        isBrewing = true;
        handlerStartAnimateBrewing.removeCallbacks(runnableStartAnimateBrewing);
        brewingLevel = 6000; // set to max
        brewingDrawable.setLevel(brewingLevel);
    }

    /**
     * Reset used for an unreachable device: both loops are cancelled and the pot is shown empty at
     * once, without the drain animation.
     */
    private void stopAllAnimateBrewing() {
        isBrewing = false;
        handlerStartAnimateBrewing.removeCallbacks(runnableStartAnimateBrewing);
        handlerStopAnimateBrewing.removeCallbacks(runnableStopAnimateBrewing);
        brewingLevel = 0; // reset to 0
        brewingDrawable.setLevel(brewingLevel);
    }

    /**
     * Each run raises the level by 50 and posts itself again after 27 ms. At 5000, or at 0 and
     * below, it jumps to 1500 instead. From 1500 it takes 70 steps, about 1.9 s, to reach 5000 and
     * start over, which gives a repeating fill until removeCallbacks cancels it.
     */
    private Runnable runnableStartAnimateBrewing = new Runnable() {
        @Override
        public void run() {
            if (brewingLevel <= 0 || brewingLevel >= 5000) {
                brewingLevel = 1500;
            } else {
                brewingLevel += 50;
            }
            brewingDrawable.setLevel(brewingLevel);
            handlerStartAnimateBrewing.postDelayed(this, 27); // postDelayed gets called by Handler
        }
    };

    /**
     * Each run lowers the level by 100 and posts itself again after 29 ms, until a run finds the
     * level at 0 or below and sets it without posting. Draining from 6000 takes 60 steps, about
     * 1.7 s.
     */
    private Runnable runnableStopAnimateBrewing = new Runnable() {
        @Override
        public void run() {
            if (brewingLevel <= 0) {
                handlerStopAnimateBrewing.removeCallbacks(this);
            } else {
                brewingLevel -= 100;
                handlerStopAnimateBrewing.postDelayed(this, 29); // postDelayed gets called by Handler
            }
            brewingDrawable.setLevel(brewingLevel);
        }
    };

    /**
     * Shows the plate and starts its animation. The flag keeps updateDeviceImage from restarting
     * the animation on each KeepingWarm update.
     */
    private void startAnimateHotPlate() {
        isHotPlate = true;
        hotPlate.setVisibility(View.VISIBLE);
        hotPlate.startAnimation(hotPlateAnimation);
    }

    /**
     * Hides the plate and clears its animation. The unreachable path calls this whether or not the
     * animation was running.
     */
    private void stopAnimateHotPlate() {
        isHotPlate = false;
        hotPlate.setVisibility(View.INVISIBLE);
        hotPlate.clearAnimation();
    }

    /**
     * Shows the forward bar in place of the backward one. Its max is not set here, so progress is
     * measured against the max it already has.
     */
    private void setProgressForward(int progress) {
        progressBackward.setVisibility(View.INVISIBLE);
        progressForward.setVisibility(View.VISIBLE);
        progressForward.setProgress(progress);
        Log.v(TAG, "++ ProgressForward: " + progressForward.getProgress() + ", SecondaryProgress: " + progressForward.getSecondaryProgress() + ", Max: " + progressForward.getMax());
    }

    /**
     * Shows the backward bar with its max set to the set time, for example progress 6 of max 10
     * once 6 of 10 minutes have passed.
     */
    private void setProgressBackward(int progress, int max) {
        progressForward.setVisibility(View.INVISIBLE);
        progressBackward.setVisibility(View.VISIBLE);
        progressBackward.setMax(max);
        progressBackward.setProgress(progress);
        Log.v(TAG, "-- ProgressBackward: " + progressBackward.getProgress() + ", SecondaryProgress: " + progressBackward.getSecondaryProgress() + ", Max: " + progressBackward.getMax());
    }

    /**
     * Null views are skipped.
     */
    private void setViewVisible(View view1, View view2) {
        if (view1 != null) {
            view1.setVisibility(View.VISIBLE);
        }
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null views are skipped.
     */
    private void setViewGone(View view1, View view2) {
        if (view1 != null) {
            view1.setVisibility(View.GONE);
        }
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
    }

    @Override
    public void setIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    /**
     * Prefers the loaded device's identifier and falls back to the one given by setIdentifier, so
     * lookups work both before and after the first load.
     */
    @Override
    public String getIdentifier() {
        return device != null && device.identifier != null ? device.identifier : deviceIdentifier;
    }

    @Override
    public void setDevice(Coffeemaker device) {
        // Stores the device without redrawing; the views change on the next updateView.
        this.device = device;
    }

    @Override
    public Coffeemaker getDevice() {
        return device;
    }

    /**
     * The timer dialog returns its edited clone. It is diffed against the device as it was when the
     * dialog opened or last reported, so a state received meanwhile is not undone.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {

        @Override
        public void deviceChanged(KitchenDevice deviceDetails) {
            // Suppose the dialog first turns the timer on and then changes its time. The second
            // report is compared with the clone saved after the first, so only the time change is
            // sent.
            sendDevicePatch(dialogDevice, deviceDetails);
            // This clone becomes the baseline for the dialog's next report.
            dialogDevice = Coffeemaker.deepClone((Coffeemaker) deviceDetails);
        }
    };

    private View.OnClickListener timerButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The dialog gets this clone to edit. dialogDevice comes from a separate deepClone
            // call and is the baseline that the dialog's first report is diffed against.
            final Coffeemaker deviceReference = Coffeemaker.deepClone(device);
            // The dialog opens only outside the debounce window and only for a reachable device
            // with a state.
            if ((System.currentTimeMillis() - lastClick) > DURATION_MILLIS_TIME) {
                if (getActivity() != null && deviceReference != null && deviceReference.getState() != null
                        && deviceReference.deviceIsReachable()) {
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    TimerDialogFragment timerDialog = TimerDialogFragment.newInstance(deviceReference, deviceChangedCallBack);
                    dialogDevice = Coffeemaker.deepClone(device);
                    timerDialog.show(fragmentManager, "TimerDialogFragment");
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private View.OnClickListener minusButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The text and forward bar change at once to the shown value less one minute, while
            // the patch lowers the device's own set time by one. For example, a shown "5m" becomes
            // "4m" and a stored 5 is patched to 4. The next state broadcast redraws the panel from
            // the device.
            if ((System.currentTimeMillis() - lastClick) > DURATION_MILLIS_TIME) {
                int keepWarmTimeValue = Integer.parseInt(timerSubString()) - INTERVAL_TARGET_TIME;
                // At the 1-minute floor minus is disabled; above it minus stays active only while
                // keep warm is on. Plus is not re-enabled here; the next updateKeepWarmTime does
                // that.
                if (keepWarmTimeValue <= MINIMUM_TARGET_TIME) {
                    enableOrDisableView(minusButton, false);
                } else {
                    enableOrDisableView(minusButton, isKeepWarmEnabled(device));
                }
                keepWarmTime.setText(displayKeepWarmTime(keepWarmTimeValue));
                setProgressForward(keepWarmTimeValue);
                final Coffeemaker deviceReference = Coffeemaker.deepClone(device);
                if (deviceReference != null && deviceReference.getState() != null && deviceReference.deviceIsReachable()
                        && deviceReference.getState().getKeepWarmSetTime() != null) {
                    int newKeepWarmValue = deviceReference.getState().getKeepWarmSetTime() - INTERVAL_TARGET_TIME;
                    deviceReference.getState().setKeepWarmSetTime(newKeepWarmValue);
                    sendDevicePatch(device, deviceReference);
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private View.OnClickListener plusButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if ((System.currentTimeMillis() - lastClick) > DURATION_MILLIS_TIME) {
                int value = Integer.parseInt(timerSubString()) + INTERVAL_TARGET_TIME;
                // At the 18-minute ceiling plus is disabled, so "17m" becomes "18m" and dims the
                // button. Minus is not re-enabled until the next redraw.
                if (value >= MAXIMUM_TARGET_TIME) {
                    enableOrDisableView(plusButton, false);
                } else {
                    enableOrDisableView(plusButton, isKeepWarmEnabled(device));
                }
                keepWarmTime.setText(displayKeepWarmTime(value));
                setProgressForward(value);
                final Coffeemaker deviceReference = Coffeemaker.deepClone(device);
                if (deviceReference != null && deviceReference.getState() != null && deviceReference.deviceIsReachable()
                        && deviceReference.getState().getKeepWarmSetTime() != null) {
                    int newKeepWarmValue = deviceReference.getState().getKeepWarmSetTime() + INTERVAL_TARGET_TIME;
                    deviceReference.getState().setKeepWarmSetTime(newKeepWarmValue);
                    sendDevicePatch(device, deviceReference);
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {

        @Override
        public void onButtonClick(ButtonEntry buttonEntry) {
            // Each handled click edits one clone according to the entry id, then diffs it against
            // device and sends the patch. Keep warm inverts the flag, and strength swaps Regular
            // and Strong while leaving any other strength as it is. Start/stop sends Start while
            // On and Stop in the brewing and keeping-warm statuses.
            if ((System.currentTimeMillis() - lastClick) > DURATION_MILLIS_TIME) {
                if (getActivity() != null && buttonEntry.getId() != null) {
                    final Coffeemaker deviceReference = Coffeemaker.deepClone(device);
                    if (deviceReference != null && deviceReference.getState() != null && deviceReference.deviceIsReachable()) {
                        switch (buttonEntry.getId()) {
                            case 0: // Keep warm button
                                deviceReference.getState().setKeepWarmEnabled(!isKeepWarmEnabled(deviceReference));
                                break;
                            case 1: // Strength button
                                switch (deviceReference.getState().getCoffeeStrength()) {
                                    case Regular:
                                        deviceReference.getState().setCoffeeStrength(CoffeeStrengthEnum.Strong);
                                        break;
                                    case Strong:
                                        deviceReference.getState().setCoffeeStrength(CoffeeStrengthEnum.Regular);
                                        break;
                                }
                                break;
                            case 2:  // Start/Stop button
                                Log.w(TAG, "Start Stop Button pressed, Status: " + getStatus(deviceReference));
                                switch (getStatus(deviceReference)) {
                                    case On:
                                        // When the warning applies, the dialog sends Start on
                                        // confirmation. This clone then carries no action, and the
                                        // patch below is sent without one.
                                        if (isTurnOnWarning()) {
                                            showSafetyDialog();
                                        } else {
                                            deviceReference.getState().setAction(ActionCoffeemakerEnum.Start);
                                        }
                                        break;
                                    case Brewing:
                                    case KeepingWarm:
                                    case FinishedBrewing:
                                    case FinishedKeepingWarm:
                                        deviceReference.getState().setAction(ActionCoffeemakerEnum.Stop);
                                        break;
                                }
                                break;
                        }
                        // Sent after every press that passes the checks above, whichever branch
                        // ran.
                        sendDevicePatch(device, deviceReference);
                    }
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * The confirm handler clones device again at the moment of the tap and adds Start only if the
     * status is still On. A state that changed while the dialog was open therefore starts nothing,
     * though the patch is still sent without an action.
     */
    private void showSafetyDialog() {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(),
                    R.string.dialog_safety_power_on_coffeemaker_title,
                    R.string.dialog_safety_power_on_coffeemaker_content,
                    R.string.dialog_yes,
                    R.string.dialog_no, view -> {
                        final Coffeemaker deviceReference = Coffeemaker.deepClone(device);
                        if (deviceReference != null && deviceReference.getState() != null && deviceReference.deviceIsReachable()) {
                            if (getStatus(deviceReference).equals(StatusCoffeemakerEnum.On)) {
                                deviceReference.getState().setAction(ActionCoffeemakerEnum.Start);
                            }
                            sendDevicePatch(device, deviceReference);
                        }
                    }
                    , false);
            messageDialog.show();
        }
    }

    private boolean isTurnOnWarning() {
        // Reads this device's entry in the safety toggle map. A device without an entry gets the
        // warning, so confirmation is the default.
        return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null ?
                App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier())
                : true;
    }

}
