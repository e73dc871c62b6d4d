/*
 * Builds one control page per kitchen device for a ViewPager, choosing the page's fragment class
 * from the device's runtime type and giving it that device and its identifier. The device list is
 * empty until setDevices is called, and the caller must then call notifyDataSetChanged itself.
 * instantiateItem and destroyItem keep a position-to-fragment map of the pages that currently
 * exist, which getRegisteredFragment reads. Because getItemPosition always answers POSITION_NONE,
 * each notifyDataSetChanged throws away every page and builds it again from the current list.
 * saveState and restoreState turn off the base class's saving of fragment state.
 */
package nl.daldevio.android.kitchen.home;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import nl.daldevio.android.kitchen.control.aerofryer.main.AerofryerControlFragment;
import nl.daldevio.android.kitchen.control.base.DeviceView;
import nl.daldevio.android.kitchen.control.coffeemaker.main.CoffeemakerControlWebAnimationFragment;
import nl.daldevio.android.kitchen.control.kettle.KettleControlWebAnimationFragment;
import nl.daldevio.android.link.library.kitchen.device.KitchenDevice;
import nl.daldevio.android.link.library.kitchen.device.types.Aerofryer;
import nl.daldevio.android.link.library.kitchen.device.types.Coffeemaker;
import nl.daldevio.android.link.library.kitchen.device.types.Kettle;

public class DevicePageAdapter extends FragmentStatePagerAdapter {

  private static final String TAG = DevicePageAdapter.class.getSimpleName();


  /**
   * Holds only the pages that exist right now: an entry is added in instantiateItem and removed in
   * destroyItem, so a position with no live page maps to nothing.
   */
  SparseArray<Fragment> registeredFragments = new SparseArray<>();
  private List<KitchenDevice> devices = null;

  public DevicePageAdapter(FragmentManager fragmentManager) {
    super(fragmentManager);
  }

  @Override
  public int getCount() {
    // Until setDevices gives a list, the pager has no pages, so getItem is not reached while
    // devices is null.
    if (devices != null) {
      return devices.size();
    } else {
      return 0;
    }
  }

  @Override
  public Fragment getItem(int position) {

    // Matching goes from Aerofryer to Coffeemaker to Kettle, and the first instanceof that
    // succeeds decides the fragment class.
    if (devices.get(position) instanceof Aerofryer) {
      Log.w(TAG, "getItem device " + position + " = " + devices.get(position));
      AerofryerControlFragment fragment = new AerofryerControlFragment();
      fragment.setDevice((Aerofryer) devices.get(position));
      fragment.setIdentifier(devices.get(position).getIdentifier());
      return fragment;
    } else if (devices.get(position) instanceof Coffeemaker) {
      Log.w(TAG, "getItem device " + position + " = " + devices.get(position));
      CoffeemakerControlWebAnimationFragment fragment = new CoffeemakerControlWebAnimationFragment();
      fragment.setDevice((Coffeemaker) devices.get(position));
      fragment.setIdentifier(devices.get(position).getIdentifier());
      return fragment;
    } else if (devices.get(position) instanceof Kettle) {
      Log.w(TAG, "getItem device " + position + " = " + devices.get(position));
      KettleControlWebAnimationFragment fragment = new KettleControlWebAnimationFragment();
      fragment.setDevice((Kettle) devices.get(position));
      fragment.setIdentifier(devices.get(position).getIdentifier());
      return fragment;
    }

    return null;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The base class may give back a fragment it already holds instead of calling getItem, so the
    // map is filled here, where both cases pass.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    registeredFragments.put(position, fragment);
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    registeredFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  /**
   * Returns null when the page at this position has not been built or has been destroyed; callers
   * must check for that.
   */
  public Fragment getRegisteredFragment(int position) {
    if (registeredFragments.get(position) != null) {
      // The log casts the page to DeviceView, so every page placed in the map is expected to
      // implement it.
      Log.d(TAG, "getRegisteredFragment position " + position + "=" + ((DeviceView) registeredFragments.get(position)).getDevice());
    }
    return registeredFragments.get(position);
  }

  public List<KitchenDevice> getDevices() {
    return devices;
  }

  /**
   * Keeps the caller's list object itself and does not notify the pager; HomeActivity calls
   * notifyDataSetChanged right after this.
   */
  public void setDevices(List<KitchenDevice> devices) {
    Log.d(TAG, "new devices = " + devices);
    this.devices = devices;
  }

  @Override
  public int getItemPosition(Object object) {
    // If we don't do this , list will not refresh the content correctly
    return POSITION_NONE;
  }

  @Override
  public Parcelable saveState() {
    // Returning null means no fragment state is carried across recreation, so pages are always
    // rebuilt from the device list.
    return null;
  }

  @Override
  public void restoreState(final Parcelable state, final ClassLoader loader) {
  }

}
