/*
 * Shows the device types a user can set up as a vertical list and starts the setup flow for the
 * one tapped. onCreateView passes the fixed list from deviceTypeList and one shared click listener
 * to DeviceSelectAdapter. A click whose view tag is an AuthGatewayTypeEnum stores that type on the
 * inherited setupHandler and then loads DeviceSetupFlowStartFragment.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.device.adapter.DeviceSelectAdapter;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSetupFlowSelectTypeFragment extends BaseDeviceSetupFlowFragment {
    private static final String TAG = DeviceSetupFlowSelectTypeFragment.class.getSimpleName();

    private RecyclerView deviceTypeView;
    private DeviceSelectAdapter adapter;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only clicks on views tagged with an AuthGatewayTypeEnum are acted on; any other tag,
            // or a null setupHandler, makes the click do nothing.
            if (view.getTag() instanceof AuthGatewayTypeEnum) {
                if (setupHandler != null) {
                    // The chosen type is handed to the handler before the next page is requested.
                    setupHandler.setDeviceType((AuthGatewayTypeEnum) view.getTag());
                    setupHandler.loadDeviceSetupPage(new DeviceSetupFlowStartFragment());
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_device_type, container, false);

        deviceTypeView = view.findViewById(R.id.deviceTypeList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        adapter = new DeviceSelectAdapter(deviceTypeList(), onClickListener);
        deviceTypeView.setAdapter(adapter);
        deviceTypeView.setLayoutManager(linearLayoutManager);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null) {
            // On each resume the toolbar title is set through ToolbarHelper with a null title, and
            // only when the inherited toolbar is set.
            ToolbarHelper.setTitle(toolbar, null);
        }
    }

    /**
     * Builds a new list on each call with three entries in the order Aerofryer, Coffeemaker,
     * Kettle, which is the full set of choices offered here.
     */
    private List<AuthGatewayTypeEnum> deviceTypeList() {
        List<AuthGatewayTypeEnum> list = new ArrayList<>();

        list.add(AuthGatewayTypeEnum.Aerofryer);
        list.add(AuthGatewayTypeEnum.Coffeemaker);
        list.add(AuthGatewayTypeEnum.Kettle);

        return list;
    }
}
