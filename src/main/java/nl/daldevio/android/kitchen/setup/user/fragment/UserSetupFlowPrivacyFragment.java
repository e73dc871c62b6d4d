/*
 * Shows the privacy step of the user setup flow on a shared option layout, with view fields
 * inherited from the base fragment. onCreateView binds those fields and the two click listeners,
 * and onResume fills them with the privacy texts. The main button disables both buttons and hands
 * a new email step to setupHandler. The option button disables both buttons, shows a loading
 * dialog and requests the privacy statement URL for the app locale. On success the URL opens in a
 * viewing activity; on error a retry/close dialog appears.
 */
package nl.daldevio.android.kitchen.setup.user.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;

public class UserSetupFlowPrivacyFragment extends BaseUserSetupFlowFragment {

    @SuppressWarnings("unused")
    private static final String TAG = UserSetupFlowPrivacyFragment.class.getSimpleName();

    /**
     * Target key sent with the locale to getPrivacyStatementUrl.
     */
    private static final String EASY_ONLINE_TARGET_PRIVACY = "privacy";

    /**
     * Holds the loading dialog first and the error dialog after a failure, so dismissDialog closes
     * whichever was opened last.
     */
    private MaterialDialog openDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_option, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        button = view.findViewById(R.id.buttonSetup);
        buttonOption = view.findViewById(R.id.buttonSetupOption);

        button.setOnClickListener(buttonClickListener);
        buttonOption.setOnClickListener(buttonOptionClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Texts are set here rather than in onCreateView, so they are applied again each time the
        // fragment resumes.
        updateView();
    }

    private void updateView() {
        ToolbarHelper.setTitle(toolbar, null);
        image.setImageResource(R.drawable.image_privacy);
        title.setText(R.string.setup_user_privacy_title);
        description.setText(R.string.setup_user_privacy_description);
        button.setText(R.string.next);
        buttonOption.setText(R.string.setup_user_privacy_button);
    }

    private View.OnClickListener buttonClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Neither button is re-enabled on this path; the next page replaces this one.
            disableClickButton(button);
            disableClickButton(buttonOption);
            setupHandler.loadUserSetupPage(new UserSetupFlowEmailFragment());
        }
    };

    private View.OnClickListener buttonOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disableClickButton(button);
            disableClickButton(buttonOption);

            // Without an attached activity no dialog or request happens, and both buttons stay
            // disabled.
            if (getActivity() != null) {
                openDialog = DialogUtil.INSTANCE.openDialog(getActivity(), R.string.loading, false);
                openDialog.show();
                openPrivacyStatement();
            }

        }
    };

    private void openPrivacyStatement() {
        EasyOnlineRequestHandler.getPrivacyStatementUrl(EASY_ONLINE_TARGET_PRIVACY, App.getLocale(), new Response.Listener<UrlResponse>() {
            @Override
            public void onResponse(UrlResponse urlResponse) {
                // The intent is built before the activity check, so a null URL reaches Uri.parse
                // even when no activity is attached.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlResponse.getUrl()));
                if (getActivity() != null) {
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
                }
                // Buttons come back on after the viewer starts, so they work again when the user
                // returns.
                enableClickButton(button);
                enableClickButton(buttonOption);
                dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Dismissing before openDialog is reassigned closes the loading dialog rather than
                // the error dialog shown below.
                enableClickButton(button);
                enableClickButton(buttonOption);
                dismissDialog();
                if (getActivity() != null) {
                    // Show error
                    openDialog = DialogUtil.INSTANCE.openDialog(getActivity(), R.string.dialog_title_server_error, R.string.dialog_message_setup_generic_request_error, R.string.dialog_retry, R.string.dialog_close, view -> {
                        // Retry only repeats the request: it neither disables the buttons nor
                        // shows the loading dialog again.
                        openPrivacyStatement();
                    }, false);
                    openDialog.show();
                }

                // networkResponse is set only when the server answered, so the status code is
                // logged; otherwise the whole error is logged.
                if (volleyError != null && volleyError.networkResponse != null) {
                    Log.d(TAG,"ERROR STATUS CODE getPrivacyStatementUrl: " + volleyError.networkResponse.statusCode);
                } else {
                    Log.w(TAG,"ERROR RESPONSE getPrivacyStatementUrl: " + volleyError);
                }
            }
        });
    }

    private void dismissDialog() {
        if (openDialog != null) {
            openDialog.dismiss();
        }
    }

}
