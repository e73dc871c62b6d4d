/*
 * Edits a kettle's keep-warm setting through an on/off toggle and a minutes value moved by minus
 * and plus steppers. onCreate copies the device's KettleState into keepWarmTime and
 * isKeepWarmEnabled. Every listener changes only those two fields and then redraws from them.
 * Nothing reaches the device until save writes both fields into that same state object, notifies
 * the callback and closes the dialog. The device and callback come in through newInstance and must
 * be set before onCreate reads the state.
 */
package nl.daldevio.android.kitchen.control.kettle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;

public class KeepWarmDialogFragment extends BaseDialogFragment {

	// Constants
	public static final String TAG = "KeepWarmDialogFragment";

	/**
	 * The steppers move in 5-minute steps within 5..120. A start value off that grid stays off it:
	 * 7 steps to 12, 17 and so on, and a step stops at 5 or 120. A start value of 0 (no set time)
	 * leaves minus disabled, and plus moves it to 5.
	 */
	private static final int MINIMUM_TARGET_TIME = 5;
	private static final int MAXIMUM_TARGET_TIME = 120;
	private static final int INTERVAL_TARGET_TIME = 5;

	// Model
	private int keepWarmTime;
	private boolean isKeepWarmEnabled;
	private KitchenDevice device;
	private DeviceChangedCallBack deviceChangedCallback;

	// Views
	private ProgressBar keepWarmProgress;
	private TextView keepWarmTimeValue;
	private Button saveButton;
	private View minusButton, plusButton, keepWarmLayout;
	private ImageView closeButton;
	private SwitchButton keepWarmToggle;

	// OnCheckedChangeListener
	private CompoundButton.OnCheckedChangeListener keepWarmToggleListener = new CompoundButton.OnCheckedChangeListener() {
		// Stores the new flag, then fades or restores the stepper area and recomputes both
		// steppers, since updateButton enables them only while the toggle is checked.
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isKeepWarmEnabled = isChecked;
			updateLayout();
			updateButton();
		}
	};

	// OnClickListeners
	private View.OnClickListener saveButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			saveKeepWarm();
		}
	};

	private View.OnClickListener closeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};

	private View.OnClickListener minusButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			// These are the same conditions under which updateButton enables this button; after
			// the step, updateView redraws the value, the progress bar and both buttons.
			if (keepWarmToggle.isChecked() && keepWarmTime > MINIMUM_TARGET_TIME) {
				keepWarmTime = Math.max(keepWarmTime - INTERVAL_TARGET_TIME, MINIMUM_TARGET_TIME);
				updateView();
			}
		}
	};

	private View.OnClickListener plusButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Mirrors the minus guard; once the value reaches 120 the guard ignores clicks and
			// updateButton disables plus.
			if (keepWarmToggle.isChecked() && keepWarmTime < MAXIMUM_TARGET_TIME) {
				keepWarmTime = Math.min(keepWarmTime + INTERVAL_TARGET_TIME, MAXIMUM_TARGET_TIME);
				updateView();
			}
		}
	};

	public KeepWarmDialogFragment() {
		// Required empty constructor
	}

	public static KeepWarmDialogFragment newInstance(KitchenDevice device, DeviceChangedCallBack deviceChangedCallBack) {
		KeepWarmDialogFragment fragment = new KeepWarmDialogFragment();
		fragment.setDevice(device);
		fragment.setDeviceChangedCallback(deviceChangedCallBack);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no device or no state the fields keep their defaults, 0 minutes and disabled. The
		// state is cast to KettleState, so any other state type throws here.
		if (getDevice() != null && getDevice().getState() != null) {
			KettleState state = (KettleState) getDevice().getState();
			this.keepWarmTime = state.getKeepWarmSetTime() != null ? state.getKeepWarmSetTime() : 0;
			this.isKeepWarmEnabled = state.deviceIsKeepWarmEnabled();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_keep_warm_card_dialog, container, false);

		closeButton = view.findViewById(R.id.closeButton);
		keepWarmLayout = view.findViewById(R.id.keepWarmLayout);
		minusButton = view.findViewById(R.id.minusButton);
		plusButton = view.findViewById(R.id.plusButton);
		keepWarmTimeValue = view.findViewById(R.id.keepWarmTimeValue);
		keepWarmProgress = view.findViewById(R.id.keepWarmProgress);
		keepWarmToggle = view.findViewById(R.id.keepWarmToggle);
		saveButton = view.findViewById(R.id.saveButton);

		closeButton.setOnClickListener(closeButtonListener);
		minusButton.setOnClickListener(minusButtonListener);
		plusButton.setOnClickListener(plusButtonListener);
		keepWarmToggle.setOnCheckedChangeListener(keepWarmToggleListener);
		saveButton.setOnClickListener(saveButtonListener);

		// Giving the card's top area a click listener makes it consume its own clicks; the body
		// only turns the root's clickable flag off and back on, so the root ends up clickable.
		view.findViewById(R.id.cardTopLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.setClickable(false);
				view.setClickable(true);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws everything from the fields, both after the view is first built and on every
		// later resume.
		updateView();
	}

	private void updateView() {

		updateLayout();
		updateButton();

		setProgressForward(keepWarmTime);
		keepWarmTimeValue.setText(keepWarmTime + "m");

		// Kept after updateButton, which read the toggle's old checked state; when this call
		// changes it, keepWarmToggleListener runs and recomputes the layout and buttons with the
		// new state.
		keepWarmToggle.setChecked(isKeepWarmEnabled);

	}

	private void updateButton() {

		// MINUS
		if (keepWarmTime <= MINIMUM_TARGET_TIME) {
			enableOrDisableView(minusButton, false);
		} else {
			enableOrDisableView(minusButton, keepWarmToggle.isChecked());
		}

		// PLUS
		if (keepWarmTime >= MAXIMUM_TARGET_TIME) {
			enableOrDisableView(plusButton, false);
		} else {
			enableOrDisableView(plusButton, keepWarmToggle.isChecked());
		}
	}

	private void updateLayout() {

		// Only fades the area; the steppers' enabled state comes from updateButton.
		if (isKeepWarmEnabled) {
			keepWarmLayout.setAlpha(1f);
		} else {
			keepWarmLayout.setAlpha(0.35f);
		}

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

	private void saveKeepWarm() {
		// Writes both fields into the device's current state object in place. With a null state
		// nothing is written; with no callback the state is still changed but the dialog stays
		// open.
		KettleState state = (KettleState) getDevice().getState();
		if (state != null) {
			state.setKeepWarmSetTime(keepWarmTime);
			state.setKeepWarmEnabled(isKeepWarmEnabled);

			if (getDeviceChangedCallback() != null) {
				getDeviceChangedCallback().deviceChanged(getDevice());

				// Exit
				this.dismiss();
			}
		}
	}

	private void setProgressForward(int progress) {
		// Passes the raw minutes, so the bar's scale is set by whatever maximum the layout gives
		// it.
		keepWarmProgress.setProgress(progress);
	}

	private void enableOrDisableView(View view, boolean isEnabled) {

		if (isEnabled) {
			view.setAlpha(1f);
			view.setEnabled(true);

		} else {
			view.setAlpha(0.35f);
			view.setEnabled(false);
		}
	}
}
