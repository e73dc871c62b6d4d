/*
 * Shows one air fryer's live state on a circular temperature ring, a timer row and a three-button
 * bar, and turns the user's input into JSON patches for that device. State comes in through local
 * broadcasts and onResume, which re-read the device from the app's data source, store it in the
 * device field and call updateView. updateView posts six update methods that set labels, icons,
 * visibility and enabled flags from the device's status, tray and reachability. Every user action
 * deep-clones device, edits the clone and hands both to sendDevicePatch, which builds a patch from
 * old to new and passes it to the host activity that onAttach captured as DeviceStateUpdate.
 * Dialogs get their own clone and return it through deviceChangedCallBack, which is compared
 * against the dialogDevice snapshot taken when the dialog opened. The timer button and the button
 * bar share one lastClick timestamp for their 400 ms double-tap guard.
 */
package nl.daldevio.android.kitchen.control.aerofryer.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.github.fge.jsonpatch.JsonPatch;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;

import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar;
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SeekBarValueFormatter;
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar;
import nl.daldevio.android.hw.ui.view.toggle.OnToggleListener;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.aerofryer.preset.fragment.PresetSaveSelectDialogFragment;
import nl.daldevio.android.kitchen.control.aerofryer.preset.fragment.PresetSelectDialogFragment;
import nl.daldevio.android.kitchen.control.aerofryer.preset.helper.PresetHelper;
import nl.daldevio.android.kitchen.control.aerofryer.preset.helper.PresetHelpers;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.control.base.DeviceStateUpdate;
import nl.daldevio.android.kitchen.control.base.DeviceView;
import nl.daldevio.android.kitchen.control.timer.TargetTimeDialogFragment;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.enums.ActionAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.StatusAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;

import org.joda.time.DateTime;

/**
 * Besides the control screen, implements the DeviceView contract: the host can set an identifier
 * or device before state arrives, and getIdentifier decides which broadcasts this page reacts to.
 */
public class AerofryerControlFragment extends OverlayFragment implements DeviceView<Aerofryer> {
    /**
     * Page key passed as the third argument of getShopLoginUrlLocale when the recipes entry is
     * tapped.
     */
    public static final String URL_RECIPES_AEROFRYER = "cooking-kitchen";
    private static final String TAG = "AerofryerControlFragment";
    /**
     * Status-to-string-resource table for the ring's subtitle; static, so it is built once and
     * shared by every instance. Every status that updateDeviceSeekBar looks up is put in it.
     */
    private static final EnumDisplayMap map = new EnumDisplayMap();

    /**
     * Latest known device, replaced as a whole from the data source on each state broadcast and in
     * onResume, or by setDevice. Handlers never edit it: they clone it, edit the clone and use
     * this field as the base of the patch.
     */
    private Aerofryer device;
    /** The device as it was when the open dialog took its copy: the dialog's change is diffed against it. */
    private Aerofryer dialogDevice;
    /**
     * Identifier given by the host; getIdentifier falls back to it until device carries an
     * identifier of its own.
     */
    private String deviceIdentifier;

    /**
     * Host activity, cast in onAttach; every patch leaves the fragment through its
     * sendDevicePatch.
     */
    private DeviceStateUpdate<Aerofryer> stateUpdate;
    private View controlLayout;
    protected Rect rect = new Rect();
    private SwitchableCircularSeekbar deviceSeekBar;
    private View timerButtonLayout;
    private View timerButton;
    private View minusButton;
    private View plusButton;
    private TextView timerValue;
    private View savePresetLayout;
    private ImageView savePresetIcon;
    private TextView savePresetText;
    private View recipesLayout;
    private View noConnectionView;
    private ButtonBar bar;
    /**
     * Rebuilt in onCreateView with ids 0 (preset), 1 (keep warm) and 2 (start/stop); those ids are
     * what the update methods pass to getButtonForId and what buttonBarListener switches on.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    /**
     * Time of the last tap on the timer row or the button bar. It is written on every tap,
     * accepted or not, so taps at 0, 300 and 600 ms act only at 0: each later one is measured from
     * the tap just before it.
     */
    private long lastClick;
    private SpringDotsIndicator mPageIndicator;

    /**
     * Default kept until onCreateView reads the value from resources.
     */
    private int transitionTime = 300;

