/*
 * Dialog that saves the fryer's current cooking settings into one of eight preset slots. Its
 * header shows the current target temperature and time, and a three-column grid lists the eight
 * savable presets (None is left out), each showing that slot's stored values. Tapping a tile
 * copies target time, temperature and the keep-warm values from the device state into a new
 * config, writes it to the matching slot, reports the device through the callback and closes. The
 * device and callback must be set, normally through newInstance, before the view is created,
 * because onCreateView hands the device to the adapter and onResume reads its state.
 */
package nl.daldevio.android.kitchen.control.aerofryer.preset.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.control.aerofryer.preset.adapter.PresetTileAdapter;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.kitchen.ui.NoScrollGridLayoutManager;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerPresetConfig;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;

public class PresetSaveSelectDialogFragment extends BaseDialogFragment {
    public static final String TAG = "PresetSaveSelectDialogFragment";

    private Aerofryer device;
    private DeviceChangedCallBack deviceChangedCallback;
    private RecyclerView presetSelectList;
    /**
     * Starts as an empty adapter with zero items; onCreateView replaces it with the populated one.
     */
    private PresetTileAdapter adapter = new PresetTileAdapter();
    private ImageView backButton;
    private TextView presetProgram;

    public static PresetSaveSelectDialogFragment newInstance(Aerofryer aerofryer, DeviceChangedCallBack callback) {
        PresetSaveSelectDialogFragment fragment = new PresetSaveSelectDialogFragment();
        fragment.setDevice(aerofryer);
        fragment.setDeviceChangedCallback(callback);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_save_preset_select, container, false);
        // With three columns, the eight tiles fill two full rows plus a third row of two.
        GridLayoutManager layoutManager = new NoScrollGridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        presetSelectList = view.findViewById(R.id.presetSelectList);
        presetSelectList.setLayoutManager(layoutManager);
        presetProgram = view.findViewById(R.id.presetProgram);
        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(backButtonClickListener);

        // The adapter receives the device object itself, so each tile reads that device's state
        // when it is bound; getActivity supplies the inflation context.
        adapter = new PresetTileAdapter(getActivity(), getPresetAerofryerList(), device, adapterClickListener);
        presetSelectList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If onClickListeners will not be used view wont consume them so you end up interacting with views below
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the header whenever the dialog resumes, after onCreateView has assigned
        // presetProgram.
        updateView();
    }

    /**
     * Formats the current target temperature and time into the header, or shows the unknown string
     * when the state or either value is null; getDevice must return a device here.
     */
    private void updateView() {
        AerofryerState state = getDevice().getState();

        String temperature;
        String time;
        String program = presetProgram.getContext().getString(R.string.unknown);
        if (state != null &&
                state.getTargetTemperature() != null &&
                state.getTargetTime() != null) {
            temperature = String.valueOf(state.getTargetTemperature());
            time = String.valueOf(state.getTargetTime());
            program = presetProgram.getContext().getString(R.string.preset_cooking_program, temperature, time);
        }
        presetProgram.setText(program);
    }

    private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            dismiss();
        }
    };

    private View.OnClickListener adapterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tile's view holder sets this preset tag; a click on a view without one is
            // ignored and the dialog stays open.
            if (v.getTag() instanceof PresetAerofryerEnum) {
                AerofryerState state = getDevice().getState();
                PresetAerofryerEnum buttonPreset = (PresetAerofryerEnum)v.getTag();

                if (state != null) {
                    // All six values must be present before a config is built, though the preset
                    // is only checked and not copied; if any is null, no slot is written.
                    if (state.getPreset() != null &&
                            state.getTargetTime() != null &&
                            state.getTargetTemperature() != null &&
                            state.isEnableKeepWarm() != null &&
                            state.getKeepWarmTime() != null &&
                            state.getKeepWarmTemperature() != null) {
                        // A new config is created on every save, so slots written by separate taps
                        // hold separate objects.
                        AerofryerPresetConfig presetConfig = new AerofryerPresetConfig();
                        presetConfig.setTargetTime(state.getTargetTime());
                        presetConfig.setTargetTemperature(state.getTargetTemperature());
                        // The config stores keep-warm as an integer, so true becomes 1 and false
                        // becomes 0.
                        presetConfig.setEnableKeepWarm(state.isEnableKeepWarm() ? 1 : 0);
                        presetConfig.setKeepWarmTime(state.getKeepWarmTime());
                        presetConfig.setKeepWarmTemperature(state.getKeepWarmTemperature());
                        // Each preset writes to the same numbered slot the tile holder reads from;
                        // for example, tapping Chicken replaces config 4, and a preset not named
                        // here writes nothing.
                        switch (buttonPreset) {
                            case One:
                                state.setPresetConfig1(presetConfig);
                                break;

                            case Two:
                                state.setPresetConfig2(presetConfig);
                                break;

                            case Fries:
                                state.setPresetConfig3(presetConfig);
                                break;

                            case Chicken:
                                state.setPresetConfig4(presetConfig);
                                break;

                            case Pie:
                                state.setPresetConfig5(presetConfig);
                                break;

                            case Bread:
                                state.setPresetConfig6(presetConfig);
                                break;

                            case Meat:
                                state.setPresetConfig7(presetConfig);
                                break;

                            case Fish:
                                state.setPresetConfig8(presetConfig);
                                break;
                        }
                    }

                    // The callback runs whenever state exists, including when the value check
                    // above failed and nothing was saved.
                    if (getDeviceChangedCallback() != null) {
                        getDeviceChangedCallback().deviceChanged(getDevice());
                    }
                }
                // Dismiss also runs when there is no state, so any tap on a tagged tile closes the
                // dialog.
                dismiss();
            }
        }
    };

    public Aerofryer getDevice() {
        return device;
    }

    public void setDevice(Aerofryer device) {
        this.device = device;
    }

    public DeviceChangedCallBack getDeviceChangedCallback() {
        return deviceChangedCallback;
    }

    public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallback) {
        this.deviceChangedCallback = deviceChangedCallback;
    }

    /**
     * Builds a new list on each call; the order here is the tile order in the grid.
     */
    private List<PresetAerofryerEnum> getPresetAerofryerList() {
        List<PresetAerofryerEnum> presetAerofryerList = new ArrayList<>();
        presetAerofryerList.add(PresetAerofryerEnum.One);
        presetAerofryerList.add(PresetAerofryerEnum.Two);
        presetAerofryerList.add(PresetAerofryerEnum.Fries);
        presetAerofryerList.add(PresetAerofryerEnum.Chicken);
        presetAerofryerList.add(PresetAerofryerEnum.Pie);
        presetAerofryerList.add(PresetAerofryerEnum.Bread);
        presetAerofryerList.add(PresetAerofryerEnum.Meat);
        presetAerofryerList.add(PresetAerofryerEnum.Fish);
        return presetAerofryerList;
    }
}
