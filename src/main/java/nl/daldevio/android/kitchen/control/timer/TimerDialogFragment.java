/*
 * Sets or stops a device timer given as a time of day, held in timerDevice as minutes after
 * midnight, with 0 meaning none. onCreate reads the state's timer, onCreateView turns it into hour
 * and minute picker values, and updateView shows either the stored time with a stop button or the
 * pickers with a set button. setTimerAction writes the new timer into the state, notifies the
 * callback and redraws. A CoffeemakerState also has an enabled flag, while any other state counts
 * as enabled. A receiver registered in onResume and removed in onPause refreshes the subtitle on
 * clock changes.
 */
package nl.daldevio.android.kitchen.control.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.kitchen.ui.pager.VerticalViewPager;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.state.CoffeemakerState;

import org.joda.time.DateTime;

public class TimerDialogFragment extends BaseDialogFragment {

	// Constants
	public static final String TAG = "TimerDialogFragment";

	// Model
	private int timerDevice;
	private KitchenDevice device;
	private DeviceChangedCallBack deviceChangedCallback;
	private MaterialDialog messageDialog;

	// Views
	private View view;
	private TextView timerSubTitle;
	private TextView timerValue;
	private HwMaterialNumberPicker hourPicker;
	private HwMaterialNumberPicker minutePicker;
	private VerticalViewPager viewTimerFlipper;
	private ImageView closeButton;
	private Button timerButton;

