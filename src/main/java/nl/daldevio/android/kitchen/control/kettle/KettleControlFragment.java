/*
 * Shows one kettle's live state and turns the user's input into patches sent through the host
 * activity. onAttach binds the host as the DeviceStateUpdate, onCreateView builds the button bar
 * and finds the views, and onResume loads the selected device from the app's data source and
 * registers a local broadcast receiver. Each state broadcast reloads the device and calls
 * updateView, which posts one refresh of the image, status text, temperature wheel, keep-warm
 * progress and the three buttons onto the main thread. Button clicks, wheel picks, the safety
 * dialog and the keep-warm dialog each deep-clone the device, change the clone, and send a patch
 * built from the original and the clone. The device field and the cached unit, target and flag
 * fields are shared between the receiver and the wheel, so they decide when the wheel is rebuilt
 * or moved.
 */
package nl.daldevio.android.kitchen.control.kettle;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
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
 * The host must implement DeviceStateUpdate<Kettle>, or attaching throws. The identifier given
 * through setIdentifier is used until a device with its own identifier is set.
 */
public class KettleControlFragment extends OverlayFragment implements DeviceView<Kettle> {

    private static final String TAG = "KettleControlFragment";

    /**
     * Fallback keep-warm duration in minutes, used when the kettle reports no set time.
     */
    private static final int MINIMUM_TARGET_TIME = 5;

    /**
     * Used by getIdentifier only while the device field is null or has no identifier.
     */
    private String deviceIdentifier;

    /**
     * Latest known state, replaced on resume and on each matching broadcast. Every click, wheel
     * pick and dialog clones it before changing anything, so this copy stays the source side of
     * each patch.
     */
    private Kettle device;
    /** The device as it was when the keep-warm dialog took its copy: the dialog's change is diffed against it. */
    private Kettle dialogDevice;
    /**
     * Set once from the first device that reports a unit, then changed only by the patch-state
     * handler. A change sets isChangedUnit so that the wheel labels are rebuilt.
     */
    private TemperatureUnitEnum temperatureUnit;
    /**
     * Stays null until a device reports a target. The patch-state handler compares new targets
     * against it only after that.
     */
    private Integer targetTemperature;

    private ButtonBar bar;
    /**
     * Ids 0, 1 and 2 match the positions later passed to notifyItemChanged, so adding them in this
     * order keeps ids and positions aligned.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    private View noConnectionView;
    private TextView currentTemperatureValue;
    private View deviceLayout;

    private View waterLayout;
    private View waterLeftLayout;
    private View waterRightLayout;
    private ImageView waterColdLeft;
    private ImageView waterColdRight;
    private ImageView waterWarmLeft;
    private ImageView waterWarmRight;

    private TextView statusContent;
    private HorizontalWheel temperaturePicker;
    /**
     * Thirteen stops from 40 to 100 in steps of 5, labelled in the current unit. Each label is
     * parsed back into a number when it is picked.
     */
    private List<HorizontalWheelItem> itemList = new ArrayList<>();
    /**
     * Wheel position of the current target. It is null until a search or a pick assigns it.
     */
    private Integer currentIndex;
    /**
     * Set when the target changed without a pick on this wheel, so the next refresh searches for
     * the new position instead of restoring currentIndex.
     */
    private boolean isChangedTemperature;
    /**
     * Set when the kettle's unit changes, so the next refresh rebuilds every label in the new
     * unit.
     */
    private boolean isChangedUnit;
    /**
     * True just after a pick on this wheel. The next target change is then taken as the echo of
     * that pick, and the flag is cleared 20 ms later.
     */
    private boolean isSelectedTemperature;
    /**
     * Minimum gap between accepted button clicks. It is measured from lastClick, which every click
     * updates, whether it was accepted or not.
     */
    private static final int DURATION_MILLIS_TIME = 400;
    private long lastClick;

    private View keepWarmLayout;
    private ProgressBar keepWarmProgress;
    private TextView keepWarmTime;

    /**
     * Tracks whether the boiling slide animation is running, so each status refresh starts or
     * stops it only when the state changes.
     */
    private boolean isBoiling;

    private Animation slideBottomToTopLeftToRight;
    private Animation slideBottomToTopRightToLeft;
    private Animation slideTopToBottomLeftToRight;
    private Animation slideTopToBottomRightToLeft;