    /**
     * Older attach callback, kept next to the Context overload below; both do the same cast so the
     * host is captured whichever one the platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Unchecked cast: at runtime only the raw DeviceStateUpdate interface is checked, not
            // its Aerofryer type argument. A host without the interface fails here, at attach
            // time, with the message below.
            stateUpdate = (DeviceStateUpdate<Aerofryer>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement DeviceStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            stateUpdate = (DeviceStateUpdate<Aerofryer>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement DeviceStateUpdate");
        }
    }

    /**
     * Feedback for the CONNECTED broadcast; needs an attached activity as the Toast context.
     */
    private void onConnected() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Connected to the server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both arguments are read from the intent extras but only a fixed message is shown.
     */
    private void onConnectFailed(Throwable error, WebSocketResponse response) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Failed to connect to the server", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Broadcast receiver for connection and device state broadcasts.
     * Extracts new device state and updates the onscreen device
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No action, or a fragment no longer attached, ignores the broadcast altogether.
            if (intent.getAction() != null && getActivity() != null) {
                switch (intent.getAction()) {
                    // These strings must match the ones added to the IntentFilter in onResume, or
                    // the branch is never reached.
                    case "com.homewizrd.kitchen.CONNECTED":
                        onConnected();
                        break;
                    case "com.homewizrd.kitchen.CONNECT_FAILED":
                        onConnectFailed((Throwable) intent.getSerializableExtra("error"), (WebSocketResponse) intent.getSerializableExtra("response"));
                        break;
                    case "com.daldevio.kitchen.STATE_RECEIVED":
                        // Only the page of the selected device reacts; other pages in the pager
                        // keep their view. The device is read from the data source, not from the
                        // intent.
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Aerofryer) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                            // Recipe settings are applied only on a full state broadcast; a
                            // missing extra gives null and doRecipeAppLinking does nothing.
                            doRecipeAppLinking(intent.getStringExtra("recipe_app_linking_key"));
                        }
                        break;
                    case "com.daldevio.kitchen.PATCH_STATE_CHANGED":
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            // Same refresh as above but without recipe linking, so a patch echo
                            // cannot reapply a recipe.
                            device = (Aerofryer) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.v(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Dialogs return the edited device here. The difference is taken against the device as it was
     * when the dialog opened, so a state received meanwhile is not undone.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(KitchenDevice newDevice) {
            // The snapshot, not the current device, is the old side of the patch, so only the
            // fields the dialog changed are sent.
            sendDevicePatch(dialogDevice, newDevice);
        }
    };

    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onToggle(boolean on) {

            // Edits go on a clone so device still holds the last state the server reported until a
            // new one arrives.
            Aerofryer currentDevice = Aerofryer.deepClone(device);

            // With no device, state or status, or an unreachable device, the tap does nothing and
            // the ring keeps whatever position the user switched it to until the next updateView.
            if (currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable() && currentDevice.getState().getStatus() != null) {
                // Keep the toggle on when the tray is not inserted.
                if ((!currentDevice.getState().deviceIsTrayInserted() && currentDevice.getState().getStatus().equals(StatusAerofryerEnum.Idle)) ||
                        (!currentDevice.getState().deviceIsTrayInserted() && currentDevice.getState().getStatus().equals(StatusAerofryerEnum.CookingPaused))) {
                    // Reset toggle to previous state
                    deviceSeekBar.setChecked(true, true);

                } else {
                    // Standby plus on asks for Wake; off asks for Stop in any status. Switching on
                    // in any other status sets no action, so the clone equals device and an empty
                    // patch is sent.
                    if (currentDevice.getState().getStatus().equals(StatusAerofryerEnum.Standby) && on) {
                        currentDevice.getState().setAction(ActionAerofryerEnum.Wake);

                    } else if (!on) {
                        currentDevice.getState().setAction(ActionAerofryerEnum.Stop);
                    }

                    // Only the action field differs between the two devices here.
                    sendDevicePatch(device, currentDevice);
                }
            }
        }
    };

    private View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clone is taken before the double-tap check, so it is simply discarded when the
            // tap is ignored.
            Aerofryer currentDevice = Aerofryer.deepClone(device);

            // Ignores a tap within 400 ms of the previous tap on this row or on the button bar.
            if ((System.currentTimeMillis() - lastClick) > 400) {
                if (getActivity() != null && currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable()) {
                    FragmentManager fm = getActivity().getFragmentManager();
                    // The dialog edits currentDevice; a separate clone is stored as the base for
                    // the patch that comes back through deviceChangedCallBack.
                    TargetTimeDialogFragment browse = TargetTimeDialogFragment.newInstance(currentDevice, deviceChangedCallBack);
                    // Set before show so the snapshot is in place before the dialog can return a
                    // device.
                    dialogDevice = Aerofryer.deepClone(device);
                    browse.show(fm, "TargetTimeDialogFragment");
                }
            }
            // Written on every tap, including ignored ones.
            lastClick = System.currentTimeMillis();
        }
    };

    private View.OnClickListener minusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Parses the shown minutes by dropping the " min" suffix, so the label must be in the
            // form displayTimer writes; "12 min" gives 12 - 1 = 11.
            int valueLabel = Integer.valueOf(timerSubString()) - 1;
            // At 1 minute the label stays at 1 because 0 is outside 1..60.
            if (valueLabel > 0 && valueLabel <= 60) {
                // The label changes at once, before the device answers; the next updateTimerButton
                // writes the device's own value over it.
                timerValue.setText(displayTimer(valueLabel));
            }

            Aerofryer currentDevice = Aerofryer.deepClone(device);

            // The patch is based on the device's target time, not on the label. In Cooking the
            // label shows remaining time, so with 8 left and a target of 12 a tap shows 7 min and
            // sends a target of 11.
            if (currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable() && currentDevice.getState().getTargetTime() != null) {
                int lastTargetTime = currentDevice.getState().getTargetTime();
                lastTargetTime--;
                // A target of 1 would become 0, so nothing is sent; targets above 60 are also not
                // sent.
                if (lastTargetTime > 0 && lastTargetTime <= 60) {
                    currentDevice.getState().setTargetTime(lastTargetTime);
                    sendDevicePatch(device, currentDevice);
                }
            }
        }
    };

    private View.OnClickListener plusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same parsing as the minus button; "12 min" gives 13.
            int valueLabel = Integer.valueOf(timerSubString()) + 1;
            // At 60 the label stays at 60.
            if (valueLabel > 0 && valueLabel <= 60) {
                timerValue.setText(displayTimer(valueLabel));
            }

            Aerofryer currentDevice = Aerofryer.deepClone(device);
            if (currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable() && currentDevice.getState().getTargetTime() != null) {
                int lastTargetTime = currentDevice.getState().getTargetTime();
                lastTargetTime++;
                // A target of 60 would become 61, so nothing is sent and the device keeps 60.
                if (lastTargetTime > 0 && lastTargetTime <= 60) {
                    currentDevice.getState().setTargetTime(lastTargetTime);
                    sendDevicePatch(device, currentDevice);
                }
            }
        }
    };

    private View.OnClickListener savePresetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No double-tap guard here, unlike the timer row and the button bar.
            Aerofryer currentDevice = Aerofryer.deepClone(device);

            if (getActivity() != null && currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable()) {
                FragmentManager fm = getActivity().getFragmentManager();
                // The chosen preset comes back through deviceChangedCallBack and is diffed against
                // dialogDevice, set just below before show.
                PresetSaveSelectDialogFragment browse = PresetSaveSelectDialogFragment.newInstance(currentDevice, deviceChangedCallBack);
                dialogDevice = Aerofryer.deepClone(device);
                browse.show(fm, "PresetSaveSelectDialogFragment");

            }
        }
    };

    private View.OnClickListener recipesButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Asks the gateway connection for a URL for the recipes page in the app's locale; the
            // request is asynchronous and the listeners below run when it completes.
            EasyOnlineRequestHandler.getShopLoginUrlLocale(App.getInstance().getGatewayConnection(), "", URL_RECIPES_AEROFRYER, App.getLocale(), new com.android.volley.Response.Listener<UrlResponse>() {
                @Override
                public void onResponse(UrlResponse response) {
                    Log.w(TAG, "UrlResponse getShopLoginUrlLocale: " + response.getUrl());

                    // Opens the returned URL with ACTION_VIEW, so an app outside this one shows
                    // the page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getUrl()));
                    startActivity(intent);
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is only logged; the user sees no message.
                    Log.d(TAG, "ERROR getShopLoginUrlLocale: " + error);
                    // Volley leaves networkResponse null when no HTTP response came back, for
                    // example on a timeout, so the status code is logged only when one exists.
                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "Error status code getShopLoginUrlLocale: " + error.networkResponse.statusCode);
                    }
                }
            });
        }
    };

    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(CircularGradientSeekBar seekBar) {
            // Only the release of a drag sends a temperature; moves during the drag send nothing.
            Aerofryer currentDevice = Aerofryer.deepClone(device);

            // No temperature is sent while the device is in Standby or has no known status.
            if (deviceSeekBar.getValue() != null && currentDevice != null && currentDevice.getState() != null && currentDevice.getState().getStatus() != null &&
                    !currentDevice.getState().getStatus().equals(StatusAerofryerEnum.Standby)) {
                // getValue is the ring's progress turned into °C by seekBarValueFormatter, so it
                // lies in 80..200.
                currentDevice.getState().setTargetTemperature(deviceSeekBar.getValue().intValue());
                sendDevicePatch(device, currentDevice);

                if (currentDevice.getState().getTargetTemperature() != null) {
                    Log.w(TAG, "Check TargetTemperature: " + currentDevice.getState().getTargetTemperature() + "°C");
                }
            }
        }

        @Override
        public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
            // Moves by the user change nothing here; only a value of zero is logged.
            if (fromUser && deviceSeekBar.getValue() != null) {
                if (progress == 0) {
                    Log.v(TAG, "---Check progress: " + progress);
                }
            }
        }
    };

    /**
     * Maps the 80..200 °C range linearly onto the ring's progress scale: 120 degrees span the
     * whole scale, and the same class also builds the text in the middle of the ring.
     */
    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {
        @Override
        public int convertValueToProgress(Number value, int max) {
            // Scale size comes from getNMax here, while convertProgressToValue uses its max
            // argument; a value only round-trips to the same progress when the two are equal.
            int nMax = deviceSeekBar.getNMax();

            // Values outside the range are clamped: 60 °C shows as the start of the ring, 250 °C
            // as its end.
            if (value.intValue() < 80) {
                value = 80;
            } else if (value.intValue() > 200) {
                value = 200;
            }
            // With nMax 240 the factor is 2, so 180 °C gives (180 - 80) * 2 = 200.
            float factor = (float) nMax / 120;
            return Math.round(((float) value.intValue() - 80) * factor);
        }

        @Override
        public Number convertProgressToValue(int progress, int max) {
            // Inverse of the above: with max 240, progress 200 gives 200 / 2 + 80 = 180 °C.
            float factor = (float) max / 120;
            float value = ((float) progress / factor) + 80;
            // Step 1 rounds to whole degrees: progress 201 with factor 2 gives 180.5, which rounds
            // to 181.
            return round(value, 1);
        }

        // Rounds to the nearest multiple of step: with step 5, 183 gives round(36.6) = 37, then
        // 185.
        int round(float d, int step) {
            return Math.round(d / step) * step;
        }

        @Override
        public SpannableString convertProgressToDisplayString(@Nonnull SwitchableCircularSeekbar seekBar, int progress, int max) {
            // Stays empty when the device is missing, unreachable or has no target temperature in
            // the last branch.
            SpannableString spannableString = new SpannableString("");

            // Status is read from the device field, not from the ring; tray removal is checked
            // first, so it wins over any status.
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (!device.getState().deviceIsTrayInserted()) {
                    spannableString = new SpannableString(seekBar.getContext().getString(R.string.state_tray_removed));
                    // Smaller text for the tray message, in white over the whole string.
                    spannableString.setSpan(new RelativeSizeSpan(0.64f), 0, spannableString.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), 0);
                } else if (device.getState().getStatus() != null && (device.getState().getStatus().equals(StatusAerofryerEnum.Cooling) || device.getState().getStatus().equals(StatusAerofryerEnum.FinishedCooling))) {
                    spannableString = new SpannableString(seekBar.getContext().getString(R.string.status_cooling));
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), 0);

                } else if (device.getState().getStatus() != null && (device.getState().getStatus().equals(StatusAerofryerEnum.KeepingWarm) || device.getState().getStatus().equals(StatusAerofryerEnum.FinishedKeepingWarm))) {
                    spannableString = new SpannableString(seekBar.getContext().getString(R.string.status_keep_warm));
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), 0);

                } else if (device.getState().getStatus() != null && device.getState().getStatus().equals(StatusAerofryerEnum.Standby)) {
                    spannableString = new SpannableString(seekBar.getContext().getString(R.string.status_standby));
                    spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, spannableString.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), 0);

                } else if (device.getState().getTargetTemperature() != null) {
                    int value = (int) convertProgressToValue(progress, max);
                    spannableString = new SpannableString(value + "°C");
                    // Only the unit is shrunk: for "180°C" the span runs from index 3, the length
                    // of "180", to 5.
                    spannableString.setSpan(new RelativeSizeSpan(0.5f), String.valueOf(value).length(), spannableString.length(), 0);

                    if (progress == 0) {
                        Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", TargetTemperature: " + device.getState().getTargetTemperature());
                    }
                }
            }
            return spannableString;
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString value, int max) {
            // Text is never parsed back; this always reports progress 0.
            return 0;
        }
    };

    /**
     * Switches on the ids set in onCreateView: 0 opens the preset dialog, 1 flips keep warm, 2
     * starts or stops.
     */
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {

        @Override
        public void onButtonClick(ButtonEntry item) {

            // Shares lastClick with the timer row, so a tap on either within 400 ms of the other
            // is ignored.
            if ((System.currentTimeMillis() - lastClick) > 400
                    && getActivity() != null
                    && item.getId() != null) {
                Aerofryer currentDevice = Aerofryer.deepClone(device);

                if (currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable()) {

                    switch (item.getId()) {
                        case 0:
                            // No patch is sent for the preset button here; the dialog's result is
                            // sent through deviceChangedCallBack.
                            FragmentManager fm = getActivity().getFragmentManager();
                            PresetSelectDialogFragment browse = PresetSelectDialogFragment.newInstance(currentDevice, deviceChangedCallBack);
                            dialogDevice = Aerofryer.deepClone(device);
                            browse.show(fm, "PresetSelectDialogFragment");
                            break;
                        case 1:
                            // Flips the device's reported flag, not the button's label, and only
                            // on the clone; the patch below carries it.
                            currentDevice.getState().setEnableKeepWarm(!currentDevice.getState().deviceIsEnableKeepWarm());

                            break;
                        case 2:
                            StatusAerofryerEnum status = currentDevice.getState().getStatus();

                            Log.w(TAG, "Start Stop Button pressed, Status: " + status);

                            if (status != null) {
                                // Running states stop. CookingPaused is not among them, so a
                                // paused cook goes to the start branch below.
                                if (status.equals(StatusAerofryerEnum.Cooking) ||
                                        status.equals(StatusAerofryerEnum.FinishedCooking) ||
                                        status.equals(StatusAerofryerEnum.KeepingWarm) ||
                                        status.equals(StatusAerofryerEnum.FinishedKeepingWarm)) {
                                    currentDevice.getState().setAction(ActionAerofryerEnum.Stop);

                                } else if (status.equals(StatusAerofryerEnum.Idle) || status.equals(StatusAerofryerEnum.CookingPaused)) {
                                    // When the warning applies, currentDevice is left unchanged,
                                    // so the patch below is empty and the start is sent from the
                                    // dialog's yes handler.
                                    if (isTurnOnWarning()) {
                                        showSafetyDialog();
                                    } else {
                                        startCooking(currentDevice);
                                    }
                                }
                            }
                            break;
                    }

                    // Id 0 is left out because its dialog sends its own patch. For id 2 in a
                    // status matching neither branch, such as Standby, the clone is unchanged and
                    // the patch is empty.
                    if (item.getId() != 0) {
                        sendDevicePatch(device, currentDevice);
                    }
                }
            }
            // Written on every tap, accepted or ignored.
            lastClick = System.currentTimeMillis();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aerofryer_control, container, false);
        // onCreateView can run again for the same fragment when its view is recreated, so old
        // entries are dropped first.
        buttonEntries.clear();
        // The first argument is the id the rest of the class looks up; the entries show no preset,
        // keep warm off and start until a state arrives.
        ButtonEntry preset = new ButtonEntry(0, null, R.drawable.ic_preset_none, R.string.none, null, R.string.preset, null, false);
        ButtonEntry keepWarm = new ButtonEntry(1, null, R.drawable.ic_keep_warm_off, R.string.state_off, null, R.string.status_keep_warm, null, false);
        ButtonEntry startStop = new ButtonEntry(2, null, R.drawable.ic_start, R.string.start, null, R.string.status_cooking, null, false);

        buttonEntries.add(preset);
        buttonEntries.add(keepWarm);
        buttonEntries.add(startStop);

        bar = view.findViewById(R.id.buttonBar);
        // Layout refresh after handing the bar its buttons.
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        // Listener is set after the buttons so every entry reports to buttonBarListener.
        bar.setButtonListener(buttonBarListener);

        // Overrides the 300 ms default with the resource value.
        transitionTime = view.getResources().getInteger(R.integer.config_hw_anim_time);

        timerButtonLayout = view.findViewById(R.id.timerButtonLayout);
        timerButton = view.findViewById(R.id.timerButton);
        minusButton = view.findViewById(R.id.minusButton);
        plusButton = view.findViewById(R.id.plusButton);
        timerValue = view.findViewById(R.id.timerText);

        savePresetLayout = view.findViewById(R.id.savePresetLayout);
        savePresetIcon = view.findViewById(R.id.savePresetIcon);
        savePresetText = view.findViewById(R.id.savePresetText);
        recipesLayout = view.findViewById(R.id.recipesLayout);

        // The listener is on the layout, which is the view updateTimerButton makes clickable or
        // not; timerButton itself only changes look.
        timerButtonLayout.setOnClickListener(timerButtonListener);
        minusButton.setOnClickListener(minusButtonListener);
        plusButton.setOnClickListener(plusButtonListener);

        savePresetLayout.setOnClickListener(savePresetButtonListener);
        recipesLayout.setOnClickListener(recipesButtonListener);

        noConnectionView = view.findViewById(R.id.noConnectionLayout);

        // The formatter must be set for getValue and the display text to be in °C; the toggle
        // listener handles the on/off switch in the ring.
        deviceSeekBar = view.findViewById(R.id.circularSeekBar);
        deviceSeekBar.setSeekBarListener(seekBarChangeListener);
        deviceSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);
        deviceSeekBar.setToggleListener(toggleListener);

        // Kept for updateColorBackground, which paints it.
        controlLayout = view.findViewById(R.id.controlLayout);


        return view;
    }


    /**
     * Pager pages call this when they come into view; calling onResume refreshes the view and
     * registers the receiver for the newly shown page.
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
        if (getActivity() != null) {
            // The page indicator lives in the activity's layout, not in this fragment's;
            // updateColorBackground paints it.
            mPageIndicator = getActivity().findViewById(R.id.homeViewPagerIndicator);

            // Only the selected device's page reads fresh state here; others keep their view until
            // selected.
            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                device = (Aerofryer) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                updateView(device);
                Log.d(TAG, "onResume control, Aerofryer: " + device);

            }

            // Must list the same action strings the receiver switches on.
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction("com.homewizrd.kitchen.CONNECTED");
            ifilter.addAction("com.homewizrd.kitchen.CONNECT_FAILED");
            ifilter.addAction("com.daldevio.kitchen.STATE_RECEIVED");
            ifilter.addAction("com.daldevio.kitchen.PATCH_STATE_CHANGED");

            // Registered in onResume and removed in onPause, so only a resumed fragment reacts to
            // broadcasts. setUserVisibleHint also runs onResume, on a page that may already
            // listen: it is registered once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, ifilter);
        }
    }

    @Override
    public void onPause() {
        // Stops updates while paused; onResume registers the receiver again.
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    /**
     * Paints the control area, page indicator and navigation bar by status: red for cooking, blue
     * for cooling, black otherwise or when the device is unreachable. Only the selected device's
     * page does this, and only on API 21 or later, where setNavigationBarColor exists.
     */
    private void updateColorBackground(Aerofryer device) {
        if (getActivity() != null && getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier()) && Build.VERSION.SDK_INT >= 21) {
            // Change Navigation Bar color
            Window window = getActivity().getWindow();
            // Without this flag the window does not draw the system bar background, so
            // setNavigationBarColor would show no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (device != null && device.getState() != null && device.getState().getStatus() != null && device.isReachable()) {

                if (device.getState().getStatus().equals(StatusAerofryerEnum.Cooking) || device.getState().getStatus().equals(StatusAerofryerEnum.FinishedCooking)) {
                    controlLayout.setBackground(controlLayout.getResources().getDrawable(R.drawable.red_cooking_gradient));
                    mPageIndicator.setBackground(controlLayout.getResources().getDrawable(R.color.red_cooking));
                    window.setNavigationBarColor(window.getContext().getResources().getColor(R.color.red_cooking));

                } else if (device.getState().getStatus().equals(StatusAerofryerEnum.Cooling) || device.getState().getStatus().equals(StatusAerofryerEnum.FinishedCooling)) {
                    controlLayout.setBackground(controlLayout.getResources().getDrawable(R.drawable.blue_cooling_gradient));
                    mPageIndicator.setBackground(controlLayout.getResources().getDrawable(R.color.blue_cooling));
                    window.setNavigationBarColor(window.getContext().getResources().getColor(R.color.blue_cooling));

                } else {
                    controlLayout.setBackgroundColor(controlLayout.getResources().getColor(R.color.black));
                    mPageIndicator.setBackgroundColor(controlLayout.getResources().getColor(R.color.black));
                    window.setNavigationBarColor(window.getContext().getResources().getColor(R.color.black));
                }
            } else {
                controlLayout.setBackgroundColor(controlLayout.getResources().getColor(R.color.black));
                mPageIndicator.setBackgroundColor(controlLayout.getResources().getColor(R.color.black));
                window.setNavigationBarColor(window.getContext().getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Dims the save-preset entry and makes it untappable for a missing or unreachable device, and
     * in Cooling, FinishedCooling and Standby; any other status, including a missing one treated
     * as Unknown, enables it.
     */
    private void updateSavePresetButton(Aerofryer device) {
        if (device != null) {
            if (device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    // A missing status counts as Unknown, which is not in the dimmed list, so the
                    // entry stays usable.
                    StatusAerofryerEnum statusAerofryerEnum = device.getState().getStatus() != null ? device.getState().getStatus() : StatusAerofryerEnum.Unknown;
                    if (statusAerofryerEnum.equals(StatusAerofryerEnum.Cooling) || statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooling) || statusAerofryerEnum.equals(StatusAerofryerEnum.Standby)) {
                        savePresetIcon.setColorFilter(savePresetIcon.getResources().getColor(R.color.white50));
                        savePresetText.setTextColor(savePresetText.getResources().getColor(R.color.white50));

                        // A non-clickable view gets no taps, so savePresetButtonListener does not
                        // run.
                        savePresetLayout.setFocusable(false);
                        savePresetLayout.setClickable(false);
                    } else {
                        savePresetIcon.setColorFilter(savePresetIcon.getResources().getColor(R.color.white));
                        savePresetText.setTextColor(savePresetText.getResources().getColor(R.color.white));

                        savePresetLayout.setFocusable(true);
                        savePresetLayout.setClickable(true);
                    }
                }
            } else {
                savePresetIcon.setColorFilter(savePresetIcon.getResources().getColor(R.color.white50));
                savePresetText.setTextColor(savePresetText.getResources().getColor(R.color.white50));

                savePresetLayout.setFocusable(false);
                savePresetLayout.setClickable(false);
            }
        } else {
            savePresetIcon.setColorFilter(savePresetIcon.getResources().getColor(R.color.white50));
            savePresetText.setTextColor(savePresetText.getResources().getColor(R.color.white50));

            savePresetLayout.setFocusable(false);
            savePresetLayout.setClickable(false);
        }
    }

    /**
     * Sets the timer row: +/- visibility, which time is shown, whether the time dialog can open,
     * and a dimmed look without connection.
     */
    private void updateTimerButton(Aerofryer device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {

                StatusAerofryerEnum statusAerofryerEnum = device.getState().getStatus() != null ? device.getState().getStatus() : StatusAerofryerEnum.Unknown;

                // +/- show in Idle, Cooking and FinishedCooling's cooking twin FinishedCooking,
                // and in CookingPaused only with the tray out; with the tray in, CookingPaused
                // hides them.
                if (statusAerofryerEnum.equals(StatusAerofryerEnum.Idle) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.Cooking) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooking) ||
                        (!device.getState().deviceIsTrayInserted() && statusAerofryerEnum.equals(StatusAerofryerEnum.CookingPaused))) {
                    setViewVisible(minusButton, plusButton);
                } else {
                    setViewGone(minusButton, plusButton);
                }

                timerValue.setVisibility(View.VISIBLE);
                timerValue.setTextColor(timerValue.getResources().getColor(R.color.white));

                // Idle shows the target time; every other status shows the remaining time.
                if (statusAerofryerEnum.equals(StatusAerofryerEnum.Idle)) {
                    int targetTime = 0;
                    if (device.getState().getTargetTime() != null) {
                        targetTime = device.getState().getTargetTime();
                    }

                    // Values outside 1..60 leave the previous text, so a remaining time of 0 keeps
                    // the last minute count shown.
                    if (targetTime > 0 && targetTime <= 60) {
                        // displayTimer(12) gives "12 min", the form timerSubString expects.
                        timerValue.setText(displayTimer(device.getState().getTargetTime()));
                    }

                } else {
                    int remainingTime = 0;
                    if (device.getState().getRemainingTime() != null) {
                        remainingTime = device.getState().getRemainingTime();
                    }

                    if (remainingTime > 0 && remainingTime <= 60) {
                        timerValue.setText(displayTimer(device.getState().getRemainingTime()));
                    }
                }

                // Restores the normal background, since the unreachable branch swaps it for the
                // no-connection one.
                timerButton.setBackground(timerButton.getResources().getDrawable(R.drawable.rectangle_timer_long_button));

                // Only Idle lets the row open TargetTimeDialogFragment; in other statuses the
                // button is hidden but keeps its space.
                if (statusAerofryerEnum.equals(StatusAerofryerEnum.Idle)) {
                    timerButtonLayout.setFocusable(true);
                    timerButtonLayout.setClickable(true);
                    timerButton.setVisibility(View.VISIBLE);
                } else {
                    timerButtonLayout.setFocusable(false);
                    timerButtonLayout.setClickable(false);
                    timerButton.setVisibility(View.INVISIBLE);

                    // The time text is hidden too in Standby, Cooling and FinishedCooling; in the
                    // rest it stays visible with the remaining time.
                    if (statusAerofryerEnum.equals(StatusAerofryerEnum.Standby) ||
                            statusAerofryerEnum.equals(StatusAerofryerEnum.Cooling) ||
                            statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooling)) {
                        timerValue.setVisibility(View.INVISIBLE);
                    } else {
                        timerValue.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // No-connection look: button shown with its no-connection background, time hidden and
            // dimmed, row untappable, +/- removed.
            timerButton.setBackground(timerButton.getResources().getDrawable(R.drawable.rectangle_timer_long_button_no_connection));

            timerButton.setVisibility(View.VISIBLE);
            timerValue.setVisibility(View.INVISIBLE);
            timerValue.setTextColor(timerValue.getResources().getColor(R.color.white50));

            timerButtonLayout.setFocusable(false);
            timerButtonLayout.setClickable(false);

            setViewGone(minusButton, plusButton);
        }
    }

    /**
     * Sets the ring: enabled state, fill, pointer, toggle position and toggle availability, and
     * the subtitle, all from status and tray; an unreachable or missing device dims it and shows
     * the no-connection view.
     */
    private void updateDeviceSeekBar(Aerofryer device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                noConnectionView.setVisibility(View.GONE);
                deviceSeekBar.setAlpha(1f);

                AerofryerState state = device.getState();

                StatusAerofryerEnum statusAerofryerEnum = device.getState().getStatus() != null ? device.getState().getStatus() : StatusAerofryerEnum.Unknown;

                // Disabled in Standby, Cooling and FinishedCooling, and in KeepingWarmPaused with
                // the tray out.
                if (statusAerofryerEnum.equals(StatusAerofryerEnum.Standby) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.Cooling) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooling) ||
                        (!device.getState().deviceIsTrayInserted() && statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarmPaused))) {
                    deviceSeekBar.setEnabled(false, true);

                } else {
                    deviceSeekBar.setEnabled(true, true);
                    // Keep-warm statuses fill the whole ring instead of showing the target
                    // temperature.
                    if (statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarm) || statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedKeepingWarm)) {
                        deviceSeekBar.setProgress(deviceSeekBar.getNMax());
                        deviceSeekBar.fullyFill(true);

                    } else {
                        // Other statuses clear the full fill first, then show the target
                        // temperature if there is one.
                        deviceSeekBar.disableFullFill();
                        if (state.getTargetTemperature() != null) {
                            deviceSeekBar.setValue(device.getState().getTargetTemperature(), true);
                        }
                    }
                }

                // The pointer can only be dragged outside standby, cooling and every keep-warm
                // status.
                if (statusAerofryerEnum.equals(StatusAerofryerEnum.Standby) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.Cooling) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooling) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarm) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarmPaused) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedKeepingWarm)) {
                    deviceSeekBar.setPointerEnabled(false, true);
                } else {
                    deviceSeekBar.setPointerEnabled(true, true);
                }

                // The toggle shows on for every status but Standby.
                if (statusAerofryerEnum.equals(StatusAerofryerEnum.Standby)) {
                    deviceSeekBar.setChecked(false, true);
                } else {
                    deviceSeekBar.setChecked(true, true);
                }

                // The toggle can be used only in Standby, and in Idle with the tray in; in every
                // other case it is locked, which matches what toggleListener can send.
                if ((!device.getState().deviceIsTrayInserted() && statusAerofryerEnum.equals(StatusAerofryerEnum.Idle))) {
                    deviceSeekBar.setToggleEnabled(false, true);
                } else if (statusAerofryerEnum.equals(StatusAerofryerEnum.Standby) || statusAerofryerEnum.equals(StatusAerofryerEnum.Idle)) {
                    deviceSeekBar.setToggleEnabled(true, true);
                } else {
                    deviceSeekBar.setToggleEnabled(false, true);
                }

                // Show subtitle in the middle of the SeekBar
                if ((!device.getState().deviceIsTrayInserted() && statusAerofryerEnum.equals(StatusAerofryerEnum.Standby)) ||
                        (!device.getState().deviceIsTrayInserted() && statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarmPaused)) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.Idle) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.CookingPaused) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.Cooking) ||
                        statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooking)) {

                    // Every status in the condition above has an entry in map, so the lookup finds
                    // a resource id.
                    deviceSeekBar.setSubtitle(deviceSeekBar.getContext().getString(map.get(statusAerofryerEnum)));

                } else if (statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarm) || statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedKeepingWarm)) {
                    // Keep-warm statuses show the keep-warm temperature inside the
                    // current_temperature text instead of a status name.
                    deviceSeekBar.setSubtitle(deviceSeekBar.getContext().getString(R.string.current_temperature, state.getKeepWarmTemperature().toString()));

                } else if (statusAerofryerEnum.equals(StatusAerofryerEnum.Unknown)) {
                    deviceSeekBar.setSubtitle(deviceSeekBar.getContext().getString(R.string.unknown));

                } else {
                    // Remaining cases, such as Standby with the tray in or Cooling, get no
                    // subtitle.
                    deviceSeekBar.setSubtitle("");
                }
            }
        } else {
            // Without connection the no-connection view is shown and the ring is faded to 35% and
            // disabled.
            noConnectionView.setVisibility(View.VISIBLE);
            deviceSeekBar.setAlpha(0.35f);

            deviceSeekBar.setEnabled(false, true);
            deviceSeekBar.setSubtitle("");
        }
    }

    /**
     * Enables the preset button only in Idle and shows the icon and title of the device's preset,
     * or of None when it has none.
     */
    private void updatePresetButton(Aerofryer device) {
        ButtonEntry presetButton = bar.getButtonForId(0);
        if (presetButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {

                    StatusAerofryerEnum status = device.getState().getStatus() != null ? device.getState().getStatus() : StatusAerofryerEnum.Unknown;
                    if (status.equals(StatusAerofryerEnum.Idle)) {
                        presetButton.setEnabled(true);
                    } else {
                        presetButton.setEnabled(false);
                    }

                    // A missing preset is shown as None rather than leaving the last icon.
                    PresetHelper helper = PresetHelpers.get(device.getState().getPreset() != null ? device.getState().getPreset() : PresetAerofryerEnum.None);
                    presetButton.setDrawableResource(helper.getPresetIconResource());
                    presetButton.setTitleResource(helper.getPresetHeaderResource());
                }
            } else {
                presetButton.setEnabled(false);
            }
        }

        // The bar is told to redraw entry 0 even when the lookup found nothing.
        bar.notifyItemChanged(0);
    }

    /**
     * Shows keep warm as on or off from the device's flag and allows changing it only in Idle,
     * CookingPaused, Cooking and FinishedCooking.
     */
    private void updateKeepWarmButton(Aerofryer device) {
        ButtonEntry keepWarmButton = bar.getButtonForId(1);

        if (keepWarmButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {

                    if (device.getState().deviceIsEnableKeepWarm()) {
                        keepWarmButton.setTitleResource(R.string.state_on);
                        keepWarmButton.setDrawableResource(R.drawable.ic_keep_warm_on);
                    } else {
                        keepWarmButton.setTitleResource(R.string.state_off);
                        keepWarmButton.setDrawableResource(R.drawable.ic_keep_warm_off);
                    }

                    StatusAerofryerEnum statusAerofryerEnum = device.getState().getStatus() != null ? device.getState().getStatus() : StatusAerofryerEnum.Unknown;
                    if (statusAerofryerEnum.equals(StatusAerofryerEnum.Idle) ||
                            statusAerofryerEnum.equals(StatusAerofryerEnum.CookingPaused) ||
                            statusAerofryerEnum.equals(StatusAerofryerEnum.Cooking) ||
                            statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooking)) {
                        keepWarmButton.setEnabled(true);
                    } else {
                        keepWarmButton.setEnabled(false);
                    }
                }
            } else {
                keepWarmButton.setEnabled(false);
            }
        }
        // Redraws entry 1 of the bar with the new title, icon and enabled flag.
        bar.notifyItemChanged(1);
    }

    /**
     * Sets the start/stop button's label and whether it can be tapped from status and tray.
     */
    private void updateStartStopButton(Aerofryer device) {

        ButtonEntry startStopButton = bar.getButtonForId(2);

        if (startStopButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {

                    StatusAerofryerEnum statusAerofryerEnum = device.getState().getStatus() != null ? device.getState().getStatus() : StatusAerofryerEnum.Unknown;

                    // Standby and Idle read Start; every other status reads Stop.
                    if (statusAerofryerEnum.equals(StatusAerofryerEnum.Standby) || statusAerofryerEnum.equals(StatusAerofryerEnum.Idle)) {
                        startStopButton.setTitleResource(R.string.start);
                        startStopButton.setDrawableResource(R.drawable.ic_start);

                    } else {
                        startStopButton.setTitleResource(R.string.stop);
                        startStopButton.setDrawableResource(R.drawable.ic_stop);
                    }

                    // Tappable in Idle with the tray in and in the cooking and keep-warm statuses.
                    // Standby reads Start but is disabled, so the ring's toggle is the way to wake
                    // the device; CookingPaused reads Stop but is disabled too.
                    if ((device.getState().deviceIsTrayInserted() && statusAerofryerEnum.equals(StatusAerofryerEnum.Idle)) ||
                            (statusAerofryerEnum.equals(StatusAerofryerEnum.Cooking)) ||
                            (statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedCooking)) ||
                            (statusAerofryerEnum.equals(StatusAerofryerEnum.KeepingWarm)) ||
                            (statusAerofryerEnum.equals(StatusAerofryerEnum.FinishedKeepingWarm))) {

                        startStopButton.setEnabled(true);

                    } else {
                        startStopButton.setEnabled(false);
                    }
                }
            } else {
                startStopButton.setEnabled(false);
            }
        }
        bar.notifyItemChanged(2);
    }

    /**
     * Update the current device fragment view with new DeviceMap response or from patch call.
     *
     * @param device Device containing new desired state
     */
    private void updateView(final Aerofryer device) {
        // The runnable works on the device passed in, not on the field at run time, so a later
        // change to the field does not mix into this refresh.
        Runnable action = new Runnable() {
            @Override
            public void run() {

                updateSavePresetButton(device);
                updateDeviceSeekBar(device);
                updateTimerButton(device);
                updatePresetButton(device);
                updateKeepWarmButton(device);
                updateStartStopButton(device);
            }
        };
        // Posting to the main looper runs the updates on the UI thread, after the current call
        // returns, even when called from that thread.
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Builds a patch from oldDevice to newDevice and sends it with oldDevice through the host.
     * Nothing is sent when detached or without a host; two equal devices give an empty patch,
     * which is still sent.
     */
    private void sendDevicePatch(KitchenDevice oldDevice, KitchenDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            JsonPatch patch = LibObjectMapper.createPatch(oldDevice, newDevice);
            stateUpdate.sendDevicePatch((Aerofryer) oldDevice, patch);
        }
    }

    /**
     * Adds the minutes to midnight and reads the minute of the day, so 12 gives "12 min"; 1450
     * would wrap to "10 min", but callers pass only 1..60, where the output equals the input.
     */
    private String displayTimer(int targetTime) {
        return new DateTime().withTime(0, 0, 0, 0).plusMinutes(targetTime).getMinuteOfDay() + " min";
    }

    /**
     * Drops the last four characters, the " min" that displayTimer appends: "12 min" gives "12".
     */
    private String timerSubString() {
        String value = timerValue.getText().toString();
        return value.substring(0, value.length() - 4);
    }

    /**
     * Used by getIdentifier only until a device with an identifier is set.
     */
    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    /**
     * Prefers the device's own identifier and falls back to the one the host set.
     */
    @Override
    public String getIdentifier() {
        if (device != null && device.identifier != null) {
            return device.identifier;
        } else {
            return deviceIdentifier;
        }
    }

    /**
     * Only stores the device; the view is refreshed by the next onResume or state broadcast.
     */
    @Override
    public void setDevice(Aerofryer device) {
        this.device = device;
    }

    @Override
    public Aerofryer getDevice() {
        return device;
    }

    /**
     * Null-safe, so a view missing from the layout is skipped.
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

    /**
     * Only sets the Start action on the clone; the caller sends the patch.
     */
    private void startCooking(Aerofryer currentDevice) {
        if (currentDevice != null && currentDevice.getState() != null) {
            currentDevice.getState().setAction(ActionAerofryerEnum.Start);
        }
    }

    /**
     * Asks before starting. On yes it clones the current device again and re-checks the status, so
     * if the device left Idle or CookingPaused while the dialog was open, the patch carries no
     * start.
     */
    private void showSafetyDialog() {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(), R.string.dialog_safety_power_on_aerofryer_title, R.string.dialog_safety_power_on_aerofryer_content, R.string.dialog_yes, R.string.dialog_no, message -> {


                Aerofryer currentDevice = Aerofryer.deepClone(device);

                if (currentDevice != null && currentDevice.getState() != null && currentDevice.deviceIsReachable()) {
                    StatusAerofryerEnum status = currentDevice.getState().getStatus();
                    if (status != null && (status.equals(StatusAerofryerEnum.Idle) || status.equals(StatusAerofryerEnum.CookingPaused))) {
                        startCooking(currentDevice);
                    }

                    sendDevicePatch(device, currentDevice);
                }
            }, false);
            messageDialog.show();
        }
    }

    /**
     * Warns by default; only an explicit false stored for this device's identifier skips the
     * safety dialog.
     */
    private boolean isTurnOnWarning() {
        boolean warning = true;
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
            warning = App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
        }
        return warning;
    }

    /**
     * Applies settings from a recipe link key of the form "name=value&name=value". For example,
     * "target_time=12&target_temperature=180" sets 12 minutes and 180 °C. Parts are matched with
     * contains(), so the first name in the chain below that appears in a part wins, and
     * unrecognised names are ignored, and so is a part without a value or with a non-numeric
     * integer value.
     * For enable_keep_warm, anything but "true" (ignoring case) gives false.
     */
    private void doRecipeAppLinking(String recipeAppLinkingKey) {
        // A missing or empty key changes nothing and sends nothing.
        if (recipeAppLinkingKey != null && !recipeAppLinkingKey.isEmpty()) {
            // All parts go onto one clone, which is sent as a single patch after the last part.
            Aerofryer currentDevice = Aerofryer.deepClone(device);

            String[] part = recipeAppLinkingKey.split("&");
            for (int i = 0; i < part.length; i++) {
                Log.d(TAG, "--- part " + i + ": " + part[i]);
                // "target_time=12" splits into "target_time" and "12"; a bare "target_time" gives
                // one element, so value[1] throws and the catch below skips it.
                String[] value = part[i].split("=");

                try {
                    if (part[i].contains("target_time")) {
                        currentDevice.getState().setTargetTime(Integer.valueOf(value[1]));

                    } else if (part[i].contains("target_temperature")) {
                        currentDevice.getState().setTargetTemperature(Integer.valueOf(value[1]));

                    } else if (part[i].contains("enable_keep_warm")) {
                        currentDevice.getState().setEnableKeepWarm(Boolean.valueOf(value[1]));

                    } else if (part[i].contains("keep_warm_time")) {
                        currentDevice.getState().setKeepWarmTime(Integer.valueOf(value[1]));

                    } else if (part[i].contains("keep_warm_temperature")) {
                        currentDevice.getState().setKeepWarmTemperature(Integer.valueOf(value[1]));

                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // A part without a value, or with a number that doesn't parse, is skipped.
                }
                // The patch is sent once, after the last part has been applied.
                if (i == part.length - 1) {
                    // In Standby the same patch also asks the device to Wake.
                    if (currentDevice.getState().getStatus().equals(StatusAerofryerEnum.Standby)) {
                        currentDevice.getState().setAction(ActionAerofryerEnum.Wake);
                    }
                    sendDevicePatch(device, currentDevice);
                    Log.w(TAG, "*** sendDevicePatch, part " + i);
                }
            }
        }
    }

    /**
     * Finished variants share the text of their running state: FinishedCooking reads as cooking,
     * FinishedKeepingWarm as keep warm, FinishedCooling as cooling.
     */
    private static class EnumDisplayMap extends HashMap<StatusAerofryerEnum, Integer> {
        public EnumDisplayMap() {
            super();
            put(StatusAerofryerEnum.Standby, R.string.status_standby);
            put(StatusAerofryerEnum.Idle, R.string.status_idle);
            put(StatusAerofryerEnum.Cooking, R.string.status_cooking);
            put(StatusAerofryerEnum.CookingPaused, R.string.status_cooking_paused);
            put(StatusAerofryerEnum.FinishedCooking, R.string.status_cooking);
            put(StatusAerofryerEnum.KeepingWarm, R.string.status_keep_warm);
            put(StatusAerofryerEnum.KeepingWarmPaused, R.string.status_paused_keeping_warm);
            put(StatusAerofryerEnum.FinishedKeepingWarm, R.string.status_keep_warm);
            put(StatusAerofryerEnum.Cooling, R.string.status_cooling);
            put(StatusAerofryerEnum.FinishedCooling, R.string.status_cooling);
            put(StatusAerofryerEnum.Unknown, R.string.unknown);
        }
    }
}
