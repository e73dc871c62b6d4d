/*
 * Shows and edits the settings of one linked kitchen appliance: its name, notification choices,
 * safety-warning flag, clock format, time sync, temperature unit and timezone, and can remove it
 * from the account. onCreate reads the appliance model from the arguments, looks up the cached
 * device and builds a private copy of the shared gateway connection aimed at that appliance.
 * onCreateView wires the listeners, starts up to three asynchronous requests and fills the view.
 * Clock, sync and unit changes go to the appliance at once as patches through the hosting
 * activity. Name and notification edits are held in fields and saved only when the toolbar's
 * navigation button runs saveDeviceSettings, while local broadcasts received during the resumed
 * state refresh the device and redraw.
 */
package nl.daldevio.android.kitchen.settings.devices.details;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.base.DeviceStateUpdate;
import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.device.DeviceHelper;
import nl.daldevio.android.kitchen.device.DeviceHelpers;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.devices.timezone.MyDevicesTimezoneFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.ui.ViewAnimationHelper;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response.DevicePackage;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.base.KitchenRequestHandler;
import nl.daldevio.android.link.library.kitchen.device.DeviceSettings;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.enums.ClockFormatEnum;
import nl.daldevio.android.link.library.kitchen.device.enums.TemperatureUnitEnum;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;
import nl.daldevio.android.link.library.kitchen.device.types.Coffeemaker;
import nl.daldevio.android.link.library.kitchen.device.types.Kettle;
import nl.daldevio.android.link.library.kitchen.device.version.KitchenVersion;
import nl.daldevio.android.notification.library.main.HWNotificationManager;
import nl.daldevio.android.notification.library.request.appliance.NotificationsSettingsResponse;
import nl.daldevio.android.notification.library.request.base.NotificationRequestHandler;

public class MyDevicesSettingsFragment extends OverlayFragment {

	/**
	 * Log tag taken from the simple class name, used by every Log call in this fragment.
	 */
	private static final String TAG = MyDevicesSettingsFragment.class.getSimpleName();

	/**
	 * Bundle key under which showTimezoneFragment hands the appliance model to the timezone
	 * screen.
	 */
	public static final String AUTH_GATEWAY_KEY = "auth_gateway_key";
	/**
	 * Bundle key under which showTimezoneFragment hands the per-appliance connection copy to the
	 * timezone screen.
	 */
	public static final String GATEWAY_CONNECTION_KEY = "gateway_connection_key";
    /**
     * Notification identifiers sent to and read from the notification service. The cooking and
     * keep-warm listeners pick one of them by appliance type, while the shake reminder identifier
     * is toggled without any type check.
     */
    public static final String KETTLE_FINISHED_BOILING = "kettle_finished_boiling";
    public static final String KETTLE_FINISHED_KEEPING_WARM = "kettle_finished_keeping_warm";
    public static final String AEROFRYER_FINISHED_COOKING = "aerofryer_finished_cooking";
    public static final String AEROFRYER_FINISHED_KEEPING_WARM = "aerofryer_finished_keeping_warm";
    public static final String AEROFRYER_SHAKE_REMINDER = "aerofryer_shake_reminder";
    public static final String COFFEEMAKER_FINISHED_BREWING = "coffeemaker_finished_brewing";
    public static final String COFFEEMAKER_FINISHED_KEEPING_WARM = "coffeemaker_finished_keeping_warm";

    /**
     * Hosting activity cast in onAttach; sendDevicePatch forwards appliance patches through it and
     * drops them while it is null.
     */
    private DeviceStateUpdate<KitchenDevice> stateUpdate;
	/**
	 * Appliance model from the fragment arguments. Most methods check it for null and then skip
	 * their work.
	 */
	private AuthGatewayModel authGateway;
	/**
	 * Cached device snapshot. It is replaced on each state broadcast and used as the old side of
	 * every patch the setting listeners build.
	 */
	private KitchenDevice device;
	/**
	 * Copy of the app-wide connection with its auth token cleared and its identifier set to this
	 * appliance. Rename, delete, firmware and timezone requests use it, and each of them is
	 * skipped while it is null.
	 */
	private GatewayConnection localConnection;
	/**
	 * Name at the time the screen opened. saveDeviceSettings compares it with updatedDeviceName to
	 * decide whether a rename request is needed.
	 */
	private String currentDeviceName;
	/**
	 * Name as currently typed, kept in step with the EditText by the text watcher.
	 */
	private String updatedDeviceName;
    /**
     * Notifications as loaded from the service. It stays null until the first successful response,
     * and saveDeviceSettings treats null as nothing to save.
     */
    private List<String> currentNotificationsList;
    /**
     * Working copy that the notification toggle listeners edit. It is created in the same response
     * that fills currentNotificationsList, so equals between the two shows whether the user
     * changed anything.
     */
    private List<String> updateNotificationList;

	/**
	 * Overlay shown while notification settings load; updateNotificationsView fades it out once
	 * they arrive.
	 */
	private View loadingView;
	private ProgressBar softwareVersionLoader;
	private ProgressBar timezoneLoader;
	private View timezoneRow;
	private View deviceOptionsRow;
	private View clockFormatRow;
	private View temperatureUnitRow;
	private View syncTimeRow;
	private View shakeReminderRow;
	private View clockFormatDivider;
	private View syncTimeDivider;
	private View temperatureUnitDivider;
	private View shakeReminderDivider;
	private ImageView icon;
	private ImageView rightArrow;
	private TextView type;
	private TextView cookingFinished;
	private TextView timezone;
	private EditText name;
	private TextView software;
	private TextView identifier;
	private SwitchButton warningToggle;
	private SwitchButton cookingFinishedToggle;
	private SwitchButton keepWarmFinishedToggle;
	private SwitchButton shakeReminderToggle;
	private SwitchButton syncTimeToggle;
	private AppCompatRadioButton hourFormat12;
	private AppCompatRadioButton hourFormat24;
	private AppCompatRadioButton celsiusUnit;
	private AppCompatRadioButton fahrenheitUnit;
	private AppCompatButton deleteDeviceButton;
	/**
	 * Context of the inflated root view, used for strings, toasts, dialogs and the local broadcast
	 * manager.
	 */
	private Context context;

