/*
 * Shows the final setup page, with an image chosen by appliance type and a button that closes the
 * setup activity. When setupHandler reports the add-my-device case, the button first restarts
 * MainActivity. The texts and the image are set again on every resume.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;

public class DeviceSetupFlowCompleteFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = "DeviceSetupFlowCompleteFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the shared base setup layout and looks up only the widgets this page needs.
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        button = view.findViewById(R.id.buttonSetup);

        button.setOnClickListener(buttonOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    @SuppressWarnings("ConstantConditions")
    private void updateView() {

        // Update toolbar
        toolbar.setNavigationIcon(null);
        // Clears both the navigation icon and the title, so the toolbar shows neither on this
        // page.
        ToolbarHelper.setTitle(toolbar, null);

        // Update labels
        title.setText(R.string.setup_device_complete_title);
        description.setText(R.string.setup_device_complete_description);

        // Update button
        button.setText(R.string.setup_device_complete_button);

        // Update image
        @DrawableRes int imageResource = R.drawable.image_setup_aerofryer_complete;

        // Uses the air fryer image when deviceType is null or is any type other than coffee maker
        // or kettle. The default label comes first, but the switch still matches the named cases.
        if (deviceType != null) {
            switch (deviceType) {
                default:
                    imageResource = R.drawable.image_setup_aerofryer_complete;
                    break;
                case Coffeemaker:
                    imageResource = R.drawable.image_setup_coffeemaker_complete;
                    break;
                case Kettle:
                    imageResource = R.drawable.image_setup_kettle_complete;
                    break;
            }
        }

        image.setImageResource(imageResource);
    }

    private OnClickListener buttonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled at once; if the fragment is detached, the button stays disabled and nothing
            // else happens.
            disableClickButton(button);

            if (getActivity() != null) {

                // Only return to the main page if isAddMyDevice
                if (setupHandler.isAddMyDevice()) {
                    // MainActivity is restarted only in the add-my-device case; in both cases the
                    // setup activity then finishes.
                    MainActivity.restartToMainActivity(getActivity());
                }

                // Finish activity
                getActivity().finish();
            }

        }
    };
}
