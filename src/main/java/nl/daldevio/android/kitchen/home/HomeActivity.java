/*
 * Shows the user's kitchen devices as swipeable control pages, with the selected device's name as
 * the toolbar title and a device picker behind it. On resume it registers a local broadcast
 * receiver and, after a 200 ms delay, passes serviceConnection to
 * Utils.startServiceActivityLifeCycle. When WebSocketService connects, the data source's devices
 * are subscribed to it, loaded into the pager, and the selected device's page is shown. Selecting
 * a page makes its device the app's last-selected device and broadcasts a state-changed action.
 * Control fragments send device changes through sendDevicePatch over the socket. The menu opens
 * settings or fetches a shop URL to open in a browser.
 */
package nl.daldevio.android.kitchen.home;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.fge.jsonpatch.JsonPatch;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.Arrays;
import java.util.Locale;

import nl.daldevio.android.hw.ui.view.toolbar.HWMainToolbar;
import nl.daldevio.android.kitchen.BuildConfig;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.activity.BaseActivity;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.control.aerofryer.main.AerofryerControlFragment;
import nl.daldevio.android.kitchen.control.base.DeviceStateUpdate;
import nl.daldevio.android.kitchen.control.base.DeviceView;
import nl.daldevio.android.kitchen.data.DeviceDataSource;
import nl.daldevio.android.kitchen.main.MainActivity;
import nl.daldevio.android.kitchen.select.fragment.DeviceSelectDialogFragment;
import nl.daldevio.android.kitchen.settings.main.MainSettingsActivity;
import nl.daldevio.android.kitchen.util.DialogUtil;
import nl.daldevio.android.kitchen.util.Utils;
import nl.daldevio.android.kitchen.websocket.WebSocketService;
import nl.daldevio.android.kitchen.websocket.message.device.DevicePatchMessage;
import nl.daldevio.android.kitchen.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;

public class HomeActivity extends BaseActivity implements DeviceStateUpdate, View.OnClickListener {

  private static final String TAG = HomeActivity.class.getSimpleName();

  private WebSocketService webSocketService;
  /**
   * True from the bindService override until unbindService returns; onPause uses it to decide
   * whether to unbind.
   */
  private boolean boundToService = false;
  /**
   * Holds the delayed service start so that onPause can cancel it before it runs.
   */
  private final Handler bindHandler = new Handler();
  private MaterialDialog shopOpenDialog;
  public static final String SAVE_DEVICE_TYPE = "save_device_type";
  /**
   * Falls back to AuthGatewayTypeEnum.Unknown, and is passed to the settings screen under
   * SAVE_DEVICE_TYPE.
   */
  private AuthGatewayTypeEnum deviceType;
  public static final String EASY_ONLINE_KITCHEN_APP_KEY = "kitchen";
  public static final String EASY_ONLINE_SHOP_KITCHEN_TARGET = "shop-kitchen-compatible";
  private long lastClick = 0L;
  private ViewPager mPager;
  private SpringDotsIndicator mPageIndicator;
  private DevicePageAdapter mPagerAdapter;
  private HWMainToolbar toolbar;

