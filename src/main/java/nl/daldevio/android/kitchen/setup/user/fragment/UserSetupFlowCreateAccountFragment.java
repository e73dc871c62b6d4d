/*
 * Shown when the email check answers 404; a tap moves on to the person-name page. The title's
 * email comes from the inherited field that the base onResume fills from the host. updateView must
 * therefore stay after super.onResume.
 */
package nl.daldevio.android.kitchen.setup.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.user.base.BaseUserSetupFlowFragment;

public class UserSetupFlowCreateAccountFragment extends BaseUserSetupFlowFragment {

    private static final String TAG = UserSetupFlowCreateAccountFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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

    private void updateView() {
        image.setImageResource(R.drawable.image_user_account);
        title.setText(getString(R.string.setup_user_create_account_title, this.email));
        description.setText(R.string.setup_user_create_account_description);
        button.setText(R.string.setup_user_create_account_button);
    }

    protected View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button stays locked while the next page loads; the base onPause unlocks it once
            // this page is replaced.
            disableClickButton(button);
            showUserNameFragment();
        }
    };

    /**
     * The person-name page goes on the back stack, so back returns here.
     */
    private void showUserNameFragment() {
        setupHandler.loadUserSetupPage(new UserSetupFlowPersonNameFragment());
    }

}
