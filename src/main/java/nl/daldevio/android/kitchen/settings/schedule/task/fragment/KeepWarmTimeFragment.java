/*
 * A screen for choosing a keep-warm duration in minutes from a wheel of 24 steps, 5 to 120, for
 * the kitchen state of a scheduled task. The state and device type arrive as serialized fragment
 * arguments in onCreate. onCreateView builds the picker and a one-page vertical pager, and
 * onResume moves the wheel to the state's current value. Each wheel change is parsed back to
 * minutes and written into that same state object. Only a kettle state is read or written; other
 * device types read as 5 and ignore writes.
 */
package nl.daldevio.android.kitchen.settings.schedule.task.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;

import javax.annotation.Nonnull;

import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.ui.pager.VerticalViewPager;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.kitchen.device.KitchenState;
import nl.daldevio.android.link.library.kitchen.device.state.KettleState;

public class KeepWarmTimeFragment extends OverlayFragment
{
    private static final String TAG = "KeepWarmTimeFragment";

    private Toolbar toolbar;
    private View view;

    /**
     * Both fields stay null when the fragment has no arguments; a null device type is then treated
     * as Unknown by the getter and setter.
     */
    private KitchenState state;
    private AuthGatewayTypeEnum deviceType;

    // Picker view
    private HwMaterialNumberPicker minutePicker;
    /**
     * Built by a field initializer when the fragment is constructed, so the labels exist before
     * onCreate or onCreateView run.
     */
    private String[] displayTime = arrayTime();
    private VerticalViewPager flipper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            state = (KitchenState) getArguments().getSerializable("kitchen_state_schedule_task");
            deviceType = (AuthGatewayTypeEnum) getArguments().getSerializable("device_type_schedule_task");
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_keep_warm_time, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        minutePicker = view.findViewById(R.id.minutePicker);

        minutePicker.setMinValue(0);
        // Picker values are indices 0 to 23 into displayTime, not minutes; listeners and
        // updateView convert through the array.
        minutePicker.setMaxValue(displayTime.length-1);
        minutePicker.setDisplayedValues(displayTime);
        minutePicker.setBackgroundColor(view.getResources().getColor(R.color.transparent));
        // Without wrapping, the wheel stops at 5 and 120 instead of cycling from 120 back to 5.
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(timeMinuteSelectListener);

        flipper = view.findViewById(R.id.viewFlipper);
        PagerAdapter pagerAdapter = new WizardPagerAdapter();
        flipper.setAdapter(pagerAdapter);
        flipper.setEnabled(false);

        updateToolbarView();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the wheel is set from the state after minutePicker exists.
        updateView();
    }

    private void updateToolbarView()
    {
        String title = toolbar.getContext()
            .getString(R.string.set_keep_warm_time);
        ToolbarHelper.setTitle(toolbar, title);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void updateView()
    {
        // A linear scan over all labels; if the stored minutes match no label, for example 7, the
        // wheel keeps its current position.
        for (int x = 0; x < displayTime.length; x++) {
            if (Integer.parseInt(displayTime[x]) == getKeepWarmTime(deviceType)){
                minutePicker.setValue(x);
            }
        }

    }

    class WizardPagerAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem(ViewGroup collection, int position)
        {
            // Returns a view already present in the inflated layout instead of inflating a page,
            // so the pager only exposes that holder.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.timestampHolder;
                    break;
            }
            return view.findViewById(resId);
        }

        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }

    private NumberPicker.OnValueChangeListener timeMinuteSelectListener = new NumberPicker.OnValueChangeListener()
    {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal)
        {
            // Converts the wheel index back to minutes: newVal 11 gives label "60", so 60 is
            // written.
            setKeepWarmTime(deviceType, Integer.parseInt(displayTime[newVal]));
        }
    };

    private String[] arrayTime() {
        String[] displayTime = new String[24];
        // y runs one step ahead of x by 5: index 0 is "5", index 11 is "60", index 23 is "120".
        for (int x = 0, y= 5; x < displayTime.length; x++,y+=5) {
            displayTime[x] = String.valueOf(y);
        }
        return displayTime;
    }

    private Integer getKeepWarmTime(AuthGatewayTypeEnum deviceType) {
        if (deviceType == null) {
            deviceType = AuthGatewayTypeEnum.Unknown;
        }

        switch (deviceType) {
            case Coffeemaker:
                break;
            case Kettle:
                return ((KettleState)state).getKeepWarmSetTime();
        }
        // Fallback for every non-kettle type, which makes updateView select index 0.
        return 5;
    }

    private void setKeepWarmTime(AuthGatewayTypeEnum deviceType, int minutes) {
        if (deviceType == null) {
            deviceType = AuthGatewayTypeEnum.Unknown;
        }

        // Only a kettle state is changed; Coffeemaker and any other type drop the value.
        switch (deviceType) {
            case Coffeemaker:
                break;
            case Kettle:
                ((KettleState)state).setKeepWarmSetTime(minutes);
                break;
        }
    }

}