  /**
   * Defines callbacks for service binding, passed to bindService()
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to WebSocketService, cast the IBinder and get the WebSocketService instance
      WebSocketService.ServiceBinder binder = (WebSocketService.ServiceBinder) service;
      webSocketService = binder.getService();

      DeviceDataSource deviceDataSource = App.getInstance().getDeviceDataSource();
      // Without devices there is nothing to page through, so the activity closes instead of
      // showing an empty pager.
      if (deviceDataSource.hasDevices()) {
        deviceDataSource.subscribeToAll(webSocketService);
        mPagerAdapter.setDevices(deviceDataSource.getDevices());
        // Needed because setDevices does not notify; with POSITION_NONE this rebuilds every page
        // from the new list.
        mPagerAdapter.notifyDataSetChanged();
        // The jump in onCreate came before there were pages: go to the selected device's page now.
        mPager.setCurrentItem(deviceDataSource.getPositionForDevice(App.getInstance().getSelectedDeviceIdentifier()), false);
      } else {
        Log.e(TAG, "Data source has lost its devices; aborting...");
        finish();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      webSocketService = null;
    }
  };

  private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      // The page may not have a fragment yet, and then the selected device is left unchanged; the
      // title is still refreshed from the app's current selection.
      if (mPagerAdapter.getRegisteredFragment(position) != null) {
        App.getInstance().setLastSelectedDevice(((DeviceView) mPagerAdapter.getRegisteredFragment(position)).getDevice());
        setDeviceTypeFromAppInstance();
        // The page became visible while its device was not yet the selected one: let it show its state now
        // (a device the cloud removed has none; its page goes when the pages are rebuilt on resume).
        if (App.getInstance().getDeviceDataSource().hasDevice(App.getInstance().getSelectedDeviceIdentifier()))
          LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent(WebSocketBroadcastReceiver.ACTION_PATCH_STATE_CHANGED));
      }
      setTitleToConnectionName();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "creating");
    setContentView(R.layout.activity_home);

    // Check whether the activity is using the layout version with
    // the fragment_container. If so, we must add the first fragment
    // After recreation the fragment manager re-adds the fragment it saved, so adding another
    // here would stack a second one; the toolbar and pager below are set up either way.
    if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
      // Only layouts with a fragment_container get this extra fragment, and it is given only the
      // selected identifier, not a device.
      AerofryerControlFragment firstFragment = new AerofryerControlFragment();
      firstFragment.setIdentifier(App.getInstance().getSelectedDeviceIdentifier());

      // Add the fragment to the 'fragment_container'
      getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
    }

    setDeviceTypeFromAppInstance();

    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The picker opens only when a gateway connection exists; it uses the platform
        // FragmentManager, not the support one.
        if (App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
          FragmentManager fragmentManager = getFragmentManager();
          DeviceSelectDialogFragment.newInstance(App.getInstance().getSelectedDeviceIdentifier(), onSelectedDeviceChanged).show(fragmentManager, "DeviceSelectDialogFragment");
        }
      }
    });

    toolbar.titleImageView().setImageResource(R.drawable.ic_selector_arrow);
    setSupportActionBar(toolbar);

    mPager = findViewById(R.id.homeViewPager);
    mPagerAdapter = new DevicePageAdapter(getSupportFragmentManager());
    mPager.setAdapter(mPagerAdapter);
    mPageIndicator = this.findViewById(R.id.homeViewPagerIndicator);
    mPageIndicator.setViewPager(mPager);
    mPager.addOnPageChangeListener(onPageChangeListener);
    // Runs 20 ms later on the pager's queue. The listener is called directly because ViewPager
    // does not report a selection when the position stays the same, for example when the selected
    // device is already at page 0. The pager becomes visible only after this jump.
    mPager.postDelayed(new Runnable() {
      @Override
      public void run() {
        mPager.setCurrentItem(App.getInstance().getDeviceDataSource().getPositionForDevice(App.getInstance().getSelectedDeviceIdentifier()), false);
        onPageChangeListener.onPageSelected(mPager.getCurrentItem());
        mPager.setVisibility(View.VISIBLE);
      }
    }, 20);
  }

  @Override
  protected void onResume() {
    super.onResume();

    IntentFilter filter = new IntentFilter();
    // Both actions are handled in homeFragmentBroadcastReceiver: the first closes this activity
    // and the second refreshes the title.
    filter.addAction("com.daldevio.kitchen.LAST_DEVICE_REMOVED");
    filter.addAction("com.daldevio.kitchen.DEVICE_NAME_CHANGED");

    LocalBroadcastManager.getInstance(this).registerReceiver(homeFragmentBroadcastReceiver, filter);

    // Each resume posts a new start; onPause clears any start still waiting, so a start never runs
    // while the activity is paused.
    bindHandler.postDelayed(() -> Utils.startServiceActivityLifeCycle(HomeActivity.this, new Intent(HomeActivity.this, WebSocketService.class), serviceConnection), 200);
    Log.w(TAG, "Starting and binding service...");

    setTitleToConnectionName();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Unbinding a connection that was never bound throws IllegalArgumentException. A bind still
    // pending would come after this check, so it is dropped (onResume posts it again).
    bindHandler.removeCallbacksAndMessages(null);
    if (boundToService) {
      unbindService(serviceConnection);
      Log.w(TAG, "Unbinding from service...");
    }

    // Pairs with the registration in onResume, so broadcasts reach this activity only while it is
    // resumed.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(homeFragmentBroadcastReceiver);
  }

  @Override
  public boolean bindService(Intent service, ServiceConnection conn, int flags) {
    // The flag is set before delegating, whatever the bind returns.
    boundToService = true;
    return super.bindService(service, conn, flags);
  }

  @Override
  public void unbindService(ServiceConnection conn) {
    super.unbindService(conn);
    // Cleared only after the super call returns, so the flag stays true if that call throws.
    boundToService = false;
  }

  @Override
  public void onBackPressed() {
    // With no fragment back stack, back leaves the activity and also stops the socket service if
    // it is connected; otherwise it only pops one fragment.
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      // Tells MainActivity to close too, instead of booting into Home again.
      setResult(MainActivity.RESULT_EXIT_APP);
      super.onBackPressed();
      if (webSocketService != null)
        webSocketService.stopSelf();
    } else {
      getSupportFragmentManager().popBackStack();
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_settings_button, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.homeSettingsButton:
        Intent settingsIntent = new Intent(HomeActivity.this, MainSettingsActivity.class);
        settingsIntent.putExtra(SAVE_DEVICE_TYPE, deviceType);
        startActivity(settingsIntent);
        HomeActivity.this.overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        break;
      case R.id.shopButton:
        openShop();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Dismisses any earlier dialog first so dialogs do not stack, then shows a loading dialog that
   * cannot be cancelled until the URL request answers.
   */
  private void openShop() {
    hideDialog();
    shopOpenDialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR()).title(R.string.loading, null).cancelable(false);
    shopOpenDialog.show();
    EasyOnlineRequestHandler.getShopLoginUrlLocale(App.getInstance().getGatewayConnection(), EASY_ONLINE_KITCHEN_APP_KEY, EASY_ONLINE_SHOP_KITCHEN_TARGET, getTargetLocale(), new Response.Listener<UrlResponse>() {
      @Override
      public void onResponse(UrlResponse url) {
        hideDialog();
        try {
          // Any failure to parse or launch the URL, such as no app able to handle the view intent,
          // falls to the catch below and shows the same retry dialog as a network error.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.getUrl()));
          startActivity(intent);
        } catch (Exception ex) {
          // Retry calls openShop again, which dismisses this dialog and starts over.
          shopOpenDialog = DialogUtil.INSTANCE.openDialog(HomeActivity.this, R.string.open_shop_browser_error, 0, R.string.dialog_retry, v -> openShop(), R.string.dialog_back);
          shopOpenDialog.show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        hideDialog();
        shopOpenDialog = DialogUtil.INSTANCE.openDialog(HomeActivity.this, R.string.open_shop_browser_error, 0, R.string.dialog_retry, v -> openShop(), R.string.dialog_back);
        shopOpenDialog.show();
      }
    });
  }