    /**
     * Host activity cast in onAttach. sendDevicePatch hands each patch to it.
     */
    private DeviceStateUpdate<Kettle> stateUpdate;
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Both onAttach overloads perform the same cast, so the host is bound whichever one
            // the platform calls.
            stateUpdate = (DeviceStateUpdate<Kettle>) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + "Activity must implement DeviceStateUpdate" );
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            stateUpdate = (DeviceStateUpdate<Kettle>) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException( context.toString() + "Context must implement DeviceStateUpdate" );
        }
    }

    private void onConnected() {
        Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
    }

    private void onConnectFailed(final Throwable error, final WebSocketResponse response) {
        Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //noinspection ConstantConditions
        View root = inflater.inflate(R.layout.fragment_kettle_control, container, false);

        // Kept for toasts, strings, drawables and the broadcast manager. It is only set here, so
        // those uses need the view to have been created.
        context = root.getContext();

        // Cleared because the view can be created again for the same fragment instance, which
        // would otherwise add a second set of three entries.
        buttonEntries.clear();

        // The entries start in their off, start and boiling looks. The first updateView replaces
        // titles, icons and enabled states from the device.
        ButtonEntry keepWarmButton = new ButtonEntry(0, null, R.drawable.ic_keep_warm_off, R.string.state_off, null, R.string.status_keep_warm, null, false);
        ButtonEntry boilFirstButton = new ButtonEntry(1, null, R.drawable.ic_boil_first_off, R.string.state_off, null, R.string.boil_first, null, false);
        final ButtonEntry startStopButton = new ButtonEntry(2, null, R.drawable.ic_start, R.string.start, null, R.string.boiling, null, false);

        buttonEntries.add(keepWarmButton);
        buttonEntries.add(boilFirstButton);
        buttonEntries.add(startStopButton);

        bar = root.findViewById(R.id.buttonBar);
        // The bar is given the entries before the listener is attached. Later updates change these
        // same entry objects and notify the bar by position.
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        bar.setButtonListener(buttonBarListener);

        noConnectionView = root.findViewById(R.id.noConnectionLayout);

        deviceLayout = root.findViewById(R.id.deviceLayout);

        waterLayout = root.findViewById(R.id.waterLayout);
        waterLeftLayout = root.findViewById(R.id.waterLeftLayout);
        waterRightLayout = root.findViewById(R.id.waterRightLayout);
        waterColdLeft = root.findViewById(R.id.waterColdLeft);
        waterColdRight = root.findViewById(R.id.waterColdRight);
        waterWarmLeft = root.findViewById(R.id.waterWarmLeft);
        waterWarmRight = root.findViewById(R.id.waterWarmRight);

        currentTemperatureValue = root.findViewById(R.id.currentTemperatureValue);

        statusContent = root.findViewById(R.id.statusContent);
        temperaturePicker = root.findViewById(R.id.temperaturePicker);

        keepWarmLayout = root.findViewById(R.id.keepWarmLayout);
        keepWarmProgress = root.findViewById(R.id.keepWarmProgress);
        keepWarmTime = root.findViewById(R.id.keepWarmTime);

        ImageView kettleBackgroundImage = root.findViewById(R.id.deviceBackgroundClip);
        // The ClipDrawable level runs from 0 to 10000, so 1800 shows 18 percent of the background
        // image.
        ClipDrawable kettleBackgroundImageDrawable = (ClipDrawable) kettleBackgroundImage.getDrawable();
        //noinspection ConstantConditions
        kettleBackgroundImageDrawable.setLevel(1800);

        slideBottomToTopLeftToRight = AnimationUtils.loadAnimation(root.getContext(), R.anim.slide_bottom_to_top_left_to_right);
        slideBottomToTopRightToLeft = AnimationUtils.loadAnimation(root.getContext(), R.anim.slide_bottom_to_top_right_to_left);
        slideTopToBottomLeftToRight = AnimationUtils.loadAnimation(root.getContext(), R.anim.slide_top_to_bottom_left_to_right);
        slideTopToBottomRightToLeft = AnimationUtils.loadAnimation(root.getContext(), R.anim.slide_top_to_bottom_right_to_left);

        // This plays the first slide of both water halves. It must come after the water layouts
        // above are found.
        loadAnimateWater();

        // Restyles the wheel's own selector child view, found inside the wheel, with a grey
        // rounded background at full opacity.
        View pickerSelector = temperaturePicker.getView().findViewById(R.id.selector);
        pickerSelector.setBackground(context.getDrawable(R.drawable.rounded_rectangle_grey));
        pickerSelector.setAlpha(1.0f);

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visible pages rerun the full resume path, which reloads the device and registers the
        // receiver again.
        if (isVisibleToUser) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if fragment matches selected device
        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
            // Only the fragment for the selected device reloads and redraws. Others keep their
            // last state until they become the selected one.
            device = (Kettle) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            updateView(device);
            Log.d(TAG, "onResume: " + device);
        }

        // Register broadcast receivers
        IntentFilter filterHomeFragment = new IntentFilter();
        filterHomeFragment.addAction("com.homewizrd.kitchen.CONNECTED");
        filterHomeFragment.addAction("com.homewizrd.kitchen.CONNECT_FAILED");
        filterHomeFragment.addAction("com.daldevio.kitchen.STATE_RECEIVED");
        filterHomeFragment.addAction("com.daldevio.kitchen.PATCH_STATE_CHANGED");
        // setUserVisibleHint also runs onResume, on a page that may already listen: it is
        // registered once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, filterHomeFragment);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receivers
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
    }

    /**
     * Unregistered in onPause, and unregistered then registered again on each resume. It handles
     * connection toasts and the two device-state actions.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null || getActivity() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "com.homewizrd.kitchen.CONNECTED":
                    onConnected();
                    break;
                case "com.homewizrd.kitchen.CONNECT_FAILED":
                    // Both extras are read as Serializable and cast. onConnectFailed only shows a
                    // toast and does not read them.
                    Throwable error = (Throwable) intent.getSerializableExtra("error");
                    WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
                    onConnectFailed(error, response);
                    break;
                case "com.daldevio.kitchen.STATE_RECEIVED":
                    // Check if fragment matches selected device
                    if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                        device = (Kettle) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                        updateView(device);
                        Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                    }
                    break;
                case "com.daldevio.kitchen.PATCH_STATE_CHANGED":
                    // Check if fragment matches selected device
                    if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                        device = (Kettle) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                        updateView(device);
                        Log.v(TAG, "--ACTION_PATCH_STATE_CHANGED: " + device);

                        // Because updateView posts its refresh rather than running it, a refresh
                        // posted from the main thread runs after these flags are set and sees
                        // them.
                        if (!getTemperatureUnit(device).equals(temperatureUnit)) {
                            temperatureUnit = getTemperatureUnit(device);
                            isChangedUnit = true;
                        }

                        // The cached target is unboxed for the comparison. Before any device
                        // reported a target the cache is null and no change is flagged.
                        if (targetTemperature != null && getTargetTemperature(device) != targetTemperature) {
                            targetTemperature = getTargetTemperature(device);
                            // A change not caused by a pick here makes the wheel search for the
                            // new value. One that follows a pick is taken as its echo, and the
                            // wheel keeps currentIndex.
                            if (!isSelectedTemperature) {
                                isChangedTemperature = true;
                            } else {
                                // The Handler binds to the looper of the thread running onReceive.
                                // It clears the pick flag 20 ms later, so a later change from
                                // elsewhere is flagged again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isSelectedTemperature = false;
                                    }
                                }, 20L);
                            }
                        }
                    }
                    break;
            }
        }
    };


    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(KitchenDevice targetDevice) {
            // Dialog edits are patched against the device as it was when the dialog opened.
            sendDevicePatch(dialogDevice, targetDevice);
        }
    };

    /**
     * An unreachable device or a missing state shows the no-connection view and dims the kettle to
     * 35 percent. Otherwise the water colour and temperature text follow the current temperature.
     */
    private void updateDeviceImage(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                noConnectionView.setVisibility(View.INVISIBLE);
                waterLayout.setVisibility(View.VISIBLE);
                currentTemperatureValue.setVisibility(View.VISIBLE);
                deviceLayout.setAlpha(1.0f);

                int currentTemperature = getCurrentTemperature(device);

                animateMixWater(currentTemperature);
                currentTemperatureValue.setText(updateTemperature(currentTemperature));

                // Heating, heating or cooling to a target, and keeping warm all show the boiling
                // animation, while Standby and On show the still water. Other statuses leave the
                // animation as it is.
                switch (getStatus(device)) {
                    case Standby:
                    case On:
                        if (isBoiling) {
                            stopAnimateBoiling();
                        }
                        break;
                    case Heating:
                    case HeatingToTarget:
                    case CoolingToTarget:
                    case KeepingWarm:
                        if (!isBoiling) {
                            startAnimateBoiling();
                        }
                        break;
                }
            }
        }
        else {
            noConnectionView.setVisibility(View.VISIBLE);
            waterLayout.setVisibility(View.INVISIBLE);
            currentTemperatureValue.setVisibility(View.INVISIBLE);
            deviceLayout.setAlpha(0.35f);
        }
    }

    /**
     * Statuses not named below, such as Unknown, keep whatever text the view already shows.
     * Finished variants share the text of their running status.
     */
    private void updateStatusContent(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                statusContent.setVisibility(View.VISIBLE);

                String target = updateTemperature(getTargetTemperature(device));

                // The target text follows the kettle's unit. For example, a target of 80 with the
                // Fahrenheit unit gives "176°F" in the string.
                switch (getStatus(device)) {
                    case Standby:
                    case On:
                        statusContent.setText(R.string.empty);
                        break;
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
                }
            }
        }
        else {
            statusContent.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * The wheel is hidden while keeping warm and when the device cannot be reached. Otherwise it
     * is filled on first use or after a unit change, and set to the right stop on every refresh.
     */
    private void updateTemperaturePicker(final Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                // If none of the three conditions below holds, the wheel is left exactly where the
                // user or the last refresh put it.
                if (!getStatus(device).equals(StatusKettleEnum.KeepingWarm) && !getStatus(device).equals(StatusKettleEnum.FinishedKeepingWarm)) {
                    temperaturePicker.setVisibility(View.VISIBLE);

                    if (itemList.isEmpty() || isChangedUnit || isChangedTemperature) {
                        // Each rebuild also calls setup again, which replaces the pick callback.
                        // The labels are produced by updateTemperature, so they follow the unit of
                        // the device field.
                        if (itemList.isEmpty() || isChangedUnit) {
                            isChangedUnit = false;
                            Drawable verticalLine = context.getDrawable(R.drawable.vertical_line_shape);
                            // A new list is made rather than cleared, because the old callback
                            // captured the field and this keeps the rebuild in one place.
                            itemList = new ArrayList<>();
                            itemList.add(new HorizontalWheelItem(updateTemperature(40), context.getDrawable(R.drawable.ic_cup_honey_water), context.getString(R.string.honey_water)));
                            itemList.add(new HorizontalWheelItem(updateTemperature(45), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(50), context.getDrawable(R.drawable.ic_cup_milk), context.getString(R.string.milk)));
                            itemList.add(new HorizontalWheelItem(updateTemperature(55), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(60), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(65), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(70), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(75), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(80), context.getDrawable(R.drawable.ic_cup_green_tea), context.getString(R.string.green_tea)));
                            itemList.add(new HorizontalWheelItem(updateTemperature(85), context.getDrawable(R.drawable.ic_cup_oolong_tea), context.getString(R.string.oolong_tea)));
                            itemList.add(new HorizontalWheelItem(updateTemperature(90), verticalLine, ""));
                            itemList.add(new HorizontalWheelItem(updateTemperature(95), context.getDrawable(R.drawable.ic_cup_coffee), context.getString(R.string.coffee)));
                            itemList.add(new HorizontalWheelItem(updateTemperature(100), context.getDrawable(R.drawable.ic_cup_black_tea), context.getString(R.string.black_tea)));

                            // The callback gets a stop index, turns its label back into Celsius,
                            // and sends a patch whose source is the device field.
                            temperaturePicker.setup(itemList, index -> {
                                Log.w(TAG, "Index: " + index + ", Item: " + itemList.get(index).getTitle() + " " + itemList.get(index).getSubtitle());
                                // Takes the digits before the degree sign. For example, "185°F"
                                // gives 185, and convertToCelsius turns that into (185 − 32) / 1.8
                                // = 85.
                                int temperature = Integer.parseInt(itemList.get(index).getTitle().substring(0, itemList.get(index).getTitle().indexOf("°")));

                                // setup runs again only when the list is rebuilt (empty list or
                                // unit change), so the clone starts from the field, the latest
                                // state, not from the device passed when the wheel was set up.
                                Kettle targetDevice = Kettle.deepClone(this.device);

                                // A pick made while the device cannot be reached or has no state
                                // sends nothing and leaves currentIndex unchanged.
                                if (targetDevice != null && targetDevice.getState() != null && targetDevice.deviceIsReachable()) {
                                    // convertToCelsius reads the unit from the field device too.
                                    targetDevice.getState().setTargetTemperature(convertToCelsius(temperature));
                                    // The flag set below marks this change as ours, so the
                                    // patch-state echo does not start a search.
                                    sendDevicePatch(this.device, targetDevice);
                                    isSelectedTemperature = true;
                                    currentIndex = index;
                                }

                                return null;
                            });
                        }

                        // Once an index is known, the wheel is put back on it on each update. The
                        // search below runs only on the first fill or after the target was changed
                        // elsewhere; currentIndex is assigned there and by a pick. If a target
                        // matches no title, for example the fallback 20 or a value off the 5-degree
                        // steps, the wheel does not move.
                        if (currentIndex != null && !isChangedTemperature) {
                            temperaturePicker.snapToPosition(currentIndex);
                        }
                        else {
                            // The loop continues past a match, but titles are distinct, so at most
                            // one stop is chosen.
                            for (int i = 0; i < itemList.size(); i++) {
                                if (updateTemperature(getTargetTemperature(device)).equals(itemList.get(i).getTitle())) {
                                    temperaturePicker.snapToPosition(i);
                                    currentIndex = i;
                                }
                            }
                            // Cleared after the search, whether or not a stop matched, so the next
                            // refresh restores currentIndex again.
                            if (isChangedTemperature) {
                                isChangedTemperature = false;
                            }
                        }
                    }
                }
                else {
                    temperaturePicker.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            temperaturePicker.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The progress shows elapsed minutes out of the set duration. It is shown only in KeepingWarm,
     * not in FinishedKeepingWarm.
     */
    private void updateKeepWarmProgress(Kettle device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                if (getStatus(device).equals(StatusKettleEnum.KeepingWarm)) {

                    int keepWarmDuration;
                    int keepWarmTimeRemaining;

                    // A missing set time falls back to MINIMUM_TARGET_TIME. A missing remaining
                    // time counts as 0, which shows the bar as full.
                    keepWarmDuration = device.getState().getKeepWarmSetTime() != null ? device.getState().getKeepWarmSetTime() : MINIMUM_TARGET_TIME;
                    keepWarmTimeRemaining = device.getState().getKeepWarmRemainingTime() != null ? device.getState().getKeepWarmRemainingTime() : 0;

                    keepWarmLayout.setVisibility(View.VISIBLE);
                    keepWarmTime.setText(keepWarmTimeRemaining + "m");
                    // With a set time of 30 and 12 remaining, the text reads "12m" and the bar
                    // shows 18 of 30.
                    setKeepWarmProgress(keepWarmDuration - keepWarmTimeRemaining, keepWarmDuration);
                }
                else {
                    keepWarmLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            keepWarmLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the entry by id 0 and notifies position 0, which line up because of the order in
     * onCreateView.
     */
    private void updateKeepWarmButton(Kettle device) {
        ButtonEntry keepWarmButton = bar.getButtonForId(0);
        if (keepWarmButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    // The button is disabled while keeping warm or just finished, and enabled in
                    // every other reachable status.
                    if (!getStatus(device).equals(StatusKettleEnum.KeepingWarm) && !getStatus(device).equals(StatusKettleEnum.FinishedKeepingWarm)) {
                        keepWarmButton.setEnabled(true);
                    }
                    else {
                        keepWarmButton.setEnabled(false);
                    }

                    // When keep-warm is on, the title shows the set minutes, falling back to the
                    // minimum of 5.
                    if (isKeepWarmEnabled(device)) {
                        int keepWarmDuration;
                        keepWarmDuration = device.getState().getKeepWarmSetTime() != null ? device.getState().getKeepWarmSetTime() : MINIMUM_TARGET_TIME;
                        keepWarmButton.setTitle(context.getString(R.string.time_min, String.valueOf(keepWarmDuration)));
                        keepWarmButton.setDrawableResource(R.drawable.ic_keep_warm_on);
                    }
                    else {
                        keepWarmButton.setTitle(context.getString(R.string.state_off));
                        keepWarmButton.setDrawableResource(R.drawable.ic_keep_warm_off);
                    }
                }
            }
            else {
                keepWarmButton.setEnabled(false);
            }
        }
        // The bar is notified even when the entry is missing or unchanged.
        bar.notifyItemChanged(0);
    }

    private void updateBoilFirstButton(Kettle device) {
        ButtonEntry boilFirstButton = bar.getButtonForId(1);
        if (boilFirstButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    // Boil-first can only be toggled while the kettle is idle, in Standby or On.
                    if (getStatus(device).equals(StatusKettleEnum.Standby) || getStatus(device).equals(StatusKettleEnum.On)) {
                        boilFirstButton.setEnabled(true);
                    }
                    else {
                        boilFirstButton.setEnabled(false);
                    }

                    if (isBoilFirst(device)) {
                        boilFirstButton.setTitleResource(R.string.state_on);
                        boilFirstButton.setDrawableResource(R.drawable.ic_boil_first_on);
                    }
                    else {
                        boilFirstButton.setTitleResource(R.string.state_off);
                        boilFirstButton.setDrawableResource(R.drawable.ic_boil_first_off);
                    }
                }
            }
            else {
                boilFirstButton.setEnabled(false);
            }
        }

        bar.notifyItemChanged(1);
    }

    /**
     * Start/stop is enabled whenever the device is reachable. It offers Start in Standby or On and
     * Stop in every other status, including Unknown.
     */
    private void updateStartStopButton(Kettle device) {
        ButtonEntry startStopButton = bar.getButtonForId(2);
        if (startStopButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    startStopButton.setEnabled(true);
                    // The click handler decides start or stop by the same two statuses, so the
                    // label always matches what a click will send.
                    if (getStatus(device).equals(StatusKettleEnum.Standby) || getStatus(device).equals(StatusKettleEnum.On)) {
                        startStopButton.setTitleResource(R.string.start);
                        startStopButton.setDrawableResource(R.drawable.ic_start);
                    }
                    else {
                        startStopButton.setTitleResource(R.string.stop);
                        startStopButton.setDrawableResource(R.drawable.ic_stop);
                    }
                }
            }
            else {
                startStopButton.setEnabled(false);
            }
        }

        bar.notifyItemChanged(2);
    }

    /**
     * The caches are filled first, because the refresh reads the unit through updateTemperature.
     * The runnable captures the device passed in, not the field.
     */
    private void updateView(final Kettle device) {
        assignTemperatureUnit();
        assignTargetTemperature();

        Runnable update = new Runnable() {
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
        // The Handler is bound to the main looper, so the refresh runs on the UI thread even when
        // updateView is called from another thread.
        new Handler(Looper.getMainLooper()).post(update);
    }

    /**
     * Nothing is sent while detached or before a host is bound. The host gets the original device
     * together with the patch built between the two devices.
     */
    private void sendDevicePatch(KitchenDevice sourceDevice, KitchenDevice targetDevice) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Kettle) sourceDevice, LibObjectMapper.createPatch(sourceDevice, targetDevice));
        }
    }

    /**
     * Reads the unit from the device field. Celsius and any other unit pass the value through
     * unchanged.
     */
    private int convertToCelsius(int currentTemperature) {
        int newTemperature;
        switch (getTemperatureUnit(device)) {
            case Fahrenheit:
                // For example, 203°F gives (203 − 32) / 1.8 = 95. Rounding makes each wheel label
                // map back to its own Celsius stop.
                newTemperature = (int) Math.round((currentTemperature - 32) / 1.8);
                break;
            case Celsius:
            default:
                newTemperature = currentTemperature;
                break;
        }
        return newTemperature;
    }

    /**
     * Takes Celsius and returns a label with the unit sign, in the device field's unit. The wheel
     * matches targets and parses picks by these exact strings.
     */
    private String updateTemperature(int currentTemperature) {
        String newTemperatureString = "";
        switch (getTemperatureUnit(device)) {
            case Fahrenheit:
                // For example, 40°C gives 40 × 1.8 + 32 = 104, shown as "104°F".
                int newTemperature = (int) Math.round(currentTemperature * 1.8 + 32);
                newTemperatureString = newTemperature + "°F";
                break;
            case Celsius:
                newTemperatureString = currentTemperature + "°C";
                break;
        }
        return newTemperatureString;
    }

    /**
     * A missing device, state or unit counts as Celsius. The patch-state handler therefore
     * compares against Celsius when none is reported.
     */
    private TemperatureUnitEnum getTemperatureUnit(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().getTemperatureUnit() != null) {
            return kettle.getState().getTemperatureUnit();
        }
        else {
            return TemperatureUnitEnum.Celsius;
        }
    }

    /**
     * A missing target gives 20. That matches no wheel stop, since the stops start at 40.
     */
    private int getTargetTemperature(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().getTargetTemperature() != null) {
            return kettle.getState().getTargetTemperature();
        }
        else {
            return 20;
        }
    }

    /**
     * A missing current temperature gives 20, which animateMixWater shows as fully cold water.
     */
    private int getCurrentTemperature(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().getCurrentTemperature() != null) {
            return kettle.getState().getCurrentTemperature();
        }
        else {
            return 20;
        }
    }

    /**
     * A missing status gives Unknown. The switches above have no case for it, so views keep their
     * earlier content.
     */
    private StatusKettleEnum getStatus(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().getStatus() != null) {
            return kettle.getState().getStatus();
        }
        else {
            return StatusKettleEnum.Unknown;
        }
    }

    /**
     * Returns true only when the state exists and reports keep-warm on.
     */
    private boolean isKeepWarmEnabled(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().deviceIsKeepWarmEnabled()) {
            return kettle.getState().deviceIsKeepWarmEnabled();
        }
        return false;
    }

    private boolean isBoilFirst(Kettle kettle) {
        if (kettle != null && kettle.getState() != null && kettle.getState().deviceIsBoilBeforeTarget()) {
            return kettle.getState().deviceIsBoilBeforeTarget();
        }
        return false;
    }

    /**
     * Only fills an empty cache. Later unit changes are picked up by the patch-state handler.
     */
    private void assignTemperatureUnit() {
        if (temperatureUnit == null && device != null && device.getState() != null && device.getState().getTemperatureUnit() != null) {
            temperatureUnit = device.getState().getTemperatureUnit();
        }
    }

    /**
     * Only fills an empty cache, so the first target reported becomes the baseline for change
     * detection.
     */
    private void assignTargetTemperature() {
        if (targetTemperature == null && device != null && device.getState() != null && device.getState().getTargetTemperature() != null) {
            targetTemperature = device.getState().getTargetTemperature();
        }
    }

    // Updates the keep warm progress bar
    private void setKeepWarmProgress(int currentProgress, int maxProgress) {
        keepWarmProgress.setMax(maxProgress);
        keepWarmProgress.setProgress(currentProgress);
    }

    /**
     * Sets the flag first, so the next refresh in a heating status does not restart the slide.
     */
    private void startAnimateBoiling() {
        isBoiling = true;
        waterLeftLayout.startAnimation(slideBottomToTopLeftToRight);
        waterRightLayout.startAnimation(slideBottomToTopRightToLeft);
    }

    /**
     * Plays the reverse slides and clears the flag, so the next heating status starts the boiling
     * slide again.
     */
    private void stopAnimateBoiling() {
        isBoiling = false;
        waterLeftLayout.startAnimation(slideTopToBottomLeftToRight);
        waterRightLayout.startAnimation(slideTopToBottomRightToLeft);
    }

    /**
     * Both water halves share one animation instance.
     */
    private void loadAnimateWater() {
        Animation slideTopToBottom = AnimationUtils.loadAnimation(context, R.anim.slide_top_to_bottom);
        waterLeftLayout.startAnimation(slideTopToBottom);
        waterRightLayout.startAnimation(slideTopToBottom);

        // The listener is set after the animation has started. Both halves are made visible when
        // it ends.
        slideTopToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                waterLeftLayout.setVisibility(View.VISIBLE);
                waterRightLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Maps 20 to 100 degrees onto 0 to 1, clamped at both ends. For example, 60 gives (60 − 20) /
     * 80 = 0.5, so the cold and warm images are each at half alpha.
     */
    private void animateMixWater(float temperature) {
        float percentage = (temperature - 20) / 80;
        if (percentage < 0) {
            percentage = 0;
        }
        if (percentage > 1) {
            percentage = 1;
        }

        setWaterAlpha(1 - percentage, percentage);
    }

    /**
     * The two alphas always add up to 1, so one colour fades in as the other fades out.
     */
    private void setWaterAlpha(float coldAlpha, float warmAlpha) {
        waterColdLeft.setAlpha(coldAlpha);
        waterColdRight.setAlpha(coldAlpha);
        waterWarmLeft.setAlpha(warmAlpha);
        waterWarmRight.setAlpha(warmAlpha);
    }

    /**
     * Every action works on a deep clone of the device field. The clone is diffed against the
     * field afterwards, so the field itself never holds unsent edits.
     */
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(final ButtonEntry buttonEntry) {
            // A click less than 400 ms after the previous one is ignored. Clicks also need an
            // attached fragment and an entry id.
            if (System.currentTimeMillis()-lastClick > DURATION_MILLIS_TIME && getActivity() != null && buttonEntry.getId() != null) {
                // Nothing is sent when the device is null, has no state or cannot be reached.
                Kettle updateDevice = Kettle.deepClone(device);
                if (updateDevice != null && updateDevice.getState() != null && updateDevice.deviceIsReachable()) {
                    switch (buttonEntry.getId()) {
                        case 0:
                            FragmentManager fragmentManager = getActivity().getFragmentManager();
                            KeepWarmDialogFragment keepWarmDialogFragment = KeepWarmDialogFragment.newInstance(updateDevice, deviceChangedCallBack);
                            // A separate clone is stored for the dialog. The dialog's result is
                            // later diffed against the device as it was when the dialog opened.
                            dialogDevice = Kettle.deepClone(device);
                            keepWarmDialogFragment.show(fragmentManager, "KeepWarmDialogFragment");
                            break;
                        case 1:
                            // Flips boil-first on the clone. The patch below then carries only
                            // that change.
                            updateDevice.getState().setBoilBeforeTarget((!updateDevice.getState().deviceIsBoilBeforeTarget()));

                            break;
                        case 2:
                            // Debug
                            Log.w(TAG, "Start Stop Button pressed, Status: " + getStatus(updateDevice));

                            // The status is read from the device field, not the clone, to decide
                            // between start and stop.
                            if (getStatus(device).equals(StatusKettleEnum.On) || getStatus(device).equals(StatusKettleEnum.Standby)) {
                                // With the warning on, the action is left to the dialog, which
                                // sends its own Start patch if confirmed.
                                if (isTurnOnWarning()) {
                                    showSafetyDialog();
                                    break;
                                } else {
                                    updateDevice.getState().setAction(ActionKettleEnum.Start);
                                }
                            }
                            else {
                                updateDevice.getState().setAction(ActionKettleEnum.Stop);
                            }
                            break;
                    }
                    sendDevicePatch(device, updateDevice);

                }
            }
            // Updated on every click, even rejected ones, so rapid repeated taps keep pushing the
            // 400 ms window forward.
            lastClick = System.currentTimeMillis();
        }
    };

    @Override
    public void setIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    @Override
    public String getIdentifier() {
        // Prefers the identifier of the current device and falls back to the one set through
        // setIdentifier.
        return device != null && device.identifier != null ? device.identifier : deviceIdentifier;
    }

    @Override
    public void setDevice(Kettle device) {
        this.device = device;
    }

    @Override
    public Kettle getDevice() {
        return device;
    }

    /**
     * The dialog's confirm action builds its own patch from the device state at that moment.
     */
    private void showSafetyDialog() {
        messageDialog = DialogUtil.INSTANCE.openDialog(context, R.string.dialog_safety_power_on_kettle_title, R.string.dialog_safety_power_on_kettle_content, R.string.dialog_yes, R.string.dialog_no, view -> {
            // Cloned when the user confirms, so a state that arrived while the dialog was open is
            // used.
            Kettle updateDevice = Kettle.deepClone(device);

            if (updateDevice != null && updateDevice.getState() != null && updateDevice.deviceIsReachable()) {
                // Start is set only if the kettle is still idle. Otherwise the clone is unchanged
                // when sent.
                if(getStatus(updateDevice).equals(StatusKettleEnum.On) || getStatus(updateDevice).equals(StatusKettleEnum.Standby)){
                    updateDevice.getState().setAction(ActionKettleEnum.Start);
                }
                sendDevicePatch(device, updateDevice);

            }
        }, false);

        messageDialog.show();
    }

    /**
     * Reads the per-device safety setting. A device without an entry is treated as needing the
     * warning.
     */
    private boolean isTurnOnWarning() {
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
            return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
        }
        else {
            return true;
        }
    }
}
