/*
 * Last page of the flow. storeLoginAndGoOn loads it after saving the login, so back here shows the
 * cancel warning rather than returning.
 */
package nl.daldevio.android.kitchen.setup.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.setup.user.base.BaseUserSetupFlowFragment;

/**
 * Greets the person by the name stored earlier and closes setup with RESULT_SETUP_NEW_DEVICE.
 */
public class UserSetupFlowAddAccountFragment extends BaseUserSetupFlowFragment {

    private static final String TAG = UserSetupFlowAddAccountFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        button = view.findViewById(R.id.buttonSetup);

        button.setOnClickListener(buttonClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
    }

    /**
     * The name comes from the host, which storeLoginAndGoOn sets just before loading this page,
     * and it is read again on every resume.
     */
    private void updateView() {
        image.setImageResource(R.drawable.image_user_account);
        title.setText(getString(R.string.setup_user_add_account_title, setupHandler.getPersonName()));
        description.setText(R.string.setup_user_add_account_description);
        button.setText(R.string.next_step);
    }

    protected View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The lock stops a second tap from finishing twice; the activity's finish override
            // adds the slide-down exit.
            disableClickButton(button);
            if (getActivity() != null) {
                getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
                getActivity().finish();
            }
        }
    };
}
