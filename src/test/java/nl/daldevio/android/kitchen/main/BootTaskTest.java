/*
 * Runs BootTask's background step directly for three kinds of GatewayConnection and records which
 * callback it fires, first with the network on and then off. The outcome helper overrides all
 * three callbacks to store one marker. It then calls doInBackground on the test thread and drains
 * the main looper, so posted callbacks have run before the marker is read.
 */
package nl.daldevio.android.kitchen.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;

/** BootTask's branches: what it reports for each connection, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class BootTaskTest {

    private static Object outcome(GatewayConnection connection) {
        // A one-element array lets the anonymous subclass write the result back, since a captured
        // local would have to be effectively final.
        Object[] reported = new Object[1];
        BootTask task = new BootTask(connection) {
            @Override
            protected void onValidGatewayConnection(GatewayConnection gatewayConnection) {
                reported[0] = "valid";
            }

            @Override
            protected void onLoginError(Exception ex) {
                reported[0] = ex;
            }

            @Override
            protected void onGatewayConfigError(ConfigError exception) {
                // Config errors are recorded by enum name, so the test compares plain strings such
                // as MISSING_ACCOUNT.
                reported[0] = exception.name();
            }
        };
        GatewayConnection returned = task.doInBackground();
        // The outcome reaches the callbacks on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Only a valid connection is returned; an error returns null.
        assertEquals("valid".equals(reported[0]), returned != null);
        return reported[0];
    }

    @Test
    public void reportsByAccountAndNetwork() {
        PhoneDriver phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        GatewayConnection none = new GatewayConnection();
        // A username and hash are enough for an account: valid online, NO_CONNECTION offline.
        GatewayConnection account = new GatewayConnection("a@b.nl", "hash", null, null, null, null);
        GatewayConnection handshake = new GatewayConnection("a@b.nl", "hash", "kettle/1", "Kettle", null, "token");

        assertEquals("MISSING_ACCOUNT", outcome(none));
        assertEquals("valid", outcome(account));

        // The network stays off for the rest of the test, so the next three outcomes are all
        // offline.
        phone.setNetwork(false);
        assertEquals("NO_CONNECTION_MISSING_ACCOUNT", outcome(none));
        assertEquals("NO_CONNECTION", outcome(account));
        // A full handshake skips the checks, offline too.
        assertEquals("valid", outcome(handshake));
    }
}
