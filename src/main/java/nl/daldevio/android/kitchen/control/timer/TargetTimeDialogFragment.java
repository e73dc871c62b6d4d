/*
 * Lets the user choose an air fryer target time of 1 to 60 minutes and writes it into the device's
 * AerofryerState. onCreateView builds the picker at 1 and then reads the stored target time into
 * timerDevice, which onResume pushes into the picker. The timer button copies the picker value
 * back into timerDevice and the state, notifies the callback and always dismisses. A one-page
 * pager shows a view taken from the inflated layout.
 */
package nl.daldevio.android.kitchen.control.timer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.viewpager.widget.PagerAdapter;

import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.kitchen.ui.pager.VerticalViewPager;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;

public class TargetTimeDialogFragment extends BaseDialogFragment {

	// Constants
	public static final String TAG = "TargetTimeDialogFragment";

	// Model
	private KitchenDevice device;
	private DeviceChangedCallBack deviceChangedCallback;
	private int timerDevice;

	// Views
	private View view;
	private HwMaterialNumberPicker minutePicker;
	private VerticalViewPager viewTimerFlipper;
	private ImageView closeButton;
	private Button timerButton;


	// OnValueChangeListener
	private NumberPicker.OnValueChangeListener minutePickerListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {}
	};

	public TargetTimeDialogFragment() {
		// Required empty constructor
	}

	public static TargetTimeDialogFragment newInstance(KitchenDevice device, DeviceChangedCallBack deviceChangedCallback) {
		TargetTimeDialogFragment fragment = new TargetTimeDialogFragment();
		fragment.setDevice(device);
		fragment.setDeviceChangedCallback(deviceChangedCallback);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_target_time_dialog, container, false);
		final int transparent = inflater.getContext().getResources().getColor(R.color.transparent);

		closeButton = view.findViewById(R.id.closeButton);
		timerButton = view.findViewById(R.id.timerButton);
		minutePicker = view.findViewById(R.id.minutePicker);
		minutePicker.setMinValue(1);
		minutePicker.setMaxValue(60);
		// This starting value is replaced in onResume by the stored target time.
		minutePicker.setValue(1);
		minutePicker.setBackgroundColor(transparent);
		// With wrapping off, scrolling stops at 1 and 60 instead of cycling around.
		minutePicker.setWrapSelectorWheel(false);
		minutePicker.setOnValueChangedListener(minutePickerListener);

		viewTimerFlipper = view.findViewById(R.id.viewTimerFlipper);
		WizardPagerAdapterFrom wizardPagerAdapter = new WizardPagerAdapterFrom();
		viewTimerFlipper.setAdapter(wizardPagerAdapter);
		viewTimerFlipper.setEnabled(false);

		timerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null state skips the write and the callback, but the dialog is dismissed
				// either way. Any state that is not an AerofryerState fails the cast.
				AerofryerState afState = (AerofryerState) getDevice().getState();
				if (afState != null) {
					setTimerDevice(minutePicker.getValue());
					afState.setTargetTime(getTimerDevice());

					if (getDeviceChangedCallback() != null) {
						getDeviceChangedCallback().deviceChanged(getDevice());
					}
				}
				/* Dismiss Fragment */
				dismiss();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Runs after the views exist, but the value reaches the picker only in onResume. A missing
		// target time falls back to 1, the picker's minimum. getDevice() is read without a null
		// check, so the device must be set before the view is created.
		this.timerDevice = (getDevice().getState() != null && ((AerofryerState) getDevice().getState()).getTargetTime() != null) ? ((AerofryerState) getDevice().getState()).getTargetTime() : 1;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Clears any click listener on the root view once it has been created.
		view.setOnClickListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		minutePicker.setValue(timerDevice);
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

	/**
	 * Serves one page, found by id in the already inflated layout rather than inflated and added
	 * to the collection; isViewFromObject matches pages by identity.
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
}
