/*
 * Shared base of the setup pages: when attached it binds the host activity as the
 * IUserSetupFlowHandler, and on each resume it copies the login email from it into the email
 * field. Subclasses bind their own views in onCreateView; fields for views a layout lacks stay
 * null, and the helpers either skip nulls or expect the page to have bound them. The helpers cover
 * the toolbar, the inline error, a shake of the inputs, a delayed tap that opens the keyboard and
 * button click locks. storeLoginAndGoOn writes the login into the app settings and connection,
 * then moves the flow to its last page.
 */
package nl.daldevio.android.kitchen.setup.user.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.application.ApplicationSettings;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.setup.user.activity.UserSetupFlowActivity;
import nl.daldevio.android.kitchen.setup.user.fragment.UserSetupFlowAddAccountFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;

public abstract class BaseUserSetupFlowFragment extends OverlayFragment {


    protected static final String TAG = BaseUserSetupFlowFragment.class.getSimpleName();

    protected View backButton;
    protected TextView title;
    protected TextView description;
    protected EditText editText;
    protected ImageView image;
    protected ImageView exclamation;
    protected Button buttonOption;
    protected Button button;
    protected CheckBox checkBox;
    protected TextView errorText;
    protected ProgressBar spinner;
    protected TextView informText;
    protected GatewayConnection data;
    protected View view;
    protected String email;
    protected Toolbar toolbar;
    protected IUserSetupFlowHandler setupHandler;

    /**
     * Both overloads do the same, so setupHandler is set whichever one the fragment library calls.
     * If the host does not implement IUserSetupFlowHandler it stays null, and the page code that
     * calls it fails with a NullPointerException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "" + context);
        if (context instanceof IUserSetupFlowHandler) {
            setupHandler = (IUserSetupFlowHandler) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "" + activity);
        if (activity instanceof IUserSetupFlowHandler) {
            setupHandler = (IUserSetupFlowHandler) activity;
        }
    }

    /**
     * The pages call super.onResume first, so this.email is already refreshed when their
     * updateView reads it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (setupHandler != null) {
            this.email = setupHandler.getLoginEmail();
        }
    }

    /**
     * Pages lock their buttons on click to block repeat taps; unlocking here means a lock never
     * outlasts the page's time in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (button != null) {
            enableClickButton(button);
        }
        if (buttonOption != null) {
            enableClickButton(buttonOption);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Layouts without a toolbar are skipped.
        toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ToolbarHelper.setTitle(toolbar, R.string.setup_user_header_title);
            toolbar.setNavigationOnClickListener(backClickListener);
        }
    }

    /**
     * Sends the toolbar back through the activity's onBackPressed, so it pops a page or shows the
     * cancel warning just like the system key.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                Log.d(TAG, "Top back clicked");
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Every non-null view moves the same horizontal distance, read from a dimension resource; pass
     * null to leave a view still. Resources need the activity, so a detached fragment does
     * nothing.
     */
    protected void wiggle(EditText editText, TextView errorText, View exclamation, CheckBox checkBox) {
        if (getActivity() == null) {
            return;
        }
        float distance = getActivity().getResources().getDimension(R.dimen.wiggle_amount_horizontal);
        if (editText != null) {
            Utils.wiggleViewHorizontally(editText, distance, 8, 800);
        }
        if (errorText != null) {
            Utils.wiggleViewHorizontally(errorText, distance, 8, 800);
        }
        if (exclamation != null) {
            Utils.wiggleViewHorizontally(exclamation, distance, 8, 800);
        }
        if (checkBox != null) {
            Utils.wiggleViewHorizontally(checkBox, distance, 8, 800);
        }
    }

    /**
     * Fakes a tap on the view 200 ms later: a down and then an up event at x = width, y = 0. The
     * Handler uses the calling thread's looper, so call this from the main thread. It does nothing
     * if the host is not UserSetupFlowActivity, if its isRunning check is false or if the view is
     * null.
     */
    protected void showKeyboard(final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof UserSetupFlowActivity) {
                    if (((UserSetupFlowActivity) getActivity()).isRunning() && view != null) {
                        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, view.getWidth(), 0, 0));
                        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth(), 0, 0));
                    }
                }
            }
        }, 200);
    }

    /**
     * Only clickability changes; the enabled state is left as it is.
     */
    protected void disableClickButton(Button button) {
        if (button != null) {
            button.setClickable(false);
        }
    }

    protected void enableClickButton(Button button) {
        if (button != null) {
            button.setClickable(true);
        }
    }

    /**
     * Stores the login where the boot reads it (the settings and the app's connection), hands it to
     * the setup and opens the account-added page. From there on back asks before leaving, instead
     * of returning to the page that logged in.
     */
    protected void storeLoginAndGoOn(String email, String hashedPassword, String name, String personName) {
        // The connection is built from the settings' getters after the new values are set, so it
        // uses this email and hash along with the stored gateway identifier and name.
        ApplicationSettings settings = App.getInstance().getSettings();
        settings.setUsername(email);
        settings.setHashedPassword(hashedPassword);
        settings.setName(name);
        settings.setUserLoggedOut(false);
        settings.storeSettings();
        App.getInstance().setGatewayConnection(new GatewayConnection(settings.getUsername(), settings.getHashedPassword(), settings.getGatewayIdentifier(), settings.getGatewayName(), null, null));

        // The handler gets the values and the cancel flag before the page loads, so the
        // add-account page finds the person name when it resumes.
        setupHandler.setLoginEmailAndHashedPassword(email, hashedPassword);
        setupHandler.setPersonName(personName);
        setupHandler.setCancelSetup(true);
        setupHandler.loadUserSetupPage(new UserSetupFlowAddAccountFragment());
    }

    /**
     * Expects the page to have bound exclamation and errorText; neither is null-checked.
     */
    protected void hideError() {
        exclamation.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
    }

    /**
     * The app sends the password only as a hash: SHA-256 of its UTF-8 bytes, as 64 lower-case hex
     * characters, both to log in and to create an account.
     */
    protected static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A null password throws a NullPointerException here.
            byte[] bytes = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            // Each byte gives two hex digits, high nibble first; the 0xF mask drops sign bits. For
            // example, byte 0xAB (-85) gives (b >> 4) & 0xF = 10 -> 'a' and b & 0xF = 11 -> 'b',
            // so "ab".
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no try block.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

}