	/**
	 * Called when the fragment is attached
	 *
	 * @param activity current activity
	 */
	@Override
	public void onAttach(Activity activity) {
		// The cast makes the host's DeviceStateUpdate available to sendDevicePatch; a host that
		// does not implement it fails here with a message naming the host.
		super.onAttach(activity);
		try {
			stateUpdate = (DeviceStateUpdate<KitchenDevice>) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "Activity must implement DeviceStateUpdate");
		}
	}

	/**
	 * Called when the fragment is attached
	 *
	 * @param context current application context
	 */
	@Override
	public void onAttach(Context context) {
		// Same cast as the Activity overload. With either overload the fragment cannot attach to a
		// host that lacks DeviceStateUpdate.
		super.onAttach(context);
		try {
			stateUpdate = (DeviceStateUpdate<KitchenDevice>) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + "Context must implement DeviceStateUpdate");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, authGateway, device and localConnection all stay null, and the
		// guarded requests and view updates later do nothing.
		if (getArguments() != null) {
			// The model is read under a literal key rather than under AUTH_GATEWAY_KEY.
			authGateway = (AuthGatewayModel) getArguments().getSerializable("auth_gateway_device_key");
			device = App.getInstance().getDeviceDataSource().getDevice(authGateway.getIdentifier());
			if (authGateway != null) {
				// Both names start equal, so leaving the screen without typing makes
				// saveDeviceSettings skip the rename.
				currentDeviceName = updatedDeviceName = authGateway.getName();
				// The shared connection is cloned by serialization, so clearing the token and
				// changing the identifier below leave the app-wide connection untouched.
				localConnection = deepClone(App.getInstance().getGatewayConnection());
				// The copy carries no auth token.
				localConnection.setAuthToken(null);
                // Points the copy at this appliance. deleteDeviceFromAccount later reads the
                // identifier back from the copy.
                localConnection.setIdentifier(authGateway.getIdentifier());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false; the fragment manager adds the returned view to the
		// container.
		View rootView = inflater.inflate(R.layout.fragment_my_devices_settings, container, false);
		// Captured here because the request callbacks and listeners below use this field for
		// strings and dialogs.
		context = rootView.getContext();

		loadingView = rootView.findViewById(R.id.loadingLayout);
		name = rootView.findViewById(R.id.name);
		type = rootView.findViewById(R.id.type);
		icon = rootView.findViewById(R.id.icon);
		software = rootView.findViewById(R.id.software);
		identifier = rootView.findViewById(R.id.identifier);
		cookingFinished = rootView.findViewById(R.id.cookingFinished);
		timezone = rootView.findViewById(R.id.timezone);
		timezoneRow = rootView.findViewById(R.id.timezoneRow);
		deviceOptionsRow = rootView.findViewById(R.id.deviceOptionsRow);
		clockFormatRow = rootView.findViewById(R.id.clockFormatRow);
		temperatureUnitRow = rootView.findViewById(R.id.temperatureUnitRow);
		syncTimeRow = rootView.findViewById(R.id.syncTimeRow);
		shakeReminderRow = rootView.findViewById(R.id.shakeReminderRow);
		cookingFinishedToggle = rootView.findViewById(R.id.cookingFinishedToggle);
		keepWarmFinishedToggle = rootView.findViewById(R.id.keepWarmFinishedToggle);
		shakeReminderToggle = rootView.findViewById(R.id.shakeReminderToggle);
		warningToggle = rootView.findViewById(R.id.warningToggle);
		syncTimeToggle = rootView.findViewById(R.id.syncTimeToggle);
		hourFormat12 = rootView.findViewById(R.id.hourFormat12);
		hourFormat24 = rootView.findViewById(R.id.hourFormat24);
		celsiusUnit = rootView.findViewById(R.id.celsiusUnit);
		fahrenheitUnit = rootView.findViewById(R.id.fahrenheitUnit);
		clockFormatDivider = rootView.findViewById(R.id.clockFormatDivider);
		syncTimeDivider = rootView.findViewById(R.id.syncTimeDivider);
		temperatureUnitDivider = rootView.findViewById(R.id.temperatureUnitDivider);
		shakeReminderDivider = rootView.findViewById(R.id.shakeReminderDivider);
		deleteDeviceButton = rootView.findViewById(R.id.deleteDeviceButton);
		softwareVersionLoader = rootView.findViewById(R.id.loadingSoftware);
		timezoneLoader = rootView.findViewById(R.id.loadingTimezone);
		rightArrow = rootView.findViewById(R.id.rightArrow);

		// Listeners are attached before updateView runs below. Its setChecked calls reach them
		// whenever the value changes. The notification toggles and the sync toggle avoid this by
		// detaching their listener while their loaded state is set.
		warningToggle.setOnCheckedChangeListener(warningToggleListener);
		syncTimeToggle.setOnCheckedChangeListener(syncTimeToggleListener);
        cookingFinishedToggle.setOnCheckedChangeListener(cookingFinishedToggleListener);
        keepWarmFinishedToggle.setOnCheckedChangeListener(keepWarmFinishedToggleListener);
        shakeReminderToggle.setOnCheckedChangeListener(shakeReminderToggleListener);

		hourFormat12.setOnClickListener(formatClockListener);
		hourFormat24.setOnClickListener(formatClockListener);

		celsiusUnit.setOnClickListener(temperatureUnitListener);
		fahrenheitUnit.setOnClickListener(temperatureUnitListener);

		// The editor-action listener only drops focus and hides the keyboard; the name itself is
		// tracked by the watcher added next.
		name.setOnEditorActionListener(deviceNameListener);
		name.addTextChangedListener(watcher);

		// The delete button only opens a confirmation dialog; the request starts when the user
		// confirms.
		deleteDeviceButton.setOnClickListener(deleteDeviceListener);

		// The three requests start before the view is filled. Their Volley callbacks arrive later
		// on the main thread and then update the loaders, toggles and text fields.
		getNotificationsSettings();
		getSoftwareVersion();
		getTimezoneSettings();
		updateToolbarView();
		// setText fires the text watcher, so updatedDeviceName is set to the model's name again
		// here.
		updateDeviceName();
		// Runs after the notification toggles' listeners are attached. Only the warning toggle can
		// call its listener here, and that happens only when the stored value differs from the
		// toggle's current state.
		updateView();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The receiver is registered only between onResume and onPause. Broadcasts sent while
		// paused are missed, and the view refreshes again only on the next broadcast.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.homewizrd.kitchen.CONNECTED");
		intentFilter.addAction("com.homewizrd.kitchen.CONNECT_FAILED");
		intentFilter.addAction("com.daldevio.kitchen.STATE_RECEIVED");
        intentFilter.addAction("com.daldevio.kitchen.PATCH_STATE_CHANGED");
		// The same receiver instance must be unregistered in onPause; registering it in onResume
		// keeps each resume/pause pair balanced.
		LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
	}

	/**
	 * Broadcast receiver for receiving update's
	 */
	private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts without an action and any that arrive after the fragment has left
			// its activity.
			if (intent.getAction() == null || getActivity() == null) return;
			switch (intent.getAction()) {
				case "com.homewizrd.kitchen.CONNECTED":
					onConnected();
					break;
				case "com.homewizrd.kitchen.CONNECT_FAILED":
					// Both extras are read as Serializable values; onConnectFailed currently only
					// shows a toast and does not use them.
					Throwable e = (Throwable) intent.getSerializableExtra("error");
					WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
					onConnectFailed(e, response);
					break;
				case "com.daldevio.kitchen.STATE_RECEIVED":
					// Re-reads the device by identifier so that later listener patches diff
					// against the newest state, then redraws from it.
					device = App.getInstance().getDeviceDataSource().getDevice(authGateway.getIdentifier());
					updateView();
					Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
					break;
                case "com.daldevio.kitchen.PATCH_STATE_CHANGED":
                    // Same refresh as for a received state, only logged at verbose level.
                    device = App.getInstance().getDeviceDataSource().getDevice(authGateway.getIdentifier());
                    updateView();
                    Log.v(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                    break;
			}
		}
	};

    /**
     * Implements an toggle listener for cooking finished notification
     */
    private CompoundButton.OnCheckedChangeListener cookingFinishedToggleListener = new CompoundButton.OnCheckedChangeListener() {
        // Adds or removes only the identifier that matches this appliance's type, and changes only
        // the in-memory working list. Nothing is sent until saveDeviceSettings runs.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The contains checks keep the list free of duplicates and turn repeated calls into
            // no-ops. For example, checking the toggle on a Kettle adds KETTLE_FINISHED_BOILING
            // once, and a second check changes nothing. Types with no case here leave the list
            // unchanged.
            switch (authGateway.getType()) {
                case Aerofryer:
                    if (!updateNotificationList.contains(AEROFRYER_FINISHED_COOKING) && isChecked) {
                        updateNotificationList.add(AEROFRYER_FINISHED_COOKING);
                    } else if (updateNotificationList.contains(AEROFRYER_FINISHED_COOKING) && !isChecked) {
                        updateNotificationList.remove(AEROFRYER_FINISHED_COOKING);
                    }
                    break;
                case Coffeemaker:
                    if (!updateNotificationList.contains(COFFEEMAKER_FINISHED_BREWING) && isChecked) {
                        updateNotificationList.add(COFFEEMAKER_FINISHED_BREWING);
                    } else if (updateNotificationList.contains(COFFEEMAKER_FINISHED_BREWING) && !isChecked) {
                        updateNotificationList.remove(COFFEEMAKER_FINISHED_BREWING);
                    }
                    break;
                case Kettle:
                    if (!updateNotificationList.contains(KETTLE_FINISHED_BOILING) && isChecked) {
                        updateNotificationList.add(KETTLE_FINISHED_BOILING);
                    } else if (updateNotificationList.contains(KETTLE_FINISHED_BOILING) && !isChecked) {
                        updateNotificationList.remove(KETTLE_FINISHED_BOILING);
                    }
                    break;
            }
        }
    };

    /**
     * Implements an toggle listener for keep warm finished notification
     */
    private CompoundButton.OnCheckedChangeListener keepWarmFinishedToggleListener = new CompoundButton.OnCheckedChangeListener() {
        // Works like the cooking listener, with the keep-warm identifier for the appliance type.
        // It also edits only updateNotificationList.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (authGateway.getType()) {
                case Aerofryer:
                    if (!updateNotificationList.contains(AEROFRYER_FINISHED_KEEPING_WARM) && isChecked) {
                        updateNotificationList.add(AEROFRYER_FINISHED_KEEPING_WARM);
                    } else if (updateNotificationList.contains(AEROFRYER_FINISHED_KEEPING_WARM) && !isChecked) {
                        updateNotificationList.remove(AEROFRYER_FINISHED_KEEPING_WARM);
                    }
                    break;
                case Coffeemaker:
                    if (!updateNotificationList.contains(COFFEEMAKER_FINISHED_KEEPING_WARM) && isChecked) {
                        updateNotificationList.add(COFFEEMAKER_FINISHED_KEEPING_WARM);
                    } else if (updateNotificationList.contains(COFFEEMAKER_FINISHED_KEEPING_WARM) && !isChecked) {
                        updateNotificationList.remove(COFFEEMAKER_FINISHED_KEEPING_WARM);
                    }
                    break;
                case Kettle:
                    if (!updateNotificationList.contains(KETTLE_FINISHED_KEEPING_WARM) && isChecked) {
                        updateNotificationList.add(KETTLE_FINISHED_KEEPING_WARM);
                    } else if (updateNotificationList.contains(KETTLE_FINISHED_KEEPING_WARM) && !isChecked) {
                        updateNotificationList.remove(KETTLE_FINISHED_KEEPING_WARM);
                    }
                    break;
            }
        }
    };

    /**
     * ShakeReminder notification toggle listener
     */
    private CompoundButton.OnCheckedChangeListener shakeReminderToggleListener = new CompoundButton.OnCheckedChangeListener() {
        // Toggles the shake reminder identifier without checking the type. updateView hides this
        // row for coffeemakers and kettles.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!updateNotificationList.contains(AEROFRYER_SHAKE_REMINDER) && isChecked) {
                updateNotificationList.add(AEROFRYER_SHAKE_REMINDER);
            } else if (updateNotificationList.contains(AEROFRYER_SHAKE_REMINDER) && !isChecked) {
                updateNotificationList.remove(AEROFRYER_SHAKE_REMINDER);
            }
        }
    };

	/**
	 * Implements an toggle listener for safety warnings
	 */
	private CompoundButton.OnCheckedChangeListener warningToggleListener = new CompoundButton.OnCheckedChangeListener() {
		// The safety warning flag is stored locally, keyed by the appliance identifier, and
		// persisted on every change. It is neither sent to the appliance nor handled by
		// saveDeviceSettings.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().put(authGateway.getIdentifier(), isChecked);
			App.getInstance().getSettings().storeSettings();
		}
	};

	/**
	 * Implements an toggle listener for time sync
	 */
	private CompoundButton.OnCheckedChangeListener syncTimeToggleListener = new CompoundButton.OnCheckedChangeListener() {
		// The sync row is shown only for coffeemakers, which is why the clone is cast to
		// Coffeemaker.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The clone receives the new value, so the patch built from the difference to the
			// unchanged device contains only the time-sync field.
			Coffeemaker clonedDevice = (Coffeemaker) KitchenDevice.deepClone(device);
			if (clonedDevice != null && clonedDevice.getState() != null) {
				clonedDevice.getState().setTimeSyncEnabled(isChecked);
				sendDevicePatch(device, clonedDevice);
			}
		}
	};

	private View.OnClickListener formatClockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a loaded device state the click changes neither the radio buttons nor the
			// appliance.
			if (device != null && device.getState() != null) {
				// Unknown stays selected only if the click came from a view other than the two
				// radios. updateClockFormat then leaves the radios as they are.
				ClockFormatEnum clockFormat = ClockFormatEnum.Unknown;
				if (v.equals(hourFormat12)) {
					clockFormat = ClockFormatEnum.hour12;
				} else if (v.equals(hourFormat24)) {
					clockFormat = ClockFormatEnum.hour24;
				}
				// The radios are updated before the patch is sent, so the screen shows the choice
				// without waiting for the appliance.
				updateClockFormat(clockFormat);

				// The clone is changed, not the cached device, so createPatch sees a difference
				// only in the clock format.
				Coffeemaker clonedDevice = (Coffeemaker) KitchenDevice.deepClone(device);
				if (clonedDevice != null && clonedDevice.getState() != null) {
					clonedDevice.getState().setClockFormat(clockFormat);
					sendDevicePatch(device, clonedDevice);
				}
			}
		}
	};

	/**
	 * Kettle counterpart of the clock listener. The unit row is shown only for kettles, which is
	 * why the clone is cast to Kettle.
	 */
	private View.OnClickListener temperatureUnitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (device != null && device.getState() != null) {
				TemperatureUnitEnum temperatureUnit = TemperatureUnitEnum.Unknown;
				if (v.equals(celsiusUnit)) {
					temperatureUnit = TemperatureUnitEnum.Celsius;
				} else if (v.equals(fahrenheitUnit)) {
					temperatureUnit = TemperatureUnitEnum.Fahrenheit;
				}
				// Updates the radios before the patch goes out, as the clock listener does.
				updateTemperatureUnit(temperatureUnit);

				// Clone-and-modify again keeps the patch limited to the temperature unit.
				Kettle clonedDevice = (Kettle) KitchenDevice.deepClone(device);
				if (clonedDevice != null && clonedDevice.getState() != null) {
					clonedDevice.getState().setTemperatureUnit(temperatureUnit);
					sendDevicePatch(device, clonedDevice);
				}
			}
		}
	};

	/**
	 * Ends editing on done, go, next or the back key. The name is already held by the text
	 * watcher, so this listener saves nothing.
	 */
	private TextView.OnEditorActionListener deviceNameListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_GO
					|| actionId == EditorInfo.IME_ACTION_NEXT
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

				name.clearFocus();
				// Turning focusability off and back on drops focus without leaving the field
				// unfocusable for the next tap.
				name.setFocusable(false);
				name.setFocusableInTouchMode(false);

				name.setFocusable(true);
				name.setFocusableInTouchMode(true);

				Utils.closeKeyboard(context, name);
			}
			// Returning true for every action, including the ones not handled above, keeps the
			// default editor behaviour from running.
			return true;
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Each edit overwrites the pending name, including the setText from updateDeviceName.
			// An emptied field gives an empty string, not null.
			updatedDeviceName = s.toString();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Attached to the timezone row only after the timezone request finishes, on success or on
	 * error, so the row cannot be tapped while that request is running.
	 */
	private View.OnClickListener timezoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTimezoneFragment();
		}
	};

	private View.OnClickListener deleteDeviceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The yes action reuses deleteDeviceFromAccountRetry, which also serves as the retry
			// action of the delete error dialog. No is given a null listener.
			showMessageDialog(context.getString(R.string.delete_device), context.getString(R.string.dialog_content_delete_device),
					context.getString(R.string.dialog_yes), context.getString(R.string.dialog_no), deleteDeviceFromAccountRetry, null);
		}
	};

	/**
	 * Retry action of the rename error dialog. It repeats the rename with the name as currently
	 * typed.
	 */
	private View.OnClickListener renameDeviceSettingsRetry = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			renameDeviceSettings();
		}
	};

	private View.OnClickListener deleteDeviceFromAccountRetry = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			deleteDeviceFromAccount();
		}
	};

	/**
	 * Retry action of the failed-load dialog. It repeats the full load, which resets both
	 * notification lists on success.
	 */
	private View.OnClickListener getNotificationsSettingsRetry = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getNotificationsSettings();
		}
	};

	private View.OnClickListener editNotificationsSettingsRetry = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The progress dialog is shown again because the error path dismissed it before this
            // retry was offered.
            showLoadingProgress(null, context.getString(R.string.saving));
            editNotificationsSettings(updateNotificationList);
		}
	};

	/**
	 * Skipped when the fragment is detached, leaving the toolbar as it was.
	 */
	private void updateToolbarView() {
		if (getActivity() != null) {
			Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
			// The title shows the name from when the screen opened and is not changed while the
			// user types.
			ToolbarHelper.setTitle(toolbar, currentDeviceName);
			// The navigation button runs saveDeviceSettings instead of going straight back, so
			// leaving through the toolbar saves pending name and notification edits first.
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveDeviceSettings();
				}
			});
		}
	}

	private void updateDeviceName() {
		if (authGateway != null) {
			// Copies the model's name into the field; the text watcher then updates
			// updatedDeviceName.
			name.setText(authGateway.getName());
		}
	}

	private void updateView() {
		if (authGateway != null) {
			// The helper for the appliance type supplies the icon and the type label.
			DeviceHelper deviceHelper = DeviceHelpers.get(authGateway.getType());
			icon.setImageResource(deviceHelper.getDeviceImageResource());
			type.setText(deviceHelper.getDeviceNameResource());
			// Shows the part of the identifier after the first slash. For "abc/123", indexOf gives
			// 3, so "123" is shown. With no slash, indexOf gives -1, the start is 0 and the whole
			// identifier is shown.
			identifier.setText(authGateway.getIdentifier().substring(authGateway.getIdentifier().indexOf("/") + 1));

			// Appliances without a stored flag show the warning toggle as on (see
			// isTurnOnWarning).
			warningToggle.setChecked(isTurnOnWarning());

			// Coffeemakers get the clock and time-sync rows and kettles get the temperature-unit
			// row, and both hide the shake reminder row. Other types keep the rows as the layout
			// declares them.
			if (authGateway.getType().equals(AuthGatewayTypeEnum.Coffeemaker)) {
				clockFormatDivider.setVisibility(View.VISIBLE);
				clockFormatRow.setVisibility(View.VISIBLE);
                syncTimeDivider.setVisibility(View.VISIBLE);
                syncTimeRow.setVisibility(View.VISIBLE);
				cookingFinished.setText(R.string.brewing_finished);
				shakeReminderDivider.setVisibility(View.GONE);
				shakeReminderRow.setVisibility(View.GONE);

				// Used when no device state is cached: 24-hour clock and sync off.
				ClockFormatEnum clockFormat = ClockFormatEnum.hour24;
				boolean isTimeSyncEnabled = false;
				if (device != null && device.getState() != null) {
					// Casting to CoffeemakerState relies on the model's type agreeing with the
					// cached device's type.
					clockFormat = ((CoffeemakerState) device.getState()).getClockFormat();
					isTimeSyncEnabled = ((CoffeemakerState) device.getState()).deviceIsTimeSyncEnabled();
				}
				// The clock radios have click listeners, not checked-change listeners, so setting
				// them here sends no patch.
				updateClockFormat(clockFormat);
				// Showing the appliance's own value sends no patch (nor needs the service yet).
				syncTimeToggle.setOnCheckedChangeListener(null);
				syncTimeToggle.setChecked(isTimeSyncEnabled);
				syncTimeToggle.setOnCheckedChangeListener(syncTimeToggleListener);
			} else if (authGateway.getType().equals(AuthGatewayTypeEnum.Kettle)) {
				temperatureUnitDivider.setVisibility(View.VISIBLE);
				temperatureUnitRow.setVisibility(View.VISIBLE);
				cookingFinished.setText(R.string.boiling_finished);
				shakeReminderDivider.setVisibility(View.GONE);
				shakeReminderRow.setVisibility(View.GONE);

				// Celsius is shown while no kettle state is cached.
				TemperatureUnitEnum temperatureUnit = TemperatureUnitEnum.Celsius;
				if (device != null && device.getState() != null) {
					temperatureUnit = ((KettleState) device.getState()).getTemperatureUnit();
				}
				// As with the clock radios, setChecked on the unit radios triggers no patch.
				updateTemperatureUnit(temperatureUnit);
			}
		}
	}

	/**
	 * Only informs the user; the toast text is not taken from string resources.
	 */
	private void onConnected() {
		Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The error and response are accepted but not shown; the user sees a fixed toast.
	 */
	private void onConnectFailed(Throwable t, WebSocketResponse response) {
		Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
	}

    private void updateNotificationsView() {
        final int loadingViewVisibility;
        // While nothing has loaded, the target is VISIBLE; once the list exists, it is GONE.
        if (currentNotificationsList == null) {
            loadingViewVisibility = View.VISIBLE;
        } else {
            loadingViewVisibility = View.GONE;
        }

        // The fade runs only after the list has loaded and only when the overlay is not already at
        // the target visibility. Repeated calls after the fade do nothing.
        if (currentNotificationsList != null && loadingView != null && loadingViewVisibility != loadingView.getVisibility()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Show or hide the view.
                    ViewAnimationHelper.fadeViewBetweenVisibleAndGone(loadingView, loadingViewVisibility);
                }
            };

            // Posted on the overlay itself with a 200 ms delay, so the change runs later on that
            // view's message queue.
            loadingView.postDelayed(runnable, 200);
        }
    }

	private void updateClockFormat(ClockFormatEnum clockFormat) {
		// Null maps to Unknown, which matches no case below, so the radios keep whatever state
		// they had.
		if (clockFormat == null) clockFormat = ClockFormatEnum.Unknown;
		switch (clockFormat) {
			case hour12:
				hourFormat12.setChecked(true);
				hourFormat24.setChecked(false);
				break;
			case hour24:
				hourFormat12.setChecked(false);
				hourFormat24.setChecked(true);
				break;
		}
	}

	private void updateTemperatureUnit(TemperatureUnitEnum temperatureUnit) {
		// Null falls back to Celsius, while Unknown matches no case and leaves the radios
		// unchanged.
		if (temperatureUnit == null) temperatureUnit = TemperatureUnitEnum.Celsius;
		switch (temperatureUnit) {
			case Celsius:
				celsiusUnit.setChecked(true);
				fahrenheitUnit.setChecked(false);
				break;
			case Fahrenheit:
				celsiusUnit.setChecked(false);
				fahrenheitUnit.setChecked(true);
				break;
		}
	}

	private void sendDevicePatch(KitchenDevice oldDevice, KitchenDevice newDevice) {
		// The patch is dropped if the fragment has left its activity or no host was cast in
		// onAttach. The old device is passed too, together with the patch LibObjectMapper builds
		// from the difference between the two objects.
		if (getActivity() != null && stateUpdate != null) {
			stateUpdate.sendDevicePatch(oldDevice, LibObjectMapper.createPatch(oldDevice, newDevice));
		}
	}

	/**
	 * Saves the updated settings and navigates back to previous screen
	 */
	public void saveDeviceSettings() {
		// Navigates back directly only when the name is unchanged and the notifications are either
		// not loaded or unchanged. A list that never loaded therefore never blocks leaving the
		// screen.
		if (updatedDeviceName.equals(currentDeviceName) && (currentNotificationsList == null || currentNotificationsList.equals(updateNotificationList))) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		} else {
            // A rename goes first, and its success callback saves the notifications too if they
            // changed. Only when the name is unchanged are the notifications saved here on their
            // own.
            if (!updatedDeviceName.equals(currentDeviceName)) {
                renameDeviceSettings();
            } else if (!currentNotificationsList.equals(updateNotificationList)) {
                showLoadingProgress(null, context.getString(R.string.saving));
                editNotificationsSettings(updateNotificationList);
            }
		}
	}

    /**
     * Gets the enabled notifications of the appliance from our API.
     */
    private void getNotificationsSettings() {
        // Uses the notification manager's own connection, project and app ids, not
        // localConnection; only the appliance identifier comes from the model.
        if (authGateway != null && authGateway.getIdentifier() != null) {

            NotificationRequestHandler.INSTANCE.getNotificationSettingsForAppliance(HWNotificationManager.Companion.getConnection(),
                    HWNotificationManager.Companion.getProjectId(),
                    HWNotificationManager.Companion.getAppId(),
                    authGateway.getIdentifier(),
                    new Response.Listener<NotificationsSettingsResponse>() {
                        @Override
                        public void onResponse(NotificationsSettingsResponse response) {
                            Log.w(TAG, "GetNotifications Response: " + response);
                            // A response without notifications is treated as an empty list, so the
                            // contains and equals calls that follow never see null.
                            currentNotificationsList = response.getNotifications() != null ? response.getNotifications() : new ArrayList<String>();
                            // A serialized copy, so toggling edits the working list without
                            // touching the loaded one. saveDeviceSettings depends on that
                            // difference to detect changes.
                            updateNotificationList = deepClone(currentNotificationsList);

                            // Only the identifier for this appliance's type counts. For example, a
                            // Kettle whose list holds only COFFEEMAKER_FINISHED_BREWING shows the
                            // cooking toggle off.
                            if ((currentNotificationsList.contains(AEROFRYER_FINISHED_COOKING) && authGateway.getType().equals(AuthGatewayTypeEnum.Aerofryer)) ||
                                    (currentNotificationsList.contains(COFFEEMAKER_FINISHED_BREWING) && authGateway.getType().equals(AuthGatewayTypeEnum.Coffeemaker)) ||
                                    (currentNotificationsList.contains(KETTLE_FINISHED_BOILING) && authGateway.getType().equals(AuthGatewayTypeEnum.Kettle))) {
                                // The listener is detached while the loaded value is set, so
                                // showing it does not edit updateNotificationList, then it is
                                // attached again.
                                cookingFinishedToggle.setOnCheckedChangeListener(null);
                                cookingFinishedToggle.setChecked(true);
                                cookingFinishedToggle.setOnCheckedChangeListener(cookingFinishedToggleListener);
                            } else {
                                cookingFinishedToggle.setOnCheckedChangeListener(null);
                                cookingFinishedToggle.setChecked(false);
                                cookingFinishedToggle.setOnCheckedChangeListener(cookingFinishedToggleListener);
                            }
                            // Same type-matched check for the keep-warm toggle, also set with its
                            // listener detached.
                            if ((currentNotificationsList.contains(AEROFRYER_FINISHED_KEEPING_WARM) && authGateway.getType().equals(AuthGatewayTypeEnum.Aerofryer)) ||
                                    (currentNotificationsList.contains(COFFEEMAKER_FINISHED_KEEPING_WARM) && authGateway.getType().equals(AuthGatewayTypeEnum.Coffeemaker)) ||
                                    (currentNotificationsList.contains(KETTLE_FINISHED_KEEPING_WARM) && authGateway.getType().equals(AuthGatewayTypeEnum.Kettle))) {
                                keepWarmFinishedToggle.setOnCheckedChangeListener(null);
                                keepWarmFinishedToggle.setChecked(true);
                                keepWarmFinishedToggle.setOnCheckedChangeListener(keepWarmFinishedToggleListener);
                            } else {
                                keepWarmFinishedToggle.setOnCheckedChangeListener(null);
                                keepWarmFinishedToggle.setChecked(false);
                                keepWarmFinishedToggle.setOnCheckedChangeListener(keepWarmFinishedToggleListener);
                            }
                            // Checked from the list with no type check; for non-fryers the row is
                            // hidden by updateView.
                            if (currentNotificationsList.contains(AEROFRYER_SHAKE_REMINDER)) {
                                shakeReminderToggle.setOnCheckedChangeListener(null);
                                shakeReminderToggle.setChecked(true);
                                shakeReminderToggle.setOnCheckedChangeListener(shakeReminderToggleListener);
                            } else {
                                shakeReminderToggle.setOnCheckedChangeListener(null);
                                shakeReminderToggle.setChecked(false);
                                shakeReminderToggle.setOnCheckedChangeListener(shakeReminderToggleListener);
                            }

                            // Fades out the loading overlay now that currentNotificationsList is
                            // set.
                            updateNotificationsView();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Offers retry, which reloads, or back through the base class's
                            // onBackClickedDialog.
                            showMessageDialog(context.getString(R.string.dialog_title_server_error), context.getString(R.string.dialog_message_setup_generic_request_error),
                                    context.getString(R.string.dialog_retry), context.getString(R.string.dialog_back), getNotificationsSettingsRetry, onBackClickedDialog);
                            if (error != null && error.networkResponse != null) {
                                // The raw error body is decoded with the platform default charset
                                // for logging only.
                                Log.w(TAG, "Error GetNotifications: " + new String(error.networkResponse.data));
                            }
                        }
                    });
        } else {
            Log.d(TAG, "-- GetNotifications, authGateway or device identifier is null: " + authGateway);
        }
    }

    /**
     * Updates the user's enabled notifications on the appliance.
     */
    private void editNotificationsSettings(List<String> notifications) {
        if (authGateway != null && authGateway.getIdentifier() != null) {
            // A presized array lets toArray fill and return that same array.
            String[] updatedNotificationsList = new String[notifications.size()];
            updatedNotificationsList = notifications.toArray(updatedNotificationsList);

            NotificationRequestHandler.INSTANCE.editEnabledNotifications(HWNotificationManager.Companion.getConnection(),
                    HWNotificationManager.Companion.getProjectId(),
                    HWNotificationManager.Companion.getAppId(),
                    authGateway.getIdentifier(),
                    updatedNotificationsList, new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                            Log.w(TAG, "EditNotifications Response: " + response);
                            // Success ends the save: the progress dialog from the caller is
                            // dismissed and the screen is left.
                            dismissLoadingDialog();
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();
                            // The retry action shows the progress dialog again before resending
                            // the working list.
                            showMessageDialog(context.getString(R.string.dialog_title_server_error), context.getString(R.string.dialog_save_error_message),
                                    context.getString(R.string.dialog_retry), context.getString(R.string.dialog_cancel), editNotificationsSettingsRetry, onBackClickedDialog);
                            if (error != null && error.networkResponse != null) {
                                Log.w(TAG, "Error EditNotifications: " + new String(error.networkResponse.data));
                            }
                        }
                    });
        } else {
            Log.d(TAG, "-- EditNotifications, authGateway or device identifier is null: " + authGateway);
        }
    }

	/**
	 * Renames the user's appliance.
	 */
	private void renameDeviceSettings() {
		// Without the connection copy nothing happens: no progress and no navigation.
		if (localConnection != null) {
			// This progress dialog stays up if the success path chains into
			// editNotificationsSettings, which dismisses it when that request ends.
			showLoadingProgress(null, context.getString(R.string.saving));
			EasyOnlineRequestHandler.renameAppliance(localConnection, updatedDeviceName,
					new Response.Listener<AuthGatewayModel>() {
						@Override
						public void onResponse(AuthGatewayModel response) {
							Log.v(TAG, "-- Rename authGateway: " + response.getName());
                            // Only a loaded and changed list is sent. A list that never loaded is
                            // skipped and the screen is left straight after the rename.
                            if (currentNotificationsList != null && !currentNotificationsList.equals(updateNotificationList)) {
                                // If the user has altered his/her notifications, then save them.
                                editNotificationsSettings(updateNotificationList);
                            } else {
                                // If the user has not altered his/her notifications, then exit the screen.
                                dismissLoadingDialog();
                                if (getActivity() != null) {
                                    getActivity().onBackPressed();
                                }
                            }
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoadingDialog();
							// The message is the status code and the error message (or the error's
							// text) on separate lines when a network response exists. Without one
							// it is only the error's text, and it is empty when error is null.
							String errorMessage = "";
							if (error != null) {
								errorMessage = error.networkResponse != null ? error.networkResponse.statusCode + "\n" +
										(error.getMessage() != null ? error.getMessage() : error.toString()) : error.toString();
								Log.d(TAG, "ERROR RenameDevice: " + error);
							}
							// The retry sends the name as currently typed, so edits made before
							// retrying are used.
							showMessageDialog(context.getString(R.string.dialog_title_server_error),
									context.getString(R.string.request_error_save_settings_message, errorMessage),
									context.getString(R.string.dialog_retry), context.getString(R.string.dialog_cancel),
									renameDeviceSettingsRetry, onBackClickedDialog);
						}
					});
		}
	}

	/**
	 * Deletes the device from the user's account.
	 */
	private void deleteDeviceFromAccount() {
		if (localConnection != null) {
			showLoadingProgress(null, context.getString(R.string.loading));
			// The identifier comes from the connection copy, set from the model in onCreate.
			EasyOnlineRequestHandler.unlinkApplianceFromAccount(localConnection, localConnection.getIdentifier(),
					new Response.Listener<DevicePackage>() {
						@Override
						public void onResponse(DevicePackage response) {
							Log.v(TAG, "Check device package response: " + response);
							dismissLoadingDialog();

							// After the server unlinks the appliance, it is also removed from the
							// local data source.
							DeviceDataSource deviceDataSource = App.getInstance().getDeviceDataSource();
							// Looked up again by identifier rather than taken from the field, so
							// the current cached instance is removed.
							KitchenDevice device = deviceDataSource.getDevice(localConnection.getIdentifier());
							if (device != null) {
								deviceDataSource.removeDevice(device);

								// If the removed appliance was the selected one, selection moves
								// to the first remaining device in the data source.
								if (device.getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
									App.getInstance().setLastSelectedDevice(deviceDataSource.getFirstDevice());
								}
							}

							if (getActivity() != null) {
								getActivity().onBackPressed();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();
							String errorMessage = "";
							if (error != null) {
								errorMessage = error.networkResponse != null ? error.networkResponse.statusCode + "\n" +
										(error.getMessage() != null ? error.getMessage() : error.toString()) : error.toString();
								Log.d(TAG, "ERROR DeleteDevice: " + error);
							}
							// Cancel has a null action, while retry repeats the whole delete
							// request.
							showMessageDialog(context.getString(R.string.request_error_title),
									context.getString(R.string.request_error_message, errorMessage),
									context.getString(R.string.dialog_retry), context.getString(R.string.dialog_cancel),
									deleteDeviceFromAccountRetry, null);
						}
					});
		}
	}

	/**
	 * Gets the device's software version.
	 */
	private void getSoftwareVersion() {
		if (localConnection != null) {
			// Both paths hide the loader and show the version field, so the row never stays stuck
			// in loading.
			KitchenRequestHandler.getFirmwareVersion(localConnection, new Response.Listener<KitchenVersion>() {
				@Override
				public void onResponse(KitchenVersion deviceVersion) {
					softwareVersionLoader.setVisibility(View.GONE);
					software.setVisibility(View.VISIBLE);
					// A null version leaves whatever text the layout gave the field.
					if (deviceVersion.getVersion() != null) {
						software.setText(deviceVersion.getVersion());
					}
					Log.v(TAG, "DeviceVersion Settings: " + deviceVersion.getVersion());
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					softwareVersionLoader.setVisibility(View.GONE);
					software.setVisibility(View.VISIBLE);
					software.setText(R.string.unknown);
					if (error != null && error.networkResponse != null) {
						Log.w(TAG, "Error GetFirmwareVersion: " + new String(error.networkResponse.data));
					}
				}
			});
		}
	}

	/**
	 * Gets the device's timezone settings.
	 */
	private void getTimezoneSettings() {
		if (localConnection != null) {
			// Both paths make the timezone row clickable, so the timezone screen can be opened
			// even when the current value is unknown.
			KitchenRequestHandler.getTimezoneSettings(localConnection, new Response.Listener<DeviceSettings>() {
				@Override
				public void onResponse(DeviceSettings deviceSettings) {

					timezoneLoader.setVisibility(View.GONE);
					timezone.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
					// Shows the timezone string exactly as the appliance reports it.
					timezone.setText(deviceSettings.getTimezone());
					timezoneRow.setOnClickListener(timezoneListener);

					Log.v(TAG, "Timezone Settings: " + deviceSettings.getTimezone());
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					timezoneLoader.setVisibility(View.GONE);
					timezone.setVisibility(View.VISIBLE);
					rightArrow.setVisibility(View.VISIBLE);
					timezone.setText(R.string.unknown);
					timezoneRow.setOnClickListener(timezoneListener);

					if (error != null && error.networkResponse != null) {
						Log.w(TAG, "Error getTimezoneSettings: " + new String(error.networkResponse.data));
					}
				}
			});
		}
	}

	/**
	 * Opens the timezone selector screen.
	 */
	private void showTimezoneFragment() {
		// The timezone screen receives the same model and connection copy, not fresh ones.
		Bundle bundle = new Bundle();
		bundle.putSerializable(AUTH_GATEWAY_KEY, authGateway);
		bundle.putSerializable(GATEWAY_CONNECTION_KEY, localConnection);

		Fragment timezoneFragment = new MyDevicesTimezoneFragment();
		timezoneFragment.setArguments(bundle);
		// Navigation goes through loadFragment from the base class.
		loadFragment(timezoneFragment);
	}

	/**
	 * Deep-clones a GatewayConnection through serialization, so changes to the copy
	 * don't affect the original object.
	 *
	 * @param object GatewayConnection object to clone
	 * @return cloned object, or null if cloning failed
	 */
	private static GatewayConnection deepClone(GatewayConnection object) {
		// Serialization round trip: writes the object into an in-memory byte array and reads a new
		// instance back. Every reachable field must be Serializable.
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(object);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
			ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
			return (GatewayConnection) objectInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    /**
     * Deep-clones a List<String> through serialization, so changes to the copy
     * don't affect the original list.
     *
     * @param object List<String> object to clone
     * @return cloned object, or null if cloning failed
     */
    private static List<String> deepClone(List<String> object) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(object);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            return (List<String>) objectInputStream.readObject();
        } catch (Exception e) {
            // On failure null is returned, and the toggle listeners would then have no working
            // list to edit.
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Reads the locally stored safety flag for this appliance.
	 */
	private boolean isTurnOnWarning() {
		// A missing entry means the user never changed the toggle, so the method falls through to
		// true.
		if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(authGateway.getIdentifier()) != null) {
			return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(authGateway.getIdentifier());
		}

		return true;
	}
}
