/*
 * Shows a page whose button asks the EasyOnline backend for a login URL, in the app's locale, and
 * opens that URL in another app. The request uses the app-wide gateway connection from App rather
 * than fragment arguments. Errors are only logged; the user sees no message.
 */
package nl.daldevio.android.kitchen.settings.google;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;

public class GoogleAssistantConnectFragment extends OverlayFragment {
    /**
     * Identifier sent with the login-URL request; public so other code can use the same value.
     */
    public static final String GOOGLE_ASSISTANT_ACTION_KITCHEN_URL = "assistant-action-kitchen";

    private static final String TAG = GoogleAssistantConnectFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_assistant_connect, container, false);

        TextView downloadButton = view.findViewById(R.id.googleAssistantDownloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadGoogleAssistantAction();
            }
        });

        // Overwrites the header title the host activity set in onCreate with the general settings
        // title once this page's view is built.
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ToolbarHelper.setTitle(toolbar, R.string.settings);
        }

        return view;
    }

    private void downloadGoogleAssistantAction() {
        // Each tap sends a new request; nothing stops repeated taps from opening the page more
        // than once.
        EasyOnlineRequestHandler.getShopLoginUrlLocale(App.getInstance().getGatewayConnection(), "", GOOGLE_ASSISTANT_ACTION_KITCHEN_URL, App.getLocale(), new Response.Listener<UrlResponse>() {
            @Override
            public void onResponse(UrlResponse response) {
                Log.w(TAG, "UrlResponse getShopLoginUrlLocale: " + response.getUrl());

                // ACTION_VIEW with the parsed URL hands the page to whichever app handles that
                // link, typically a browser.
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getUrl()));
                // NEW_TASK opens the link in its own task rather than on this activity's stack.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A reply that comes after the user left this page opens nothing.
                if (getActivity() != null) {
                    startActivity(i);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "ERROR getShopLoginUrlLocale: " + error);

                // A null error or one without an HTTP response logs only the line above.
                if (error != null) {
                    if (error.networkResponse != null) {
                        Log.d(TAG, "Error status code getShopLoginUrlLocale: " + error.networkResponse.statusCode);
                    }
                }
            }

        });
    }
}
