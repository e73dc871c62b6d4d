// Stand-in for the maker's cloud client library: one Volley RequestQueue per app (the queue for requests to an appliance in setup mode).
package nl.daldevio.android.link.library.base.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class SecondaryRequestQueue {

    private static RequestQueue queue;
    private static Context owner;

    private SecondaryRequestQueue() {
    }

    /** One queue per application; a new Application (as in a new test) gets a fresh queue. */
    public static synchronized RequestQueue getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (queue == null || owner != app) {
            if (queue != null) {
                queue.stop();
            }
            queue = Volley.newRequestQueue(app);
            owner = app;
        }
        return queue;
    }
}
