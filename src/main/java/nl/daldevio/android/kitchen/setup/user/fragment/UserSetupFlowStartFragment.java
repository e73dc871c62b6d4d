/*
 * First page of the user setup flow: it binds a title and a button, clears the toolbar title and
 * navigation icon on each resume, and on tap disables the button and passes a new privacy step to
 * setupHandler.
 */
package nl.daldevio.android.kitchen.setup.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;

public class UserSetupFlowStartFragment extends BaseUserSetupFlowFragment {

    @SuppressWarnings("unused")
    private static final String TAG = UserSetupFlowStartFragment.class.getSimpleName();

    /**
     * Declaring toolbar here hides the base class field of that name, so base class code never
     * sees this instance.
     */
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_start, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        title = view.findViewById(R.id.titleSetup);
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
        // The first page gets no navigation icon, and this is reapplied on every resume.
        toolbar.setNavigationIcon(null);
        ToolbarHelper.setTitle(toolbar, null);

        title.setText(R.string.setup_user_start_title);
        button.setText(R.string.setup_user_start_button);
    }

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button stays disabled; the flow continues on the privacy page.
            disableClickButton(button);
            setupHandler.loadUserSetupPage(new UserSetupFlowPrivacyFragment());
        }
    };

}
