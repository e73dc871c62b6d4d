/*
 * Builds the settings overview screen: the user's name and email, the active device name, the
 * number of scheduled tasks over all devices, the number of devices and a version line, plus rows
 * that open sub-screens. onCreateView binds the views and starts three loads. The account request
 * refreshes the name. The schedule count first requests a token, then sends one schedule request
 * per device and tallies the replies in the shared fields countTask, countDevice, tasks and
 * getTaskFailed. The device count is read directly from the local device list. onActivityResult
 * reruns one of these loads, chosen by the result code a child screen returns.
 */
package nl.daldevio.android.kitchen.settings.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.BuildConfig;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.settings.devices.base.MyDevicesActivity;
import nl.daldevio.android.kitchen.settings.google.GoogleAssistantConnectActivity;
import nl.daldevio.android.kitchen.settings.schedule.overview.base.ScheduleOverviewActivity;
import nl.daldevio.android.kitchen.settings.user.UserSettingsActivity;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;
import nl.daldevio.android.link.library.kitchen.base.KitchenRequestHandler;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskModel;

public class MainSettingsFragment extends OverlayFragment implements View.OnClickListener
{

    /*
     * Members
     */
    private final String TAG = "MainSettingsFragment";

    /**
     * Bundle key under which activeDeviceName survives recreation of the fragment.
     */
    public static final String SAVE_STATE_ACTIVE_DEVICE_NAME = "save_state_active_device_name";
    // set when requesting the token or a schedule fails, so the task count is not shown
    private boolean getTaskFailed;

    /**
     * Number of schedule replies received so far; the total is shown only once this equals
     * countDevice.
     */
    private int countTask;
    /**
     * Number of schedule requests sent, one per device, incremented in the token reply before each
     * request goes out.
     */
    private int countDevice;
    /**
     * Running sum of task counts over all replies; for two devices answering with 3 and 0 tasks it
     * ends at 3 when countTask reaches 2.
     */
    private int tasks;

    /**
     * Shown in deviceName by updateView; stays null when no device was ever selected and no saved
     * state exists.
     */
    private String activeDeviceName;

    /*
     * the context of the current state of this class
     */
    private Context context;
    /*
     * Views
     */
    private View settingsUserAccountRow;
    /**
     * Each row is handled by onClick, which tells them apart by view id.
     */
    private View scheduleRow;
    private View myDevicesRow;
    private View googleAssistantRow;
    private View productSupportRow;

    private TextView userName;
    private TextView emailAddress;
    private TextView deviceName;
    private TextView numberOfTasks;
    private TextView numberOfDevices;
    private TextView copyRightContent;
    private ProgressBar loadingTasks;
    private ProgressBar loadingDevices;
    private ImageView rightArrowTask;
    private ImageView rightArrowDevice;

    /*
     * Variables
     */
    public static final int RESULT_LOAD_USER_NAME = 4;
    /**
     * Child screens return these as result codes, and onActivityResult compares them with
     * resultCode, not requestCode, to decide which part to reload.
     */
    public static final int RESULT_LOAD_TASKS = 5;
    public static final int RESULT_LOAD_DEVICES = 6;

    /**
     * Key passed to the shop URL request to get the product support page address.
     */
    public static final String PRODUCT_SUPPORT_URL = "support-kitchen-general";

