/*
 * Runs a background check of whether a stored gateway connection is ready for the app to start,
 * and reports the outcome through progress updates rather than through onPostExecute.
 * doInBackground publishes either the connection itself or a ConfigError, and returns the
 * connection or null to match. On the UI thread, onProgressUpdate routes the published value by
 * its type to one of three abstract callbacks that a subclass implements.
 */
package nl.daldevio.android.kitchen.main;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.util.HashMap;

import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;

public abstract class BootTask extends AsyncTask<Void, Object, GatewayConnection> {
    public static final String TAG = BootTask.class.getSimpleName();

    private boolean doLoop = true;

    /**
     * May be null; every check in doInBackground treats a null connection as having no valid
     * handshake and no account.
     */
    private GatewayConnection gatewayConnection;

    protected enum RequestType {
        LOGGING_IN
    }

    protected enum ConfigError {
        NO_CONNECTION,
        NO_CONNECTION_MISSING_ACCOUNT,
        MISSING_ACCOUNT,
        NO_SELECTED_GATEWAY,
        NO_ACCESS_TO_GATEWAY
    }

    /**
     * Pairs the kind of request that failed with its exception; onProgressUpdate sends a
     * LOGGING_IN error to onLoginError.
     */
    protected class RequestError {
        public RequestType request;
        public Exception exception;
        public RequestError(RequestType request, Exception exception) {
            this.request = request;
            this.exception = exception;
        }
    }

    public BootTask(GatewayConnection gatewayConnection) {
        this.gatewayConnection = gatewayConnection;
    }

    @Override
    protected GatewayConnection doInBackground(Void... params) {
        // A connection that already has a valid handshake is accepted at once, before the online
        // and account checks, so it also succeeds while offline.
        if (gatewayConnection != null && gatewayConnection.hasValidHandshake()) {
            publishProgress(gatewayConnection);
            return gatewayConnection;
        }

        // The combined case is tested first, so being offline with no account is reported as
        // NO_CONNECTION_MISSING_ACCOUNT and never as plain NO_CONNECTION.
        if (!Utils.isOnline() && !(gatewayConnection != null && gatewayConnection.haveAccount())) {
            Log.w(TAG, "Not connected, no account configured.");
            publishProgress(ConfigError.NO_CONNECTION_MISSING_ACCOUNT);
            return null;
        } else if (!Utils.isOnline()) {
            Log.w(TAG, "Not connected.");
            publishProgress(ConfigError.NO_CONNECTION);
            return null;
        }

        // Reached only when online; a null connection counts as a missing account.
        if (gatewayConnection == null || !gatewayConnection.haveAccount()) {
            Log.w(TAG, "No account, back to setup");
            publishProgress(ConfigError.MISSING_ACCOUNT);
            return null;
        }

        Log.d(TAG, gatewayConnection.getIdentifier() + ", " + gatewayConnection.getName());
        publishProgress(gatewayConnection);
        return gatewayConnection;
    }

    @Override
    protected void onProgressUpdate(Object... results) {
        super.onProgressUpdate(results);
        // Only the first published value is examined, and a value of any other type is ignored.
        if (results[0] instanceof GatewayConnection) {
            onValidGatewayConnection((GatewayConnection)results[0]);
        } else if ((results[0] instanceof RequestError)) {
            RequestError e = (RequestError)results[0];
            switch (e.request) {
                case LOGGING_IN:
                    onLoginError(e.exception);
                    break;
            }
        } else if (results[0] instanceof ConfigError) {
            onGatewayConfigError((ConfigError)results[0]);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        doLoop = false;
    }

    protected abstract void onValidGatewayConnection(GatewayConnection gatewayConnection);
    protected abstract void onLoginError(final Exception ex);
    protected abstract void onGatewayConfigError(ConfigError exception);

    private VolleyError getUnauthorizedException() {
        NetworkResponse networkResponse = new NetworkResponse(401, new byte[]{}, new HashMap<String, String>(), true);

        return new VolleyError(networkResponse);
    }
}
