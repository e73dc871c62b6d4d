/*
 * Shows the time zone a kitchen gateway reports and lets the user push the phone's own zone to it.
 * onCreate reads the gateway model and connection from the arguments, and onCreateView sets the
 * header and wires the synchronize row. onResume fetches the current zone each time the page comes
 * to the front. A synchronize tap shows a loading dialog and sends the phone's default zone; the
 * reply or error closes the dialog and then updates the value text or shows an error dialog. Both
 * requests are skipped silently when the activity or the connection is missing.
 */
package nl.daldevio.android.kitchen.settings.devices.timezone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.TimeZone;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.cleaner.timezone.response.TimeZoneResponse;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.kitchen.base.KitchenRequestHandler;
import nl.daldevio.android.link.library.kitchen.device.DeviceSettings;

import org.joda.time.DateTimeZone;

public class MyDevicesTimezoneFragment extends OverlayFragment {
    private static final String TAG = MyDevicesTimezoneFragment.class.getSimpleName();

    /**
     * Used only for the gateway name in the header; when null the header shows the unknown string.
     */
    private AuthGatewayModel authGateway;
    /**
     * Connection that both the read and the write request go through; when null neither request is
     * sent and the value text keeps its layout default.
     */
    private GatewayConnection localConnection;

    private TextView timezoneHeader;
    private TextView timezoneValue;
    private View synchronizeRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay null; a key holding another type fails the cast with
        // a ClassCastException.
        if (getArguments() != null) {
            authGateway = (AuthGatewayModel) getArguments().getSerializable("auth_gateway_key");
            localConnection = (GatewayConnection) getArguments().getSerializable("gateway_connection_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_devices_timezone, container, false);

        timezoneHeader = view.findViewById(R.id.timezoneHeader);
        timezoneValue = view.findViewById(R.id.timezoneValue);
        synchronizeRow = view.findViewById(R.id.synchronizeRow);

        // Attached here because the listener field is built at construction, before any view
        // exists.
        synchronizeRow.setOnClickListener(synchronizeClickListener);

        updateToolbarView();
        updateView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than in onCreateView reloads the zone every time the page returns,
        // and timezoneValue is already set by then for the callbacks to write to.
        getTimezoneSettings();
    }

    private void updateToolbarView() {
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ToolbarHelper.setTitle(toolbar, R.string.time_zone);
            // The back arrow on the shared host toolbar goes through the activity's back handling;
            // the inner null check covers a tap after the fragment is detached.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         if (getActivity() != null) {
                                                             getActivity().onBackPressed();
                                                         }
                                                     }
                                                 }
            );
        }
    }

    private void updateView() {
        String gatewayName = authGateway != null ? authGateway.getName() : getString(R.string.unknown);
        timezoneHeader.setText(getString(R.string.device_settings_time_zone_header, gatewayName));
    }

    private void getTimezoneSettings() {
        if (getActivity() != null && localConnection != null) {
            KitchenRequestHandler.getTimezoneSettings(localConnection, new Response.Listener<DeviceSettings>() {
                @Override
                public void onResponse(DeviceSettings settings) {
                    // Shows the zone string just as the gateway's settings return it, without
                    // parsing it.
                    timezoneValue.setText(settings.getTimezone());

                    Log.d(TAG, "Timezone Settings: " + settings.getTimezone());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any failure, network or otherwise, replaces the value with the unknown text.
                    timezoneValue.setText(R.string.unknown);

                    // Only errors that carry an HTTP response have a status code; others, such as
                    // timeouts, log the error object itself.
                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                    } else {
                        Log.w(TAG, "ERROR RESPONSE: " + error);
                    }
                }
            });
        }
    }

    /**
     * Takes the connection as a parameter; the click listener passes localConnection.
     */
    private void setTimezoneSettings(GatewayConnection gatewayConnection, DateTimeZone dateTimeZone) {
        if (getActivity() != null && gatewayConnection != null) {
            KitchenRequestHandler.setTimezoneSettings(gatewayConnection, dateTimeZone, new Response.Listener<TimeZoneResponse>() {
                @Override
                public void onResponse(TimeZoneResponse response) {
                    // Dismissed on both the success path and the error path so the dialog from the
                    // click listener always closes.
                    dismissLoadingDialog();
                    // Shows the ID of the zone the gateway echoes back, such as
                    // "Europe/Amsterdam", so the text reflects the reply rather than what was
                    // sent.
                    timezoneValue.setText(response.getTimeZone().getID());

                    Log.d(TAG, "check response: " + response.getTimeZone());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();

                    // The error dialog needs the activity for its strings, so a reply after detach
                    // shows none.
                    if (getActivity() != null) {
                        showMessageDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.dialog_message_setup_generic_request_error), null, getActivity().getString(R.string.dialog_close), null, null);
                    }

                    if (error != null && error.networkResponse != null) {
                        Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                    } else {
                        Log.w(TAG, "ERROR RESPONSE: " + error);
                    }
                }
            });
        }
    }

    private View.OnClickListener synchronizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a connection no request is sent, so no loading dialog is shown either.
            if (getActivity() != null && localConnection != null) {
                showLoadingProgress(null, getActivity().getString(R.string.loading));
            }

            // Converts the phone's default Java zone to a Joda zone, also one that Java names by
            // its own ID, such as a custom offset ("GMT+05:30") or an old short ID ("PST").
            setTimezoneSettings(localConnection, DateTimeZone.forTimeZone(TimeZone.getDefault()));
        }
    };
}