	/**
	 * Both picker listeners redraw, so the subtitle follows the picked time as it scrolls.
	 */
	private NumberPicker.OnValueChangeListener hourPickerListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			updateView();
		}
	};

	private NumberPicker.OnValueChangeListener minutePickerListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			updateView();
		}
	};

	private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only clock ticks and clock or time-zone changes count; the other action in the
			// filter is ignored here. The subtitle is recomputed from the pickers only while no
			// timer is stored.
			boolean hasChangedTime = action != null && (action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED));
			if (hasChangedTime && timerDevice == 0) {
				updateTimerSubTitle(convertPickerToMinute(hourPicker.getValue(), minutePicker.getValue()));
			}
		}
	};

	public TimerDialogFragment() {
		// Required empty constructor
	}

	public static TimerDialogFragment newInstance(KitchenDevice device, final DeviceChangedCallBack deviceChangedCallback) {
		TimerDialogFragment fragment = new TimerDialogFragment();
		fragment.setDevice(device);
		fragment.setDeviceChangedCallback(deviceChangedCallback);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any null in the device, state or timer chain gives 0, so updateView shows the pickers.
		this.timerDevice = (getDevice() != null && getDevice().getState() != null && getDevice().getState().getTimer() != null) ? getDevice().getState().getTimer() : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_timer_card_dialog, container, false);
		final int transparent = inflater.getContext().getResources().getColor(R.color.transparent);

		timerSubTitle = view.findViewById(R.id.headerDescription);
		timerValue = view.findViewById(R.id.timerValue);
		closeButton = view.findViewById(R.id.closeButton);
		timerButton = view.findViewById(R.id.timerButton);
		hourPicker = view.findViewById(R.id.hourPicker);
		minutePicker = view.findViewById(R.id.minutePicker);

		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		// The hour and minute come from formatting and then parsing: 450 becomes "07:30", giving 7
		// and 30. With 0 the string is "24:00", giving 24 and 0.
		hourPicker.setValue(updateHourPicker(convertMinuteToTimeOfDay(timerDevice)));
		hourPicker.setBackgroundColor(transparent);
		hourPicker.setWrapSelectorWheel(false);
		hourPicker.setOnValueChangedListener(hourPickerListener);
		// Pads single digits, so 7 shows as 07.
		hourPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});

		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setValue(updateMinutePicker(convertMinuteToTimeOfDay(timerDevice)));
		minutePicker.setBackgroundColor(transparent);
		minutePicker.setWrapSelectorWheel(false);
		minutePicker.setOnValueChangedListener(minutePickerListener);
		minutePicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});

		viewTimerFlipper = view.findViewById(R.id.viewTimerFlipper);
		WizardPagerAdapterFrom wizardPagerAdapter = new WizardPagerAdapterFrom();
		viewTimerFlipper.setAdapter(wizardPagerAdapter);
		viewTimerFlipper.setEnabled(false);

		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setTimerAction();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		view.findViewById(R.id.cardTopLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click parameter named view hides the field, so the root is reached through
				// TimerDialogFragment.this. Toggling its flag off and on leaves it clickable while
				// the card top consumes the click.
				TimerDialogFragment.this.view.setClickable(false);
				TimerDialogFragment.this.view.setClickable(true);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration here is paired with unregistration in onPause, and both happen only when an
		// activity is attached.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_TIME_TICK);
		iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		iFilter.addAction(Intent.ACTION_TIME_CHANGED);
		iFilter.addAction("server_sync_result");

		if (getActivity() != null) {
			getActivity().registerReceiver(timeChangedReceiver, iFilter);
		}

		updateView();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (getActivity() != null) {
			getActivity().unregisterReceiver(timeChangedReceiver);
		}

		// Closes any safety dialog opened by showSafetyDialog when the fragment pauses.
		if (messageDialog != null) {
			messageDialog.dismiss();
		}
	}

	private void updateView() {

		timerSubTitle.setVisibility(View.VISIBLE);

		// An enabled stored time shows as text with the stop label, for example 450 as 07:30.
		// Otherwise the pickers are shown with the set label and the subtitle follows them, for
		// example 6 and 15 give 375 and 06:15.
		if (timerDevice != 0 && isTimerEnabled()) {
			viewTimerFlipper.setVisibility(View.INVISIBLE);
			timerValue.setVisibility(View.VISIBLE);

			timerValue.setText(convertMinuteToTimeOfDay(timerDevice));
			timerButton.setText(R.string.timer_stop_value_button);

			updateTimerSubTitle(timerDevice);
		} else {
			viewTimerFlipper.setVisibility(View.VISIBLE);
			timerValue.setVisibility(View.INVISIBLE);
			timerButton.setText(R.string.timer_set_value_button);

			updateTimerSubTitle(convertPickerToMinute(hourPicker.getValue(), minutePicker.getValue()));
		}

	}

	private void updateTimerSubTitle(int time) {
		String timer = getString(R.string.timer_subtitle, convertMinuteToTimeOfDay(time));
		timerSubTitle.setText(timer);
	}

	private String convertMinuteToTimeOfDay(int minutes) {
		// Adds the minutes to today's midnight in the default time zone and formats the result.
		// Any value landing on midnight, such as 0 or 1440, returns 24:00 rather than 00:00; the
		// minute-of-day test alone already implies the hour test.
		DateTime dateTime = new DateTime().withTime(0, 0, 0, 0).plusMinutes(minutes);
		if (dateTime.getHourOfDay() == 0 && dateTime.getMinuteOfDay() == 0) {
			return "24:00";
		} else {
			return dateTime.toString("HH:mm");
		}
	}

	private int updateHourPicker(String time) {
		// Both parsers split the HH:mm string from convertMinuteToTimeOfDay at its colon, taking
		// the hour before it and the minute after it.
		return Integer.parseInt(time.substring(0, time.indexOf(":")));
	}

	private int updateMinutePicker(String time) {
		return Integer.parseInt(time.substring(time.indexOf(":") + 1));
	}

	/**
	 * This is the same single-page adapter as in the target time dialog, reading the page from the
	 * inflated layout held in view.
	 */
	class WizardPagerAdapterFrom extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			int resId = 0;

			switch (position) {
				case 0:
					resId = R.id.timestampHolder;
					break;
			}

			return view.findViewById(resId);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isViewFromObject(View itemView, Object item) {
			return itemView == item;
		}
	}

	public int getTimerDevice() {
		return timerDevice;
	}

	public void setTimerDevice(int timerDevice) {
		this.timerDevice = timerDevice;
	}

	public KitchenDevice getDevice() {
		return device;
	}

	public void setDevice(KitchenDevice device) {
		this.device = device;
	}

	public DeviceChangedCallBack getDeviceChangedCallback() {
		return deviceChangedCallback;
	}

	public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallback) {
		this.deviceChangedCallback = deviceChangedCallback;
	}

	private String getIdentifier() {
		// Falls back to an empty string when there is no device or identifier; the result is used
		// as the key into the safety toggle map.
		if (device == null || device.identifier == null) {
			return "";
		}
		return device.identifier;
	}

	/**
	 * Toggles the timer. An active timer is cleared by turning off the enabled flag, while the
	 * stored minutes are written back unchanged; a state without that flag stores 0 instead.
	 * Otherwise the picker time is stored and enabled. With a null state, nothing happens.
	 */
	private void setTimerAction() {
		KitchenState coffeemakerState = getDevice().getState();
		if (coffeemakerState != null) {

			// Uses the same test as updateView, so the action matches the button label shown.
			if (timerDevice != 0 && isTimerEnabled()) {
				/* Clear */
				setTimerEnabled(false);
				if (!(coffeemakerState instanceof CoffeemakerState)) {
					setTimerDevice(0);
				}
				coffeemakerState.setTimer(getTimerDevice());
			} else {
				/* Set */
				setTimerEnabled(true);
				// For example, hours 7 and minutes 30 store 450.
				setTimerDevice(convertPickerToMinute(hourPicker.getValue(), minutePicker.getValue()));
				coffeemakerState.setTimer(getTimerDevice());
			}

			// The callback sees the already changed state. The redraw then follows the new values:
			// after a coffeemaker clear, timerDevice is still nonzero but the flag is off, so the
			// pickers reappear.
			if (getDeviceChangedCallback() != null) {
				getDeviceChangedCallback().deviceChanged(getDevice());
			}

			updateView();
		}
	}

	private boolean isTimerEnabled() {
		// For states other than CoffeemakerState this is always true, so a nonzero timerDevice
		// alone decides.
		if (getDevice().getState() instanceof CoffeemakerState) {
			return ((CoffeemakerState) getDevice().getState()).deviceIsTimerEnabled();
		}
		return true;
	}

	private void setTimerEnabled(boolean isEnabled) {
		// Does nothing for other states, which is why setTimerAction zeroes their minutes instead.
		if (getDevice().getState() instanceof CoffeemakerState) {
			((CoffeemakerState) getDevice().getState()).setTimerEnabled(isEnabled);
		}
	}

	private boolean isTurnOnWarning() {
		// Looks up a per-device Boolean in the safety toggle map, and a missing entry counts as
		// true. The null check comes before the second lookup is unboxed.
		if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
			return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
		}
		return true;
	}

	private void showSafetyDialog() {
		if (getActivity() != null) {
			// Yes reruns setTimerAction and No dismisses. The dialog is kept in messageDialog so
			// onPause can close it.
			messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(),
					R.string.dialog_safety_power_on_coffeemaker_title,
					R.string.dialog_safety_power_on_coffeemaker_content,
					R.string.dialog_yes,
					R.string.dialog_no,
					view -> setTimerAction(),
					view -> messageDialog.dismiss(),
					false);
			messageDialog.show();
		}
	}

	private int convertPickerToMinute(int hours, int minutes) {
		// Inverse of the HH:mm split: 23 and 59 give 1439, the largest pick, while 24 and 0 give
		// 1440, which formats back to 24:00.
		return hours * 60 + minutes;
	}

}