    public MainSettingsFragment()
    {

    } //end MainSettingsFragment constructor

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated, so the saved name is used
        // instead of the app's current last selected device.
        if (savedInstanceState != null)
        {
            activeDeviceName = savedInstanceState.getString(SAVE_STATE_ACTIVE_DEVICE_NAME);
        }
        else
        {
            // If there is no app instance or no selected device, activeDeviceName stays null and
            // the device label shows no text.
            if (App.getInstance() != null && App.getInstance().getLastSelectedDevice() != null)
            {
                activeDeviceName = App.getInstance().getLastSelectedDevice().getName();
            }

        }
    } //end onCreate

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The name is written under SAVE_STATE_ACTIVE_DEVICE_NAME so that onCreate can read it
        // back after recreation.
        super.onSaveInstanceState(savedInstanceState);

        //save the active device name
        savedInstanceState.putString(SAVE_STATE_ACTIVE_DEVICE_NAME, activeDeviceName);
    } //end onSaveInstanceState

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        disableTouchEvents(view);
        // Kept for the string lookups in updateView and in the network reply handlers, which run
        // after this method has returned.
        context = view.getContext();

        settingsUserAccountRow = view.findViewById(R.id.settingsUserAccountRow);
        scheduleRow = view.findViewById(R.id.scheduleRow);
        myDevicesRow = view.findViewById(R.id.myDevicesRow);
        googleAssistantRow = view.findViewById(R.id.googleAssistantRow);
        productSupportRow = view.findViewById(R.id.productSupportRow);

        // The schedule row listener set here is later removed and restored by showLoadingTask
        // while the task count loads.
        settingsUserAccountRow.setOnClickListener(this);
        scheduleRow.setOnClickListener(this);
        myDevicesRow.setOnClickListener(this);
        googleAssistantRow.setOnClickListener(this);
        productSupportRow.setOnClickListener(this);

        // Must run before the loads below, because showLoadingTask and getNumberOfDevices use
        // these view fields at once.
        initViews(view);

        // The account and schedule loads reply asynchronously through Volley callbacks; the device
        // count is set before this method returns.
        getUserNameAccount();
        getNumberOfSchedules();
        getNumberOfDevices();


        return view;
    } //end onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Fills the labels from the stored settings straight away; the account reply calls
        // updateView again after it saves a fresh name.
        updateView();
    } //end onViewCreated

    @Override
    public void onResume()
    {
        super.onResume();

        // The toolbar belongs to the host activity, so it is only looked up while the fragment is
        // attached.
        if (getActivity() != null)
        {
            //get the toolbar
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

            //set the title in the toolbar
            ToolbarHelper.setTitle(toolbar, R.string.settings);
        }


    } //end onResume

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a plain cancel, reloads nothing.
        if (resultCode == RESULT_LOAD_USER_NAME)
        {
            getUserNameAccount();
        }
        else if (resultCode == RESULT_LOAD_TASKS)
        {
            getNumberOfSchedules();
        }
        else if (resultCode == RESULT_LOAD_DEVICES)
        {
            getNumberOfDevices();
        }

    } //end onActivityResult

    private void initViews(View view)
    {
        userName = view.findViewById(R.id.settingsUsername);
        emailAddress = view.findViewById(R.id.settingsEmailAddress);
        deviceName = view.findViewById(R.id.deviceName);
        numberOfTasks = view.findViewById(R.id.numberOfTasks);
        numberOfDevices = view.findViewById(R.id.numberOfDevices);
        copyRightContent = view.findViewById(R.id.copyRightContent);
        loadingTasks = view.findViewById(R.id.loadingTasks);
        loadingDevices = view.findViewById(R.id.loadingDevices);
        rightArrowTask = view.findViewById(R.id.rightArrowTask);
        rightArrowDevice = view.findViewById(R.id.rightArrowDevice);
    } //end initViews

    private void updateView()
    {
        // Both labels come from the stored settings, and the stored username is what is shown as
        // the email address.
        userName.setText(App.getInstance().getSettings().getName());
        emailAddress.setText(App.getInstance().getSettings().getUsername());
        deviceName.setText(activeDeviceName);
        copyRightContent.setText(context.getString(R.string.copy_right_content, BuildConfig.VERSION_NAME));
    } //end updateView

    @Override
    public void onClick(View v)
    {
        // The ids must match the rows given this listener in onCreateView; any other id is only
        // logged.
        switch (v.getId())
        {
            case R.id.settingsUserAccountRow:
                showUserSettingsActivity();
                break;
            case R.id.scheduleRow:
                showScheduleOverviewActivity();
                break;
            case R.id.myDevicesRow:
                showMyDevicesActivity();
                break;
            case R.id.googleAssistantRow:
                showGoogleAssistantConnectActivity();
                break;
            case R.id.productSupportRow:
                productSupportQuestion();
                break;
            default:
                Log.i(TAG, "not supported");
                break;
        }
    } //end onClick

    private void showUserSettingsActivity()
    {
        if (getActivity() != null)
        {
            //start the user settings activity for result
            Intent intent = new Intent(getActivity(), UserSettingsActivity.class);
            // Request code 1 plays no part in routing; onActivityResult looks only at the result
            // code.
            startActivityForResult(intent, 1);
            //start transition, slide user settings activity in from the right
            getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    } //end showUserSettingsActivity

    private void showScheduleOverviewActivity()
    {
        // The schedule screen opens only when this fragment is hosted by MainSettingsActivity;
        // with any other host the click does nothing.
        if (getActivity() instanceof MainSettingsActivity)
        {
            //start the schedule overview activity for result
            Intent intent = new Intent(getActivity(), ScheduleOverviewActivity.class);
            startActivityForResult(intent, 2);
            //start transition, slide schedule overview activity in from the right
            getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
            //reset values
            countDevice = 0;
            // The counters are cleared so the reload after returning starts a fresh tally;
            // otherwise the old device and reply counts and the old task sum would add into the
            // new ones.
            countTask = 0;
            tasks = 0;
            getTaskFailed = false;
        }
    } //end showScheduleOverviewActivity

    private void showMyDevicesActivity()
    {
        if (getActivity() != null)
        {
            //start the my devices activity for result
            Intent intent = new Intent(getActivity(), MyDevicesActivity.class);
            // Devices changed on that screen come back through RESULT_LOAD_DEVICES, which recounts
            // the local device list.
            startActivityForResult(intent, 2);
            //start transition, slide my devices activity in from the right
            getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    } //end showMyDevicesActivity

    private void showGoogleAssistantConnectActivity()
    {
        if (getActivity() != null)
        {
            //start the google assistant connect activity
            Intent intent = new Intent(getActivity(), GoogleAssistantConnectActivity.class);
            // Started without a result, so returning from this screen triggers no reload.
            startActivity(intent);
            //start transition, slide google assistant connect activity in from the right
            getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    } //end showGoogleAssistantConnectActivity

    /**
     * While true, a spinner replaces the count and arrow, and the schedule row loses its click
     * listener so it cannot be opened mid-count. False restores both and reattaches this fragment
     * as the listener.
     */
    private void showLoadingTask(boolean isValue)
    {
        if (isValue)
        {
            loadingTasks.setVisibility(View.VISIBLE);
            numberOfTasks.setVisibility(View.GONE);
            rightArrowTask.setVisibility(View.GONE);
            scheduleRow.setOnClickListener(null);
        }
        else
        {
            loadingTasks.setVisibility(View.GONE);
            numberOfTasks.setVisibility(View.VISIBLE);
            rightArrowTask.setVisibility(View.VISIBLE);
            scheduleRow.setOnClickListener(this);
        }
    }

    /**
     * Same spinner swap as showLoadingTask, but the devices row stays clickable in both states.
     */
    private void showLoadingDevice(boolean isValue)
    {
        if (isValue)
        {
            loadingDevices.setVisibility(View.VISIBLE);
            numberOfDevices.setVisibility(View.GONE);
            rightArrowDevice.setVisibility(View.GONE);
        }
        else
        {
            loadingDevices.setVisibility(View.GONE);
            numberOfDevices.setVisibility(View.VISIBLE);
            rightArrowDevice.setVisibility(View.VISIBLE);
        }
    }

    private void productSupportQuestion()
    {
        // The request sends the gateway connection, an empty string, the support key and the app
        // locale; the reply carries a URL that is opened in an external viewer.
        EasyOnlineRequestHandler.getShopLoginUrlLocale(App.getInstance().getGatewayConnection(), "", PRODUCT_SUPPORT_URL, App.getLocale(),
                new Response.Listener<UrlResponse>()
                {
                    @Override
                    public void onResponse(UrlResponse urlResponse)
                    {
                        Log.w(TAG, "UrlResponse getShopLoginUrlLocale: " + urlResponse.getUrl());
                        //load the retrieved URL
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlResponse.getUrl()));
                        // NEW_TASK lets the viewer run in its own task, separate from this app's
                        // back stack.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A reply that comes after the user left this screen opens nothing.
                        if (getActivity() != null)
                        {
                            startActivity(i);
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.v(TAG, "ERROR getShopLoginUrlLocale: " + error);
                        // Volley leaves networkResponse null when no HTTP reply arrived, for
                        // example on a timeout, so the status code is logged only when one exists.
                        if (error != null && error.networkResponse != null)
                        {
                            Log.v(TAG, "Error status code getShopLoginUrlLocale: " + error.networkResponse.statusCode);
                        }
                    }
                }
        );
    }

    /**
     * Signs in with the stored username and hashed password. On success the returned name is saved
     * to the settings and shown. On failure the labels keep their stored values.
     */
    private void getUserNameAccount()
    {
        //get account information and update the UI
        EasyOnlineRequestHandler.getAccountInformation(App.getInstance().getSettings().getUsername(), App.getInstance().getSettings().getHashedPassword(),
                new Response.Listener<EasyOnlineAccountInformationResponse>()
                {
                    @Override
                    public void onResponse(final EasyOnlineAccountInformationResponse response)
                    {
                        //save the information to the settings
                        App.getInstance().getSettings().setName(response.getName());
                        //store the settings
                        App.getInstance().getSettings().storeSettings();
                        //update the view
                        updateView();
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if (error != null && error.networkResponse != null)
                        {
                            Log.v(TAG, "CHECK STATUS CODE ERROR userName: " + error.networkResponse.statusCode);
                        }
                    }
                });
    }

    /**
     * Sends one schedule request for a single device; the reply adds to the shared tally kept in
     * countTask, countDevice, tasks and getTaskFailed.
     */
    private void getScheduleTasksAllDevices(String identifier, AuthGatewayTypeEnum type, GatewayConnection gatewayConnection)
    {
        KitchenRequestHandler.getScheduleTasksAllDevices(identifier, type, gatewayConnection,
                new Response.Listener<ScheduleTaskModel[]>()
                {
                    @Override
                    public void onResponse(final ScheduleTaskModel[] scheduleTasks)
                    {
                        // Every reply is counted, including an empty array, so the count can still
                        // reach countDevice.
                        countTask++;
                        tasks = tasks + scheduleTasks.length;
                        // The total is written only by the last reply, and never after any
                        // failure. With three devices, the third reply finds countTask 3 equal to
                        // countDevice 3.
                        if (countTask == countDevice && !getTaskFailed)
                        {
                            showLoadingTask(false);

                            // Zero uses a separate string; other totals use the plural resource,
                            // with the total as both quantity and format argument, so 1 picks the
                            // singular form.
                            if (tasks == 0)
                            {
                                numberOfTasks.setText(context.getString(R.string.schedule_settings_number_of_task_none, tasks));
                            }
                            else
                            {
                                numberOfTasks.setText(numberOfTasks.getContext().getResources().getQuantityString(R.plurals.schedule_settings_number_of_task, tasks, tasks));
                            }
                            Log.v(TAG, "getTasks, count: " + countTask + ", tasks: " + tasks);
                        }

                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // One failing device is enough to show unknown, and the flag stops later
                        // successful replies from overwriting that with a partial count.
                        showLoadingTask(false);
                        getTaskFailed = true;
                        numberOfTasks.setText(R.string.unknown);
                        if (error != null && error.networkResponse != null)
                        {
                            Log.v(TAG, "CHECK STATUS CODE ERROR tasks: " + error.networkResponse.statusCode);
                        }
                    }
                }
        );
    } //end getScheduleTasksAllDevices

    /**
     * Asks for an account token, then starts one schedule request per known device, each with a
     * connection built from the stored credentials, that device's identifier and endpoint, and the
     * token.
     */
    private void getAccountToken()
    {
        //get an account token
        EasyOnlineRequestHandler.requestToken(App.getInstance().getSettings().getUsername(), App.getInstance().getSettings().getHashedPassword(),
                new Response.Listener<EasyOnlineTokenResponse>()
                {
                    @Override
                    public void onResponse(final EasyOnlineTokenResponse token)
                    {
                        Log.w(TAG, "Response AccountToken received");
                        for (KitchenDevice kitchenDevice : App.getInstance().getDeviceDataSource().getDevices())
                        {
                            // Volley delivers this reply on the main thread, and so the schedule
                            // replies it starts cannot run before this loop ends; countDevice
                            // therefore already holds the full device count when they compare
                            // against it.
                            countDevice ++;
                            GatewayConnection gatewayConnection = new GatewayConnection(
                                App.getInstance().getSettings().getUsername(),
                                App.getInstance().getSettings().getHashedPassword(),
                                kitchenDevice.getIdentifier(),
                                kitchenDevice.getEndpoint(),
                                token.getToken()
                            );
                            getScheduleTasksAllDevices(kitchenDevice.getIdentifier(), kitchenDevice.getType(), gatewayConnection);
                        }
                        // Without devices no schedule reply comes to show the count, so zero is shown here.
                        if (countDevice == 0)
                        {
                            showLoadingTask(false);
                            // The device loop did not run, so tasks is still 0 and the none string
                            // is shown.
                            numberOfTasks.setText(context.getString(R.string.schedule_settings_number_of_task_none, tasks));
                        }

                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        showLoadingTask(false);
                        // Without a token no schedule can be asked for, so the count becomes
                        // unknown and the flag blocks any later total.
                        getTaskFailed = true;
                        numberOfTasks.setText(R.string.unknown);
                        if (error != null && error.networkResponse != null)
                        {
                            Log.v(TAG, "CHECK STATUS CODE AccountToken: " + error.networkResponse.statusCode);
                        }
                    }
                }
        );
    }

    private void getNumberOfSchedules()
    {
        // The spinner goes on before the token request and is hidden by whichever handler ends
        // this load: the last schedule reply, any failure, or the no-devices case.
        showLoadingTask(true);
        getAccountToken();
    }

    private void getNumberOfDevices()
    {
        // The device count is read from the local device list right away, so no loading state is
        // shown.
        showLoadingDevice(false);
        int deviceCount = App.getInstance().getDeviceDataSource().getDevices().size();

        // Zero uses the separate none string; otherwise the plural resource gets the count as both
        // quantity and argument, for example 3 devices picks the plural form with 3.
        if (deviceCount == 0)
        {
            numberOfDevices.setText(context.getString(R.string.my_device_settings_number_of_device_none, deviceCount));
        }
        else
        {
            numberOfDevices.setText(numberOfDevices.getContext().getResources().getQuantityString(R.plurals.my_device_settings_number_of_device, deviceCount, deviceCount));
        }
    }
} //end MainSettingsFragment
