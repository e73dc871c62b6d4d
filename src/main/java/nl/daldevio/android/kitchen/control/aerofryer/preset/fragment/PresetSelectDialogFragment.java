/*
 * Dialog for choosing the fryer's active preset. Its header shows the current preset's icon, and a
 * three-column grid lists None plus the eight numbered and named presets, each showing its stored
 * program. Tapping a tile writes that preset into the device state, reports the device through the
 * callback and closes the dialog; without state, nothing is written or reported. The device and
 * callback are set through newInstance before the view exists, since onCreateView hands the device
 * to the adapter and onResume reads its state.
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
import nl.daldevio.android.kitchen.control.aerofryer.preset.helper.PresetHelper;
import nl.daldevio.android.kitchen.control.aerofryer.preset.helper.PresetHelpers;
import nl.daldevio.android.kitchen.control.base.DeviceChangedCallBack;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.kitchen.ui.NoScrollGridLayoutManager;
import nl.daldevio.android.link.library.kitchen.device.enums.PresetAerofryerEnum;
import nl.daldevio.android.link.library.kitchen.device.state.AerofryerState;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;

public class PresetSelectDialogFragment extends BaseDialogFragment {
    public static final String TAG = "PresetSelectDialogFragment";

    private Aerofryer device;
    private DeviceChangedCallBack deviceChangedCallback;
    private RecyclerView presetSelectList;
    /**
     * Empty placeholder with zero items until onCreateView installs the populated adapter.
     */
    private PresetTileAdapter adapter = new PresetTileAdapter();
    private ImageView backButton;
    private TextView presetHeader;
    private ImageView presetIcon;

    public static PresetSelectDialogFragment newInstance(Aerofryer aerofryer, DeviceChangedCallBack callback) {
        PresetSelectDialogFragment fragment = new PresetSelectDialogFragment();
        fragment.setDevice(aerofryer);
        fragment.setDeviceChangedCallback(callback);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preset_select, container, false);
        // Nine tiles at three per row give exactly three rows.
        GridLayoutManager layoutManager = new NoScrollGridLayoutManager(getActivity(), 3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        presetSelectList = view.findViewById(R.id.presetSelectList);
        presetSelectList.setLayoutManager(layoutManager);
        presetIcon = view.findViewById(R.id.presetIcon);
        // The header icon is set to its activated state once here; updateView only swaps its
        // image.
        presetIcon.setActivated(true);
        presetHeader = view.findViewById(R.id.presetHeader);
        presetHeader.setText(R.string.preset);
        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(backButtonClickListener);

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
        // Reads the state again on every resume, so the icon matches the preset held at that
        // moment.
        updateView();
    }

    private void updateView() {
        AerofryerState state = getDevice().getState();

        // Falls back to None when there is no state or no preset, so the helper lookup always gets
        // a non-null preset; for example, a state whose preset is Fries shows the Fries icon.
        PresetHelper presetHelper = PresetHelpers.get((state != null && state.getPreset() != null) ? state.getPreset() : PresetAerofryerEnum.None);
        presetIcon.setImageResource(presetHelper.getPresetIconResource());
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
            // Only taps on views tagged with a preset count; the tile holder sets this tag when
            // binding.
            if (v.getTag() instanceof PresetAerofryerEnum) {
                AerofryerState state = getDevice().getState();
                if (state != null) {
                    // The preset is written only into the local state object; passing the device
                    // to the callback is the step that reports the change onward.
                    state.setPreset((PresetAerofryerEnum)v.getTag());

                    if (getDeviceChangedCallback() != null) {
                        getDeviceChangedCallback().deviceChanged(getDevice());
                    }
                }

                // Closes after any tap on a tagged tile, even when there was no state to update.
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
     * None comes first, so it takes the top-left tile; the save dialog's list leaves it out.
     */
    private List<PresetAerofryerEnum> getPresetAerofryerList() {
        List<PresetAerofryerEnum> presetAerofryerList = new ArrayList<>();
        presetAerofryerList.add(PresetAerofryerEnum.None);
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
