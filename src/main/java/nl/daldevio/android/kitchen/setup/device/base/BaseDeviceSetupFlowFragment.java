/*
 * Common base for the screens of the device setup flow. When attached, it takes the host activity
 * as its setup handler and its Wi-Fi configuration handler when the host implements those
 * interfaces, and registers itself to receive configuration callbacks. onCreate then reads the
 * device type from the setup handler, which relies on onAttach having run first. Configuration
 * results arrive here and are turned into dialogs; some of them set the handler's manual Wi-Fi
 * flag or finish the activity so setup can restart. Subclasses own most view fields and use the
 * helpers for shaking input on error, opening the keyboard, blocking repeat clicks and showing
 * lost-connection dialogs.
 */
package nl.daldevio.android.kitchen.setup.device.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationOperation;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationProgress;
import nl.daldevio.android.kitchen.wifi.WifiConfigurationResult;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public abstract class BaseDeviceSetupFlowFragment extends OverlayFragment implements WifiConfigurationListener
{
    protected static final String TAG = BaseDeviceSetupFlowFragment.class.getSimpleName();

    /**
     * Stays null when the host is not an IDeviceSetupFlowHandler. It is passed to
     * Utils.getConfigWifi when building the error messages below.
     */
    protected AuthGatewayTypeEnum deviceType;

    /**
     * Both handlers are set in onAttach only when the host implements the matching interface;
     * otherwise they stay null.
     */
    protected IDeviceSetupFlowHandler setupHandler;
    protected WifiConfigurationHandler configurationHandler;

    protected View view;
    protected Toolbar toolbar;

    /**
     * Apart from toolbar, this class never assigns these view fields. Subclasses fill them, and
     * onDestroyView reads button and buttonOption.
     */
    protected TextView title;
    protected TextView subTitle;
    protected TextView description;
    protected ImageView image;

    protected EditText editText;
    protected Button button;
    protected Button buttonOption;
    protected TextView errorText;
    protected ImageView exclamation;
    protected ProgressBar spinner;

    protected WifiManager wifiManager;

    /**
     * Each lost-connection method replaces this reference, so onDestroyView can dismiss only the
     * most recently opened dialog.
     */
    protected MaterialDialog lostConnectionDialog;

    /**
     * Both attach overloads run the same checks, so the handlers are set whichever one the
     * framework calls. Repeating the checks assigns the same host again.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.d(TAG, String.valueOf(context));

        if(context instanceof IDeviceSetupFlowHandler)
        {
            setupHandler = (IDeviceSetupFlowHandler) context;
        }

        if(context instanceof WifiConfigurationHandler)
        {
            configurationHandler = (WifiConfigurationHandler) context;
            // From here on, the handler's progress, result and timeout callbacks reach the methods
            // below.
            configurationHandler.setConfigurationListener(this);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.d(TAG, String.valueOf(activity));

        if(activity instanceof IDeviceSetupFlowHandler)
        {
            setupHandler = (IDeviceSetupFlowHandler) activity;
        }

        if(activity instanceof WifiConfigurationHandler)
        {
            configurationHandler = (WifiConfigurationHandler) activity;
            configurationHandler.setConfigurationListener(this);
        }
    }

    /**
     * Progress is ignored here; subclasses override this when they need to show it.
     */
    @Override
    public void onWifiConfigurationProgress(WifiConfigurationOperation operation,
                                            WifiConfigurationProgress progress) { }

    @Override
    public void onWifiConfigurationResult(WifiConfigurationOperation operation,
                                          WifiConfigurationResult result)
    {
        // Callbacks can arrive after the fragment has left its activity. With no activity there
        // are no strings or dialogs to show, so the result is dropped.
        if(getActivity() != null)
        {
            switch(result)
            {
                // The first three errors show the same title and a plain OK button with no action;
                // only the message differs.
                case ERROR_WIFI_NOT_ENABLED:
                {
                    showMessageDialog(getActivity().getString(R.string.state_no_connection),
                            getActivity().getString(R.string.dialog_content_wifi_not_enable_error),
                            getActivity().getString(R.string.dialog_ok),
                            null, null, null);

                    break;
                }
                case ERROR_WIFI_NOT_CONNECTED:
                {
                    showMessageDialog(getActivity().getString(R.string.state_no_connection),
                            getActivity().getString(R.string.dialog_content_wifi_not_connected_error),
                            getActivity().getString(R.string.dialog_ok),
                            null, null, null);

                    break;
                }
                case ERROR_WIFI_CONNECTED_TO_DEVICE:
                {
                    showMessageDialog(getActivity().getString(R.string.state_no_connection),
                            getActivity().getString(R.string.dialog_content_wifi_connected_device_error),
                            getActivity().getString(R.string.dialog_ok),
                            null, null, null);

                    break;
                }
                // The message includes the name of the device's configuration network, taken from
                // the device type.
                case ERROR_NETWORK_NOT_FOUND:
                {
                    showMessageDialog(getActivity().getString(R.string.state_no_connection),
                            getActivity().getString(R.string.dialog_content_network_not_found_error, Utils.getConfigWifi(deviceType)),
                            getActivity().getString(R.string.dialog_ok),
                            null, null, null);

                    break;
                }
                case ERROR_FAILED_TO_CONNECT:
                {
                    // This is the only result that offers a retry. Its button runs restartSetup,
                    // which finishes the activity with RESULT_SETUP_NEW_DEVICE.
                    showMessageDialog(getActivity().getString(R.string.state_no_connection),
                            getActivity().getString(R.string.dialog_content_failed_to_connect_error, Utils.getConfigWifi(deviceType)),
                            getActivity().getString(R.string.dialog_retry),
                            null, restartSetup, null);

                    break;
                }
                // Unlike the cases above, this one also marks Wi-Fi as manual, and its OK button
                // restarts the setup.
                case ERROR_DISCONNECTED_FROM_DEVICE:
                {
                    showLostConnectionDialog();

                    break;
                }
                // Any other result, such as a non-error outcome, shows nothing here.
                default: { }
            }
        }
    }

    @Override
    public void onWifiConfigurationTimeout()
    {
        if(getActivity() != null)
        {
            // Unlike the result dialogs, this fixed English text does not come from string
            // resources.
            Toast.makeText(getActivity(), "Configuration timed out", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The framework runs onAttach before onCreate, so setupHandler is already set here when the
     * host provides it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getActivity() != null)
        {
            // The service is looked up through the application context so that it is not tied to
            // this activity's lifetime.
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if(setupHandler != null)
        {
            deviceType = setupHandler.getDeviceType();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Layouts without R.id.toolbar skip the toolbar setup.
        toolbar = view.findViewById(R.id.toolbar);

        if(toolbar != null)
        {
            ToolbarHelper.setTitle(toolbar, R.string.setup_device_header);
            toolbar.setNavigationIcon(R.drawable.ic_cross_small);
            // The cross icon behaves like the system back button through backClickListener.
            toolbar.setNavigationOnClickListener(backClickListener);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // This undoes any disableClickButton call on the two standard buttons, so they are
        // clickable again when a view is next shown.
        if(button  != null) enableClickButton(button);
        if(buttonOption  != null) enableClickButton(buttonOption);

        // Closes a lost-connection dialog that is still open so it does not outlive the view that
        // opened it.
        if(lostConnectionDialog != null)
        {
            lostConnectionDialog.dismiss();
        }
    }

    /**
     * Created together with the fragment and used by the toolbar's navigation icon.
     */
    protected View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(getActivity() != null)
            {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Used as the action of the retry dialog and the lost-connection dialog, so both end the
     * current flow the same way.
     */
    protected View.OnClickListener restartSetup = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(getActivity() != null)
            {
                // Result code that asks the caller to restart the setup flow
                getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
                getActivity().finish();
            }
        }
    };

    /**
     * All non-null views shake with the same amount, taken from a dimension resource, and with the
     * same two values 8 and 800 passed to Utils. Callers pass null for views they do not have, and
     * those are skipped.
     */
    protected void wiggle(EditText editText, TextView errorText,  View exclamation, CheckBox checkBox)
    {
        if(getActivity() != null)
        {
            float amount = getActivity().getResources().getDimension(R.dimen.wiggle_amount_horizontal);

            if(editText != null) Utils.wiggleViewHorizontally(editText, amount, 8, 800);
            if(errorText != null) Utils.wiggleViewHorizontally(errorText, amount, 8, 800);
            if(exclamation != null) Utils.wiggleViewHorizontally(exclamation, amount, 8, 800);
            if(checkBox != null) Utils.wiggleViewHorizontally(checkBox, amount, 8, 800);
        }
    }

    protected void showKeyboard(final View view)
    {
        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread. The tap is sent 200 ms later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The tap is only sent if the host is still a DeviceSetupFlowActivity that reports
                // isRunning when the delay ends. This drops it once the activity has stopped.
                if(getActivity() instanceof DeviceSetupFlowActivity &&
                        ((DeviceSetupFlowActivity) getActivity()).isRunning())
                {
                    if(view != null)
                    {
                        // A down event followed by an up event, both at the view's right edge and
                        // top, forms one complete tap, so the view reacts as it would to a real
                        // touch.
                        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, view.getWidth(), 0, 0));

                        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth(), 0, 0));
                    }
                }
            }
        }, 200);
    }

    /**
     * Only clickability changes, so the button keeps its normal look while taps are ignored. A
     * null button is ignored.
     */
    protected void disableClickButton(Button button)
    {
        if(button != null) button.setClickable(false);
    }

    protected void enableClickButton(Button button)
    {
        if(button != null) button.setClickable(true);
    }

    /**
     * Records on the handler that Wi-Fi must be joined by hand, then shows the configuration
     * network name and password. The first button opens the system Wi-Fi settings and the second
     * closes the dialog without any action.
     */
    protected void showLostConnectionMessageDialog()
    {
        if(getActivity() != null)
        {
            setupHandler.setWifiManually(true);

            lostConnectionDialog = DialogUtil.INSTANCE.openDialog(getActivity(),
                    getActivity().getString(R.string.connection_lost),
                    getActivity().getString(R.string.dialog_content_connect_configuration_network_manually,
                            Utils.getConfigWifi(deviceType), Utils.getConfigPassword()),
                    getActivity().getString(R.string.dialog_wifi_settings),
                    getActivity().getString(R.string.dialog_close),
                    view -> {
                        if(getActivity() != null)
                        {
                            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            // The settings screen is started in a new task.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        }
                    }, null, false);

            lostConnectionDialog.show();
        }
    }

    /**
     * Like the method above, this sets the manual Wi-Fi flag, but its single OK button runs
     * restartSetup instead of opening settings.
     */
    protected void showLostConnectionDialog()
    {
        if(getActivity() != null)
        {
            setupHandler.setWifiManually(true);

            lostConnectionDialog = DialogUtil.INSTANCE.openDialog(getActivity(),
                    getActivity().getString(R.string.connection_lost),
                    getActivity().getString(R.string.dialog_content_disconnected_from_device_error),
                    getActivity().getString(R.string.dialog_ok),
                    null,
                    restartSetup,
                    null, false);

            lostConnectionDialog.show();
        }
    }
}