  private void hideDialog() {
    if (shopOpenDialog != null) {
      shopOpenDialog.dismiss();
    }
  }

  @Override
  public void onClick(View view) {
  }

  private void setTitleToConnectionName() {

    // With no selected device the title is left as it is; any exception from the lookup below is
    // also swallowed, leaving the title unchanged.
    if (App.getInstance().getSelectedDeviceIdentifier() != null) {
      try {
        setToolbarTitle(App.getInstance().getDeviceDataSource().getDevice(App.getInstance().getSelectedDeviceIdentifier()).getName());
      } catch (Exception ignored) {

      }
    }
  }

  private void setToolbarTitle(String title) {
    Log.d(TAG, "setting title " + title);
    toolbar.setTitle(title);
  }

  private DeviceSelectDialogFragment.OnSelectedDeviceChanged onSelectedDeviceChanged = new DeviceSelectDialogFragment.OnSelectedDeviceChanged() {
    @Override
    public void onSelectedDeviceChanged(KitchenDevice device) {
      App.getInstance().setLastSelectedDevice(device);
      setDeviceTypeFromAppInstance();
      // After 300 ms the pager scrolls smoothly to the chosen device; the resulting onPageSelected
      // then sets the last-selected device again from that page's fragment.
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          mPager.setCurrentItem(App.getInstance().getDeviceDataSource().getPositionForDevice(device.getIdentifier()), true);
        }
      }, 300);
    }
  };

  private void setDeviceTypeFromAppInstance() {
    // Gives Unknown when the App instance, its last-selected device or that device's type is null.
    deviceType = App.getInstance() != null && App.getInstance().getLastSelectedDevice() != null &&
        App.getInstance().getLastSelectedDevice().getType() != null ? App.getInstance().getLastSelectedDevice().getType() : AuthGatewayTypeEnum.Unknown;
    Log.w(TAG, "DeviceType: " + deviceType);
  }

  private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts that arrive after the activity is destroyed are ignored, so finish and toolbar
      // updates never run on a dead activity.
      if (intent.getAction() != null && !isDestroyed()) {
        String action = intent.getAction();
        switch (action) {
          case "com.daldevio.kitchen.LAST_DEVICE_REMOVED":
            Log.w(TAG, "Last device removed, leaving home activity...");
            finish();
            break;
          case "com.daldevio.kitchen.DEVICE_NAME_CHANGED":
            setTitleToConnectionName();
            break;
        }
      }
    }
  };

  @Override
  public void sendDevicePatch(KitchenDevice device, JsonPatch patchList) {
    DevicePatchMessage patchMessage = new DevicePatchMessage(device.getIdentifier(), patchList);

    // The callback gets either a response or an error. A response that is not successful shows a
    // toast, and status 503 or 504 gets the "unreachable" text. An error shows its own toast. Each
    // toast goes through runOnUiThread so it is shown on the main thread whichever thread runs the
    // callback.
    webSocketService.send(patchMessage, (response, error) -> {
      if (response != null) {
        try {
          Log.w(TAG, "check patch message: " + LibObjectMapper.getInstance().writeValueAsString(patchMessage));
        } catch (JsonProcessingException e) {
          e.printStackTrace();
        }
        Log.w(TAG, "Send json patch callback. " + response.toString());
        if (!response.isSuccess()) {
          // handle errors; 503 and 504 mean the device could not be reached
          if (response.getStatus() == 503 || response.getStatus() == 504) {
            runOnUiThread(() -> Toast.makeText(HomeActivity.this, "Device is unreachable. Please try again later.", Toast.LENGTH_SHORT).show());
          } else {
            runOnUiThread(() -> Toast.makeText(HomeActivity.this, "Request failed (status): " + response.toString(), Toast.LENGTH_SHORT).show());
          }
        }
      } else if (error != null) {
        try {
          Log.w(TAG, "check patch message: " + LibObjectMapper.getInstance().writeValueAsString(patchMessage));
        } catch (JsonProcessingException e) {
          e.printStackTrace();
        }
        runOnUiThread(() -> Toast.makeText(HomeActivity.this, "Request failed (error): " + error.toString(), Toast.LENGTH_SHORT).show());
      }
    });
  }

  public static Locale getTargetLocale() {
    Locale result;
    // Uses the app locale only if its language code is in BuildConfig.EASY_ONLINE_SHOP_LANGUAGES.
    // For example, a "de" locale is kept when "de" is in that list, and any language outside it
    // falls back to Locale.ENGLISH.
    if (Arrays.asList(BuildConfig.EASY_ONLINE_SHOP_LANGUAGES).contains(App.getLocale().getLanguage())) {
      result = App.getLocale();
    } else {
      result = Locale.ENGLISH;
    }

    Log.w("Utils", "getLocale: " + App.getLocale() + ", currentLocale: " + result);
    return result;
  }
}
