/*
 * Shows the first page of device setup for the chosen device type and moves on to the location
 * services page when its button is tapped. onCreateView binds the inherited image, title,
 * description and button views. onResume fills them through updateView, using the inherited
 * deviceType. While the page is resumed it tells setupHandler that going back is allowed, and
 * onPause turns that off again.
 */
package nl.daldevio.android.kitchen.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.device.base.BaseDeviceSetupFlowFragment;

public class DeviceSetupFlowStartFragment extends BaseDeviceSetupFlowFragment {
    private final static String TAG = DeviceSetupFlowStartFragment.class.getSimpleName();

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is passed to the base class helper before the location services page is
            // requested.
            disableClickButton(button);
            setupHandler.loadDeviceSetupPage(new DeviceSetupFlowLocationServicesFragment());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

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
        if (setupHandler != null) {
            setupHandler.setGoBack(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (setupHandler != null) {
            setupHandler.setGoBack(false);
        }
    }

    /**
     * Starts from the aerofryer image and texts and swaps them only for Coffeemaker or Kettle, so
     * a null deviceType, Aerofryer or any other type keeps the aerofryer defaults. For example,
     * Kettle gives image_setup_kettle_on together with the kettle start title and description.
     */
    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);

        int imageDrawable = R.drawable.image_setup_aerofryer_on;
        int titleString = R.string.setup_device_start_title;
        int descriptionString = R.string.setup_device_start_description;

        if (deviceType != null) {
            switch (deviceType) {
                case Coffeemaker:
                    imageDrawable = R.drawable.image_setup_coffeemaker_on;
                    titleString = R.string.setup_device_coffeemaker_start_title;
                    descriptionString = R.string.setup_device_coffeemaker_start_description;
                    break;
                case Kettle:
                    imageDrawable = R.drawable.image_setup_kettle_on;
                    titleString = R.string.setup_device_kettle_start_title;
                    descriptionString = R.string.setup_device_kettle_start_description;
                    break;
            }
        }

        image.setImageResource(imageDrawable);
        title.setText(titleString);
        description.setText(descriptionString);

        // The button label is the same for every device type.
        button.setText(R.string.start_setup);
    }

}
