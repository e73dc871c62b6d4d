package nl.daldevio.android.kitchen.settings.schedule.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Locale;

import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.fragment.OverlayFragment;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import nl.daldevio.android.kitchen.ui.pager.VerticalViewPager;
import nl.daldevio.android.link.library.kitchen.schedule.model.EventEnum;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskEvent;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * Full-page time picker of the task editor, loaded by ScheduleTaskSettingsFragment with the event
 * to edit ("time_schedule_task", a copy) and the on/off label ("time_status_key"). The pickers
 * edit that copy; setTimeSchedule (toolbar back, the set button, or hardware back through
 * ScheduleSettingsActivity) fills in defaults, hands it to the callback and pops this page.
 */
public class TimeScheduleFragment extends OverlayFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "TimeScheduleFragment";

    public static final String TIME_SCHEDULE_TASK = "time_schedule_task";
    public static final String TIME_STATUS = "time_status_key";

    private EventValuesMap minuteValuesMap = new EventValuesMap();
    private EventSelectionMap eventMap = new EventSelectionMap();
    private String timeStatus = "";
    private ScheduleTaskEvent currentTaskEvent = null;
    private ScheduleTaskEvent updatedTaskEvent = new ScheduleTaskEvent();

    private Toolbar toolbar;
    private Button setTimeButton;
    private AppCompatTextView headerTitle;
    private AppCompatTextView headerSubtitle;
    private AppCompatTextView headerDescription;

    private VerticalViewPager flipper;

    private HwMaterialNumberPicker typePicker;
    private HwMaterialNumberPicker hourPicker;
    private HwMaterialNumberPicker minutePicker;
    private HwMaterialNumberPicker offsetMinutePicker;
    private View view;
    private OnTimeScheduleChangedCallback onTimeScheduleChangedCallback;

    /**
     * Set once the result has been handed over, so a second back press before the pop completes
     * does not call back twice.
     */
    private boolean timeScheduleSet;

    public TimeScheduleFragment() {
        super();
    }

    private NumberPicker.OnValueChangeListener typeSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            updatedTaskEvent.setEvent(eventMap.get(newVal));
            updateView();
        }
    };

    private NumberPicker.OnValueChangeListener hourSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Clamps to the last valid hour of the day.
            if (newVal >= 24) newVal = 23;

            if (updatedTaskEvent.hasValidTime()) {
                updatedTaskEvent.setTime(updatedTaskEvent.getTime().withHourOfDay(newVal).withSecondOfMinute(0));
            } else {
                // Without a valid time, the hour is applied to midnight UTC, so the minute starts
                // at 0.
                updatedTaskEvent.setTime(new LocalTime(0, DateTimeZone.UTC).withHourOfDay(newVal).withMinuteOfHour(0).withSecondOfMinute(0));
            }

            updateView();
        }
    };

    private NumberPicker.OnValueChangeListener timeMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Clamps to the last valid minute of the hour.
            if (newVal >= 60) newVal = 59;

            if (updatedTaskEvent.hasValidTime()) {
                updatedTaskEvent.setTime(updatedTaskEvent.getTime().withMinuteOfHour(newVal).withSecondOfMinute(0));
            } else {
                // Without a valid time, the minute is applied to midnight UTC, so the hour starts
                // at 0.
                updatedTaskEvent.setTime(new LocalTime(0, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(newVal).withSecondOfMinute(0));
            }

            updateView();
        }
    };

    private NumberPicker.OnValueChangeListener offsetMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            int timeOffset = offsetPickerValueToOffsetInMinutes(newVal);

            // As in TimeScheduleDialogFragment: the chosen offset is only applied when the event
            // already holds a valid offset. Otherwise the offset is reset to 0.
            if (updatedTaskEvent.hasValidOffset()) {
                updatedTaskEvent.setOffset(timeOffset);
            } else {
                updatedTaskEvent.setOffset(0);
            }

            updateView();
        }
    };

    private View.OnClickListener setTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setTimeSchedule();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ScheduleTaskEvent event = (ScheduleTaskEvent) getArguments().getSerializable(TIME_SCHEDULE_TASK);
            if (event != null) {
                updatedTaskEvent = event;
            }
            String status = getArguments().getString(TIME_STATUS);
            if (status != null) {
                timeStatus = status;
            }
        }

        // The pages and the type picker switch on the event type, so an event without one is
        // treated as a plain time.
        if (updatedTaskEvent.getEvent() == null) {
            updatedTaskEvent.setEvent(EventEnum.time);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_time_schedule, container, false);

        int background = inflater.getContext().getResources().getColor(R.color.transparent);

        toolbar = view.findViewById(R.id.toolbar);
        setTimeButton = view.findViewById(R.id.setTimeButton);
        headerTitle = view.findViewById(R.id.headerTitle);
        headerSubtitle = view.findViewById(R.id.headerSubtitle);
        headerDescription = view.findViewById(R.id.headerDescription);

        typePicker = view.findViewById(R.id.typePicker);
        typePicker.setMinValue(0);
        typePicker.setValue(0);
        // Only "time" can be chosen here: the task editor reads the event's time after the
        // callback, and sunrise and sunset events carry none.
        typePicker.setMaxValue(0);
        typePicker.setWrapSelectorWheel(false);
        typePicker.setBackgroundColor(background);
        typePicker.setDisplayedValues(new String[]{
                view.getContext().getString(R.string.time),
                view.getContext().getString(R.string.sunrise),
                view.getContext().getString(R.string.sunset)});
        typePicker.setOnValueChangedListener(typeSelectListener);

        hourPicker = view.findViewById(R.id.hourPicker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(12);
        hourPicker.setBackgroundColor(background);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.ROOT, "%02d", i);
            }
        });
        hourPicker.setOnValueChangedListener(hourSelectListener);

        minutePicker = view.findViewById(R.id.timeMinutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // 60 labels for the range 0..59.
        minutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.time));
        minutePicker.setValue(12);
        minutePicker.setBackgroundColor(background);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(timeMinuteSelectListener);

        offsetMinutePicker = view.findViewById(R.id.offsetPicker);
        offsetMinutePicker.setMinValue(0);
        offsetMinutePicker.setMaxValue(48);
        // 49 labels for the range 0..48; index 24 is the zero-offset slot.
        offsetMinutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.sunrise));
        offsetMinutePicker.setValue(24);
        offsetMinutePicker.setBackgroundColor(background);
        offsetMinutePicker.setWrapSelectorWheel(false);
        offsetMinutePicker.setOnValueChangedListener(offsetMinuteSelectListener);

        flipper = view.findViewById(R.id.viewFlipper);
        // Page 0 is the time row and page 1 the offset row, as chosen in updateView.
        flipper.setAdapter(new WizardPagerAdapter());
        flipper.setEnabled(false);

        setTimeButton.setOnClickListener(setTimeListener);

        updateToolbarView();

        // A new view starts from the pickers' defaults, so the page is chosen again.
        currentTaskEvent = null;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    private void updateToolbarView() {
        ToolbarHelper.setTitle(toolbar, timeStatus);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
        // Leaving through the toolbar keeps the chosen time, like the hardware back key.
        toolbar.setNavigationOnClickListener(setTimeListener);
    }

    /**
     * Applies the edited event: a missing time becomes 00:00 UTC, else a missing offset becomes
     * 0 (one default per call, as in the dialog). The callback gets the edited event and the page
     * is popped.
     */
    public void setTimeSchedule() {
        if (timeScheduleSet) {
            return;
        }
        timeScheduleSet = true;

        if (updatedTaskEvent != null && !updatedTaskEvent.hasValidTime()) {
            updatedTaskEvent.setTime(new LocalTime(0, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0));
        } else if (updatedTaskEvent != null && !updatedTaskEvent.hasValidOffset()) {
            updatedTaskEvent.setOffset(0);
        }

        if (onTimeScheduleChangedCallback != null) {
            onTimeScheduleChangedCallback.onTimeScheduleChanged(updatedTaskEvent);
        }

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Shows the edited event on the pickers and header.
     */
    private void updateView() {
        if (view == null || updatedTaskEvent == null) {
            return;
        }

        EventEnum event = updatedTaskEvent.getEvent() != null ? updatedTaskEvent.getEvent() : EventEnum.unknown;

        // The type picker and page only move when the event type differs from the last snapshot,
        // so picker edits within one type leave the page alone.
        if (currentTaskEvent == null || currentTaskEvent.getEvent() != updatedTaskEvent.getEvent()) {
            int page = 0;

            switch (event) {
                case time:
                    typePicker.setValue(0); // Time
                    break;
                case sunrise:
                    typePicker.setValue(1); // Sunrise
                    page = 1;
                    break;
                case sunset:
                    typePicker.setValue(2); // Sunset
                    page = 1;
                    break;
                // An unknown event shows as sunset on the offset page.
                case unknown:
                default:
                    typePicker.setValue(2);
                    page = 1;
                    break;
            }

            flipper.setCurrentItem(page);
        }

        updateTimeSchedule();

        // A copy, so later edits of updatedTaskEvent cannot change the snapshot compared above.
        currentTaskEvent = ScheduleTaskEvent.deepClone(updatedTaskEvent);
    }

    /**
     * Moves the time or offset pickers to the edited event and writes the header texts.
     */
    private void updateTimeSchedule() {
        // A valid time takes precedence over an offset. When neither is valid, the pickers and
        // subtitle keep their previous contents.
        if (updatedTaskEvent.hasValidTime()) {
            hourPicker.setValue(updatedTaskEvent.getTime().getHourOfDay());
            minutePicker.setValue(updatedTaskEvent.getTime().getMinuteOfHour());

            headerSubtitle.setText(headerSubtitle.getContext().getString(R.string.time_selection_title, updatedTaskEvent.getTime().toString("HH:mm")));
        } else if (updatedTaskEvent.hasValidOffset()) {
            offsetMinutePicker.setValue(minutesToOffsetPickerValue(updatedTaskEvent.getOffset()));

            int offsetMin = updatedTaskEvent.getOffset();
            String eventText = updatedTaskEvent.getEvent() != null ? updatedTaskEvent.getEvent().getTypeString() : "";
            if (offsetMin == 0) {
                // Sunrise / sunset itself
                headerSubtitle.setText(headerSubtitle.getContext().getString(R.string.time_selection_title, eventText));
            } else {
                // The magnitude is shown, with the sign as before or after: -30 reads as 30 before.
                String beforeOrAfterText = headerSubtitle.getContext().getString(offsetMin < 0 ? R.string.before : R.string.after);
                headerSubtitle.setText(headerSubtitle.getContext().getString(R.string.offset_selection_title, Math.abs(offsetMin), beforeOrAfterText, eventText));
            }
        }

        headerTitle.setText(timeStatus);
        headerDescription.setText(headerDescription.getContext().getString(R.string.time_selection_subtext, timeStatus.toLowerCase()));
    }

    private int minutesToOffsetPickerValue(int minutes) {
        // Maps an offset in minutes onto the 5-minute picker grid, where index 24 means no offset:
        // -120 gives 0, 0 gives 24 and +30 gives 30.
        int value = 24 + (minutes / 5);
        return Math.abs(value);
    }

    private int offsetPickerValueToOffsetInMinutes(int newValue) {
        // Inverse of minutesToOffsetPickerValue: index 30 gives +30 minutes, index 0 gives -120.
        int result = newValue - 24;
        return result * 5;
    }

    public OnTimeScheduleChangedCallback getOnTimeScheduleChangedCallback() {
        return onTimeScheduleChangedCallback;
    }

    public void setOnTimeScheduleChangedCallback(OnTimeScheduleChangedCallback onTimeScheduleChangedCallback) {
        this.onTimeScheduleChangedCallback = onTimeScheduleChangedCallback;
    }

    public interface OnTimeScheduleChangedCallback {
        void onTimeScheduleChanged(ScheduleTaskEvent updatedTaskEvent);
    }

    /**
     * Maps each event type to the highest index of its minute picker. Types not listed fall back
     * to 59.
     */
    private static class EventValuesMap extends HashMap<EventEnum, Integer> {
        protected Integer defaultValue = 59;

        EventValuesMap() {
            put(EventEnum.time, 59);
            put(EventEnum.sunrise, 48);
            put(EventEnum.sunset, 48);
        }

        @Override
        public Integer get(Object key) {
            if (this.containsKey(key)) {
                return super.get(key);
            } else {
                return defaultValue;
            }
        }

        /**
         * 60 labels "00".."59" for time; 49 offset labels for sunrise and sunset, in 5-minute
         * steps from -120 at index 0 through "0" at index 24 to "+120" at index 48.
         */
        String[] getDisplayValuesArray(EventEnum eventEnum) {
            int length = get(eventEnum) + 1;
            String[] result = new String[length];

            if (eventEnum == EventEnum.sunrise || eventEnum == EventEnum.sunset) {
                for (int i = 0; i < result.length; i++) {
                    result[i] = "" + (i > 24 ? "+" : "") + (i * 5 - 120);
                }
            } else {
                for (int i = 0; i < result.length; i++) {
                    result[i] = String.format(Locale.ROOT, "%02d", i);
                }
            }

            return result;
        }
    }

    /**
     * Maps a type picker index to its event. Indices other than 0..2 give unknown.
     */
    private static class EventSelectionMap extends HashMap<Integer, EventEnum> {
        protected EventEnum defaultValue = EventEnum.unknown;

        EventSelectionMap() {
            super();
            put(0, EventEnum.time);
            put(1, EventEnum.sunrise);
            put(2, EventEnum.sunset);
        }

        @Override
        public EventEnum get(Object key) {
            if (this.containsKey(key)) {
                return super.get(key);
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Serves the two pages from views already in the layout: page 0 is the time row and page 1 the
     * offset row.
     */
    private class WizardPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            int id = 0;
            switch (position) {
                case 0:
                    id = R.id.timestampHolder;
                    break;
                case 1:
                    id = R.id.offSetRow;
                    break;
            }
            return view.findViewById(id);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pages belong to the layout and stay in it.
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
