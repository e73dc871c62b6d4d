package nl.daldevio.android.kitchen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import nl.daldevio.android.kitchen.application.App;

import nl.daldevio.android.link.library.base.request.AppRequestQueue;
import nl.daldevio.android.link.library.base.request.SecondaryRequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's part under Robolectric: starts the launcher activity, follows the activities and services that the app
 * starts and binds, hands results back on finish, and acts as the user and the phone (taps, typing, back, Wi-Fi,
 * network, location, permissions, pushes, notification buttons). {@link #screen()} describes what is shown.
 */
public class PhoneDriver {

    /** One activity on the stack, with who started it for a result. */
    public static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Entry caller;
        final boolean forResult;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller, boolean forResult) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.forResult = forResult;
        }

        public Activity activity() {
            return controller.get();
        }
    }

    /** How long settle goes on past its time while the app is busy. */
    private static final long BUSY_MILLIS = 10000;
    /** The services created so far in this JVM; the next test ends them, as a new run of the app ends the old process. */
    private static final List<Service> CREATED = new ArrayList<>();

    public final Application app;
    public final List<Entry> stack = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<String> events = new ArrayList<>();
    /** Clients bound to each created service at the last look, and the services that asked for onRebind. */
    private final Map<String, Integer> bindClients = new HashMap<>();
    private final Set<String> rebindable = new HashSet<>();
    private int toastsSeen;
    /** Cloud requests sent and not yet answered: time goes on while the app waits for them. */
    private final AtomicInteger requestsInFlight = new AtomicInteger();
    private boolean networkOn = true;
    private String internetHost;
    /** The system's permission dialog that is open: its intent, answered by {@link #permission}. */
    private Intent permissionRequest;
    /** The Wi-Fi network the phone is on, as last announced. */
    private String wifiSsid;

    public PhoneDriver(Application app) {
        this.app = app;
        for (Service old : CREATED) {
            try {
                old.onDestroy();
            } catch (RuntimeException e) {
                // Already gone.
            }
        }
        CREATED.clear();
        for (RequestQueue queue : new RequestQueue[] {AppRequestQueue.getInstance(app), SecondaryRequestQueue.getInstance(app)}) {
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requestsInFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requestsInFlight.decrementAndGet();
                }
            });
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        try {
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                // One connection per service: the shared default would hand every bind the last binder set.
                ComponentName name = new ComponentName(app, service.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, null);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (app instanceof App) {
            // Robolectric gives each test a new App but keeps static fields, and the live link's receiver holds the
            // device list of the first App (read once, as in one process): every App gets that list, emptied.
            DeviceDataSource devices = WebSocketBroadcastReceiver.Companion.getDataSource();
            devices.initialize(new ArrayList<KitchenDevice>());
            ReflectionHelpers.setField(app, "deviceDataSource", devices);
        }
        setNetwork(true);
        setLocation(true);
        wifi("HomeNetwork");
    }

    // ---- the activity stack

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    public Activity launch(Intent intent) {
        start(intent, null, false);
        settle(1500);
        return top();
    }

    public Activity launchApp() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Stores the credentials where the login page does, starts the app (from the launcher, or with the given intent)
     * and passes the walkthrough: Home.
     */
    public Activity openHome(String email, String password, Intent... launch) {
        Cloud.storeLogin(email, password, null);
        if (launch.length > 0) {
            launch(launch[0]);
        } else {
            launchApp();
        }
        for (int i = 0; i < 40 && !top().getClass().getSimpleName().equals("HomeActivity"); i++) {
            if (find("Go to app", false) != null) {
                tap("Go to app");
            }
            settle(250);
        }
        settle(1000);
        return top();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Entry caller, boolean forResult) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app.getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())
                && !isOwnClass(component.getClassName())) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && caller != null) {
                // The system's permission dialog stays open until `permission grant|deny` answers it.
                permissionRequest = intent;
                events.add("asks: " + String.join(", ", intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                return;
            }
            String data = intent.getDataString();
            events.add("opened: " + (data != null ? data : intent.getAction()));
            if (caller != null && forResult) {
                shadowOf(caller.activity()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            events.add("opened: " + component.getClassName());
            return;
        }
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0) {
            boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            int from = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity().getClass() == cls) {
                    from = i;
                    break;
                }
            }
            if (clearTask) {
                from = 0;
            }
            if (from >= 0) {
                while (stack.size() > from) {
                    Entry gone = stack.remove(stack.size() - 1);
                    close(gone);
                }
                caller = null;
            }
        }
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.activity().isFinishing()) {
            previous.controller.pause();
        }
        intent.setComponent(new ComponentName(app, cls));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, intent, caller, forResult));
        controller.setup();
        if (previous != null && !previous.activity().isFinishing()) {
            previous.controller.stop();
        }
    }

    private static boolean isOwnClass(String name) {
        return name.startsWith("nl.daldevio.android.");
    }

    private void close(Entry entry) {
        Activity activity = entry.activity();
        try {
            if (!activity.isDestroyed()) {
                entry.controller.pause().stop().destroy();
            }
        } catch (RuntimeException e) {
            // Already paused or stopped: destroy alone.
            if (!activity.isDestroyed()) {
                entry.controller.destroy();
            }
        }
    }

    /** Handles what the app asked for since the last look: new activities, services, finished activities. */
    private boolean follow() {
        boolean changed = false;
        // The phone joins a network that the app enabled and connected to through WifiManager.
        WifiInfo joined = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String joinedSsid = joined != null && joined.getSSID() != null ? joined.getSSID().replace("\"", "") : null;
        if (wifiSsid != null && joinedSsid != null && !joinedSsid.startsWith("<") && !joinedSsid.equals(wifiSsid)) {
            wifi(joinedSsid);
        }
        // All started services are created before any start command runs the looper, so that no queued bind of one
        // of them is answered before its service has a binder.
        List<Intent> startedServices = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(service);
            startService(service, false);
        }
        for (Intent each : startedServices) {
            startService(each, true);
            changed = true;
        }
        followBinds();
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ShadowActivity.IntentForResult started;
        // The list is the instrumentation's (every start, also one from a notification while no activity is shown).
        ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        while ((started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            start(started.intent, top, started.requestCode >= 0);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.activity().isFinishing() || entry.activity().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                close(entry);
                changed = true;
                if (entry.caller != null && stack.contains(entry.caller) && entry.forResult) {
                    ShadowActivity finished = shadowOf(entry.activity());
                    Entry caller = entry.caller;
                    boolean callerOnTop = stack.get(stack.size() - 1) == caller;
                    if (wasTop && callerOnTop) {
                        caller.controller.restart();
                    }
                    shadowOf(caller.activity()).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
                    if (wasTop && callerOnTop) {
                        caller.controller.resume();
                    }
                } else if (wasTop && !stack.isEmpty()) {
                    Entry now = stack.get(stack.size() - 1);
                    if (!now.activity().isFinishing()) {
                        now.controller.restart().resume();
                    }
                }
            }
        }
        return changed;
    }

    /** Services hear of their clients as on a phone: onUnbind when the last one leaves, onRebind when one comes back. */
    private void followBinds() {
        ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Map<ServiceConnection, Object> data = ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForServiceConnection");
        List<ServiceConnection> bound = ReflectionHelpers.callInstanceMethod(instrumentation, "getBoundServiceConnections");
        Map<String, Integer> clients = new HashMap<>();
        for (ServiceConnection connection : bound) {
            Object wrapper = data.get(connection);
            ComponentName name = wrapper == null ? null : ReflectionHelpers.getField(wrapper, "componentNameForBindService");
            if (name != null) {
                clients.merge(name.getClassName(), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            int now = clients.getOrDefault(entry.getKey(), 0);
            int before = bindClients.getOrDefault(entry.getKey(), 0);
            Intent intent = new Intent().setComponent(new ComponentName(app, entry.getKey()));
            if (before > 0 && now == 0 && entry.getValue().get().onUnbind(intent)) {
                rebindable.add(entry.getKey());
            } else if (before == 0 && now > 0 && rebindable.remove(entry.getKey())) {
                entry.getValue().get().onRebind(intent);
            }
            bindClients.put(entry.getKey(), now);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent, boolean command) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            controller = createService((Class<? extends Service>) classFor(component.getClassName()), intent);
        }
        if (command) {
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Creates a service of the app and makes it bindable, as the system does on the first start or bind. */
    public ServiceController<? extends Service> createService(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
        // Created without running the main looper, so that the bind the app has queued finds the binder.
        ReflectionHelpers.callInstanceMethod(controller, "attach");
        controller.get().onCreate();
        CREATED.add(controller.get());
        services.put(cls.getName(), controller);
        IBinder binder = controller.get().onBind(intent);
        if (binder != null) {
            // A bind that the app made before this start holds the component's connection data: hand it the binder.
            ShadowInstrumentation instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Object data = ReflectionHelpers.callInstanceMethod(instrumentation, "getServiceConnectionDataWrapper",
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().setComponent(new ComponentName(app, cls))));
            ReflectionHelpers.setField(data, "binderForBindService", binder);
        }
        return controller;
    }

    private static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- time

    /** The page each WebView was last told it finished loading. */
    private final Map<WebView, String> loadedPages = new WeakHashMap<>();

    /** A WebView finishes loading a page it was given (its client hears onPageStarted and onPageFinished). */
    private void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView page = (WebView) view;
            String url = shadowOf(page).getLastLoadedUrl();
            WebViewClient client = shadowOf(page).getWebViewClient();
            if (url != null && !url.equals(loadedPages.get(page)) && client != null) {
                loadedPages.put(page, url);
                client.onPageStarted(page, url, null);
                client.onPageFinished(page, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Runs the main looper for the given (real and app) milliseconds, following the app after each task. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            long appEnd = SystemClock.uptimeMillis() + 25;
            while (true) {
                follow();
                if (!looper.isIdle()) {
                    looper.runOneTask();
                    continue;
                }
                Duration next = looper.getNextScheduledTaskTime();
                if (next.toMillis() > 0 && next.toMillis() <= appEnd) {
                    // Only the clock moves here: the tasks then run one at a time, each followed by a look.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
                    continue;
                }
                break;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, appEnd - SystemClock.uptimeMillis())));
            for (View root : roots()) {
                finishPageLoads(root);
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end || busy() && System.currentTimeMillis() < end + BUSY_MILLIS);
    }

    /** Whether the app waits for a cloud answer or for work on a background task. */
    private boolean busy() {
        return requestsInFlight.get() > 0 || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    /** Lets time pass until the condition holds (checked every 200 ms), at most maxMillis; returns whether it held. */
    public boolean settleUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(200);
        }
        return true;
    }

    // ---- the user

    public void tap(String what) {
        View view = find(what, false);
        if (view == null) {
            Activity top = top();
            int id = top == null ? 0 : app.getResources().getIdentifier(what, "id", app.getPackageName());
            if (id != 0 && shadowOf(top).clickMenuItem(id)) {
                settle(1000);
                return;
            }
            throw new IllegalArgumentException("nothing to tap: " + what);
        }
        View target = view;
        while (target != null && !target.isClickable() && !target.hasOnClickListeners()) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        (target != null ? target : view).performClick();
        settle(1000);
    }

    /** Drags the shown pager one page to the left (the next page) or to the right (the previous one). */
    public void swipe(boolean left) {
        for (View view : shownViews()) {
            if (view instanceof ViewPager) {
                ViewPager pager = (ViewPager) view;
                pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1), false);
                settle(1000);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to swipe");
    }

    public void type(String id, String text) {
        View view = find(id, true);
        if (view instanceof NumberPicker) {
            // Turns the wheel to the value shown as text, as a finished scroll does (listeners are told).
            NumberPicker picker = (NumberPicker) view;
            String[] shown = picker.getDisplayedValues();
            int value = shown != null ? picker.getMinValue() + Arrays.asList(shown).indexOf(text) : Integer.parseInt(text);
            ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                    ReflectionHelpers.ClassParameter.from(int.class, value), ReflectionHelpers.ClassParameter.from(boolean.class, true));
            settle(300);
            return;
        }
        if (!(view instanceof EditText)) {
            throw new IllegalArgumentException("no text field: " + id);
        }
        EditText field = (EditText) view;
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
        settle(300);
    }

    /** Drags the thumb of the seek bar with this id (or the one inside the view with this id) to percent of its length. */
    public void drag(String id, double percent) {
        View view = find(id, true);
        List<View> shown = new ArrayList<>();
        if (view != null) {
            collect(view, shown);
        }
        SeekBar bar = null;
        for (View v : shown) {
            if (v instanceof SeekBar) {
                bar = (SeekBar) v;
                break;
            }
        }
        if (bar == null) {
            throw new IllegalArgumentException("no seek bar: " + id);
        }
        int length = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + length * (float) bar.getProgress() / Math.max(1, bar.getMax());
        float to = bar.getPaddingLeft() + length * (float) Math.max(0, Math.min(100, percent)) / 100f;
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, to, y, 0));
        settle(1000);
    }

    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top() != null) {
            // The back key as the phone sends it: down and up, so an activity's onKeyDown sees it.
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle(1000);
    }

    /** The phone turns: the shown activity is recreated from its saved state, as on a configuration change. */
    public void rotate() {
        stack.get(stack.size() - 1).controller.recreate();
        settle(1000);
    }

    /** The user leaves the app (home button) and comes back to it: the shown activity stops and starts again. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1).controller;
        controller.pause().stop();
        settle(1000);
        controller.restart().resume();
        settle(1000);
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** A shown view whose id name is the given one or, unless byIdOnly, whose text is it (or contains it). */
    public View find(String what, boolean byIdOnly) {
        // "id#n": the n-th shown view with that id (from 1), for rows that repeat an id.
        boolean indexed = what.matches(".+#\\d+");
        int nth = indexed ? Integer.parseInt(what.substring(what.lastIndexOf('#') + 1)) : 1;
        String name = indexed ? what.substring(0, what.lastIndexOf('#')) : what;
        for (View root : roots()) {
            List<View> shown = new ArrayList<>();
            collect(root, shown);
            int seen = 0;
            for (View view : shown) {
                if (name.equals(idName(view)) && ++seen == nth) {
                    return view;
                }
            }
            if (byIdOnly) {
                continue;
            }
            for (View view : shown) {
                // Lines as the screen shows them: "Start / Cooking" for "Start\nCooking".
                if (view instanceof TextView && what.equalsIgnoreCase(((TextView) view).getText().toString().trim().replace("\n", " / "))) {
                    return view;
                }
            }
            for (View view : shown) {
                if (view instanceof TextView && ((TextView) view).getText().toString().toLowerCase().contains(what.toLowerCase())) {
                    return view;
                }
            }
            // The first root is the dialog on top: it covers the rest.
            if (root != roots().get(roots().size() - 1)) {
                return null;
            }
        }
        return null;
    }

    private List<View> shownViews() {
        List<View> shown = new ArrayList<>();
        for (View root : roots()) {
            collect(root, shown);
        }
        return shown;
    }

    private void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                // The current page, by the pager's own record (nothing draws here, so a smooth scroll does not move
                // on and a rebuilt page keeps a stale place); children that are no adapter page are shown as they are.
                Object info = ReflectionHelpers.callInstanceMethod(pager, "infoForChild", ReflectionHelpers.ClassParameter.from(View.class, page));
                if (info == null || (int) ReflectionHelpers.getField(info, "position") == pager.getCurrentItem()) {
                    collect(page, out);
                }
            }
        } else if (view instanceof ViewGroup && !(view instanceof NumberPicker)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- the phone

    public void setNetwork(boolean on) {
        networkOn = on;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(on ? info : null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        if (internetHost == null) {
            internetHost = System.getProperty("kitchen.internet.host", "8.8.8.8:53");
        }
        // Without a network the internet check reaches nothing: a closed local port.
        System.setProperty("kitchen.internet.host", on ? internetHost : "127.0.0.1:1");
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
        app.sendBroadcast(intent);
    }

    public boolean isNetworkOn() {
        return networkOn;
    }

    public void setLocation(boolean on) {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(on);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** Joins the given Wi-Fi network by hand. */
    public void wifi(String ssid) {
        wifiSsid = ssid;
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID("02:00:00:00:00:0" + Math.abs(ssid.hashCode() % 10));
        shadowOf(info).setNetworkId(Math.abs(ssid.hashCode() % 1000));
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
        app.sendBroadcast(intent);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Answers the permission request of the top activity. */
    public void permission(boolean grant) {
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission was asked for");
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        if (permissionRequest != null) {
            // As the system answers: through the activity result of its permission dialog.
            Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            shadowOf(activity).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
            permissionRequest = null;
        } else {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        settle(1000);
    }

    /** A push message arrives at the app's messaging service. */
    @SuppressWarnings("unchecked")
    public void push(Map<String, String> data) {
        Intent query = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(query, 0).get(0).serviceInfo.name;
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = createService((Class<? extends Service>) classFor(name), query);
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putString("google.message_id", "m-" + SystemClock.uptimeMillis());
        ((FirebaseMessagingService) controller.get()).onMessageReceived(new RemoteMessage(bundle));
        settle(500);
    }

    public List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps notification n (0 = its body, i = its i-th button). */
    public void action(int n, int i) throws PendingIntent.CanceledException {
        Notification notification = notifications().get(n);
        PendingIntent intent = i == 0 ? notification.contentIntent : notification.actions[i - 1].actionIntent;
        intent.send();
        settle(1500);
    }

    // ---- what is shown

    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("== ");
        for (int i = 0; i < stack.size(); i++) {
            out.append(i == 0 ? "" : " > ").append(stack.get(i).activity().getClass().getSimpleName());
        }
        out.append('\n');
        for (View root : roots()) {
            if (top() != null && root == top().getWindow().getDecorView()) {
                describe(root, out, "");
            } else {
                out.append("-- dialog\n");
                describe(root, out, "   ");
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        toastsSeen = ShadowToast.shownToastCount();
        for (String event : events) {
            out.append("-- ").append(event).append('\n');
        }
        events.clear();
        return out.toString();
    }

    /** What the screen shows of the view with this id (and what it holds), as {@link #screen()} writes it. */
    public String shown(String id) {
        StringBuilder out = new StringBuilder();
        View view = find(id, true);
        if (view != null) {
            describe(view, out, "");
        }
        return out.toString();
    }

    private void describe(View root, StringBuilder out, String indent) {
        List<View> shown = new ArrayList<>();
        collect(root, shown);
        for (View view : shown) {
            String id = idName(view);
            String line = null;
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                line = "field " + (field.getText().length() > 0 ? "\"" + field.getText() + "\"" : "(" + field.getHint() + ")");
            } else if (view instanceof CompoundButton) {
                CompoundButton button = (CompoundButton) view;
                line = (button.isChecked() ? "[x] " : "[ ] ") + button.getText();
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text.length() > 0) {
                    line = (view.isClickable() ? "button " : "") + "\"" + text.toString().replace("\n", " / ") + "\"";
                }
            } else if (view instanceof NumberPicker) {
                NumberPicker picker = (NumberPicker) view;
                String[] labels = picker.getDisplayedValues();
                line = "picker \"" + (labels != null ? labels[picker.getValue() - picker.getMinValue()] : String.valueOf(picker.getValue())) + "\"";
            } else if (view instanceof WebView) {
                // The page, and the status in the state last handed to it.
                Matcher status = Pattern.compile("status\\W+(\\w+)").matcher(String.valueOf(shadowOf((WebView) view).getLastEvaluatedJavascript()));
                line = "page " + shadowOf((WebView) view).getLastLoadedUrl() + (status.find() ? " showing " + status.group(1) : "");
            } else if (view instanceof ImageView && id != null && (view.isClickable() || view.hasOnClickListeners())) {
                line = "image button";
            } else if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
                line = "page " + (((ViewPager) view).getCurrentItem() + 1) + " of " + ((ViewPager) view).getAdapter().getCount();
            } else if (id != null && view.getClass().getName().startsWith("nl.daldevio.android.hw.")) {
                line = view.getClass().getSimpleName();
            }
            if (line != null) {
                if (!view.isEnabled()) {
                    line += " (disabled)";
                }
                if (view.isSelected()) {
                    line += " (selected)";
                }
                out.append(indent).append(id != null ? id + ": " : "").append(line).append('\n');
            }
        }
    }
}
