/*
 * Dialog for choosing when a scheduled task fires: either a clock time picked with hour and minute
 * wheels, or sunrise/sunset shifted by a minute offset picked on a separate wheel. Every picker
 * listener writes into updatedTaskEvent and then calls updateView(true). The override compares the
 * event type against the currentTaskEvent snapshot to sync the type wheel and pager page,
 * refreshes the pickers and header texts, and then re-snapshots. The set button fills in a missing
 * time or offset, hands updatedTaskEvent to the callback and dismisses, so the event and callback
 * must be supplied through newInstance or the setters before then.
 */
package nl.daldevio.android.kitchen.settings.schedule.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;

import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.fragment.BaseDialogFragment;
import nl.daldevio.android.kitchen.ui.pager.VerticalViewPager;
import nl.daldevio.android.link.library.kitchen.schedule.model.EventEnum;
import nl.daldevio.android.link.library.kitchen.schedule.model.ScheduleTaskEvent;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public class TimeScheduleDialogFragment extends BaseDialogFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "TimeScheduleDialogFragment";

    /**
     * Maximum picker index per event type, which also sizes the displayed-value arrays of the
     * minute and offset wheels.
     */
    private EventValuesMap minuteValuesMap = new EventValuesMap();
    /**
     * Translates a type-wheel index into an event type.
     */
    private EventSelectionMap eventMap = new EventSelectionMap();
    /**
     * Header title text from the "time_status_key" argument; it stays the empty string when the
     * fragment has no arguments bundle.
     */
    private String timeStatus = "";
    /**
     * Snapshot of the event as last rendered, used by updateView to detect a change of event type;
     * it starts as a fresh event.
     */
    private ScheduleTaskEvent currentTaskEvent = new ScheduleTaskEvent();
    /**
     * Event being edited; newInstance stores the caller's reference, so listener edits change the
     * caller's object directly.
     */
    private ScheduleTaskEvent updatedTaskEvent = new ScheduleTaskEvent();

    private ImageView closeButton;
    private Button setTimeButton;
    private AppCompatTextView headerTitle;
    private AppCompatTextView headerSubtitle;

    private VerticalViewPager flipper;

    private AppCompatTextView headerDescription;
    private HwMaterialNumberPicker typePicker;
    private HwMaterialNumberPicker hourPicker;
    private HwMaterialNumberPicker minutePicker;
    private HwMaterialNumberPicker offsetMinutePicker;
    private View view;
    private OnTimeScheduleChangedCallback onTimeScheduleChangedCallback;

    public static TimeScheduleDialogFragment newInstance(ScheduleTaskEvent updatedEvent, OnTimeScheduleChangedCallback listener) {
        TimeScheduleDialogFragment dialog = new TimeScheduleDialogFragment();
        dialog.setUpdatedTaskEvent(updatedEvent);
        dialog.setOnTimeScheduleChangedCallback(listener);
        return dialog;
    }

    private NumberPicker.OnValueChangeListener typeSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Indexes outside 0..2 map to EventEnum.unknown through EventSelectionMap's default.
            getUpdatedTaskEvent().setEvent(eventMap.get(newVal));
            updateView(true);
        }
    };
    private NumberPicker.OnValueChangeListener hourSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Clamps to the 0..23 range that Joda's withHourOfDay accepts.
            if (newVal >= 24) newVal = 23;

            if (getUpdatedTaskEvent().hasValidTime()) {
                // Keeps the existing minute and only replaces the hour, zeroing seconds.
                getUpdatedTaskEvent().setTime(getUpdatedTaskEvent().getTime().withHourOfDay(newVal).withSecondOfMinute(0));
            } else {
                // LocalTime built from instant 0 in UTC is 00:00, so without a valid time the
                // result is newVal:00.
                getUpdatedTaskEvent().setTime(new LocalTime(0, DateTimeZone.UTC).withHourOfDay(newVal).withMinuteOfHour(0).withSecondOfMinute(0));
            }

            updateView(true);
        }
    };
    private NumberPicker.OnValueChangeListener timeMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Clamps to the 0..59 range accepted by withMinuteOfHour.
            if (newVal >= 60) newVal = 59;

            if (getUpdatedTaskEvent().hasValidTime()) {
                getUpdatedTaskEvent().setTime(getUpdatedTaskEvent().getTime().withMinuteOfHour(newVal).withSecondOfMinute(0));
            } else {
                // Without a valid time the hour defaults to 0, e.g. picking 30 gives 00:30.
                getUpdatedTaskEvent().setTime(new LocalTime(0, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(newVal).withSecondOfMinute(0));
            }

            updateView(true);
        }
    };

    private NumberPicker.OnValueChangeListener offsetMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Picker index 24 is zero offset and each step is 5 minutes, e.g. index 20 gives
            // (20-24)*5 = -20.
            int timeOffset = offsetPickerValueToOffsetInMinutes(newVal);

            // The picked offset is stored only when the event already has a valid offset;
            // otherwise the offset becomes 0.
            if (getUpdatedTaskEvent().hasValidOffset()) {
                getUpdatedTaskEvent().setOffset(timeOffset);
            } else {
                getUpdatedTaskEvent().setOffset(0);
            }

            updateView(true);
        }
    };

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener setTimeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // At most one field is filled here: a missing time becomes 00:00, and only if the time
            // is valid is a missing offset set to 0.
            if (getUpdatedTaskEvent() != null && !getUpdatedTaskEvent().hasValidTime()) {
                getUpdatedTaskEvent().setTime(new LocalTime(0, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0));
            } else if (getUpdatedTaskEvent() != null && !getUpdatedTaskEvent().hasValidOffset()) {
                getUpdatedTaskEvent().setOffset(0);
            }

            // Passes the edited object itself to the callback, which must have been set.
            getOnTimeScheduleChangedCallback().onTimeScheduleChanged(updatedTaskEvent);
            dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read once; updateTimeSchedule shows it as the header title and, lowercased, inside
            // the description.
            timeStatus = getArguments().getString("time_status_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_time_schedule_dialog, container, false);

        // Transparent background shared by all four pickers.
        int background = inflater.getContext().getResources().getColor(R.color.transparent);

        closeButton = view.findViewById(R.id.closeButton);
        setTimeButton = view.findViewById(R.id.setTimeButton);
        headerTitle = view.findViewById(R.id.headerTitle);
        headerSubtitle = view.findViewById(R.id.headerSubtitle);
        headerDescription = view.findViewById(R.id.headerDescription);
        typePicker = view.findViewById(R.id.typePicker);
        // Wheel index order 0 time, 1 sunrise, 2 sunset must match EventSelectionMap and the
        // switch in updateView.
        typePicker.setMinValue(0);
        typePicker.setValue(0);
        typePicker.setMaxValue(2);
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
                return String.format("%02d", i);
            }
        });
        hourPicker.setOnValueChangedListener(hourSelectListener);

        minutePicker = view.findViewById(R.id.timeMinutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // NumberPicker needs at least max-min+1 displayed values; EventValuesMap gives 59+1 = 60
        // entries for 0..59.
        minutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.time));
        minutePicker.setValue(12);
        minutePicker.setBackgroundColor(background);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(timeMinuteSelectListener);

        offsetMinutePicker = view.findViewById(R.id.offsetPicker);
        offsetMinutePicker.setMinValue(0);
        offsetMinutePicker.setMaxValue(48);
        // The sunrise entry yields 48+1 = 49 labels from -120 to +120, matching the 0..48 range.
        offsetMinutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.sunrise));
        // Index 24 is a zero offset.
        offsetMinutePicker.setValue(24);
        offsetMinutePicker.setBackgroundColor(background);
        offsetMinutePicker.setWrapSelectorWheel(false);
        offsetMinutePicker.setOnValueChangedListener(offsetMinuteSelectListener);

        flipper = view.findViewById(R.id.viewFlipper);
        // The adapter hands back the two sections already inflated in this layout as its pages.
        flipper.setAdapter(new WizardPagerAdapter());
        // Pages are switched in code from updateView according to the event type.
        flipper.setEnabled(false);

        closeButton.setOnClickListener(closeButtonListener);
        setTimeButton.setOnClickListener(setTimeButtonListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The Android View implementation marks a view clickable when any listener is registered,
        // even a null one, so taps on the root are consumed here rather than passed on.
        view.setOnClickListener(null);
    }

    /**
     * Update view with parameters from last schedule task event
     *
     * @param forced
     */
    @Override
    protected void updateView(boolean forced, int animation) {
        // Does nothing further when no event has been supplied.
        super.updateView(forced, animation);

        if (updatedTaskEvent != null) {
            EventEnum event = updatedTaskEvent.getEvent();

            // Type wheel and page are touched only on the first render or when the event type
            // changed, so minute edits do not reposition the pager; NumberPicker.setValue does not
            // fire the change listener, so this cannot loop.
            if ((currentTaskEvent == null) || (currentTaskEvent.getEvent() != updatedTaskEvent.getEvent())) {
                int page = 0;

                // Clock time uses page 0 (hour and minute wheels); any other type uses page 1
                // (offset wheel).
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
                    case unknown:
                        typePicker.setValue(2); // Set to Sunset by default
                        page = 1;
                        break;
                    default:
                        page = 1;
                }

                // Switch pages
                flipper.setCurrentItem(page);
            }

            // Runs on every call, whether or not the type changed.
            updateTimeSchedule();

            // A deep clone, so later edits to updatedTaskEvent do not alter the snapshot the next
            // comparison relies on.
            currentTaskEvent = ScheduleTaskEvent.deepClone(updatedTaskEvent);
        }
    }

    /**
     * Update time, or time-offset pickers with new schedule task event
     */
    private void updateTimeSchedule() {
        // A valid time takes precedence; the offset wheel and text are used only when there is no
        // valid time.
        if (updatedTaskEvent.hasValidTime()) {
            hourPicker.setValue(updatedTaskEvent.getTime().getHourOfDay()); // Time
            minutePicker.setValue(updatedTaskEvent.getTime().getMinuteOfHour());

            headerSubtitle.setText(headerSubtitle.getContext().getString(R.string.time_selection_title, updatedTaskEvent.getTime().toString("HH:mm")));
        } else if (updatedTaskEvent.hasValidOffset()) {
            // Inverse of offsetPickerValueToOffsetInMinutes, e.g. -30 minutes gives 24 + (-6) =
            // 18.
            offsetMinutePicker.setValue(minutesToOffsetPickerValue(updatedTaskEvent.getOffset())); // Offset minutes

            int offsetMin = updatedTaskEvent.getOffset();
            // Zero offset shows just the event name, such as sunrise, in the subtitle.
            if (offsetMin == 0) {
                // Sunrise / Sunset now
                headerSubtitle.setText(headerSubtitle.getContext().getString(R.string.time_selection_title, updatedTaskEvent.getEvent().getTypeString()));
            } else {
                // Offset selected
                int beforeOrAfterResourceId;
                // The offset sign picks "before" or "after" and the magnitude is shown unsigned,
                // e.g. -15 yields 15, the before text and the event name.
                String beforeOrAfterText;

                if (offsetMin < 0) {
                    beforeOrAfterResourceId = R.string.before;
                    beforeOrAfterText = headerSubtitle.getContext().getString(beforeOrAfterResourceId);
                } else {
                    beforeOrAfterResourceId = R.string.after;
                    beforeOrAfterText = headerSubtitle.getContext().getString(beforeOrAfterResourceId);
                }

                headerSubtitle.setText(headerSubtitle.getContext().getString(R.string.offset_selection_title, Math.abs(offsetMin), beforeOrAfterText, updatedTaskEvent.getEvent().getTypeString()));
            }
        }

        // Title and description are refreshed on every update, even when neither time nor offset
        // is valid.
        headerTitle.setText(timeStatus);
        headerDescription.setText(headerDescription.getContext().getString(R.string.time_selection_subtext, timeStatus.toLowerCase()));
    }

    private int minutesToOffsetPickerValue(int minutes) {
        // Integer division truncates toward zero, so offsets that are not multiples of 5 round
        // toward index 24.
        int value = 24 + (minutes / 5);
        return Math.abs(value);
    }

    private int offsetPickerValueToOffsetInMinutes(int newValue) {
        // Index 0 gives -120 minutes and 48 gives +120.
        int result = newValue - 24;
        return result * 5;
    }

    public OnTimeScheduleChangedCallback getOnTimeScheduleChangedCallback() {
        return onTimeScheduleChangedCallback;
    }

    public void setOnTimeScheduleChangedCallback(OnTimeScheduleChangedCallback onTimeScheduleChangedCallback) {
        this.onTimeScheduleChangedCallback = onTimeScheduleChangedCallback;
    }

    public ScheduleTaskEvent getUpdatedTaskEvent() {
        return updatedTaskEvent;
    }

    public void setUpdatedTaskEvent(ScheduleTaskEvent updatedTaskEvent) {
        this.updatedTaskEvent = updatedTaskEvent;
    }

    /**
     * Receives the edited event when the user confirms with the set button.
     */
    public interface OnTimeScheduleChangedCallback {
        void onTimeScheduleChanged(ScheduleTaskEvent updatedTaskEvent);
    }

    public class EventValuesMap extends HashMap<EventEnum, Integer> {
        /**
         * Returned for any key without an entry, e.g. EventEnum.unknown gives 59.
         */
        protected Integer defaultValue = 59;

        public EventValuesMap() {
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
         * Generate displayValues array for given eventEnum
         *
         * @param eventEnum
         * @return
         */
        public String[] getDisplayValuesArray(EventEnum eventEnum) {
            // Array length is the maximum index plus one, one label per picker index.
            int length = get(eventEnum) + 1;
            String[] result = new String[length];

            if (eventEnum == EventEnum.sunrise || eventEnum == EventEnum.sunset) {
                for (int i = 0; i < result.length; i++) {
                    // Labels run in 5-minute steps from -120; indexes above 24 get a "+", e.g. 25
                    // gives "+5", 24 gives "0" and 0 gives "-120".
                    result[i] = "" + (i > 24 ? "+" : "") + (i * 5 - 120);
                }
            } else {
                for (int i = 0; i < result.length; i++) {
                    // Clock minutes are zero-padded to two digits, "00" to "59".
                    result[i] = "" + String.format("%02d", i);
                }
            }

            return result;
        }
    }

    public class EventSelectionMap extends HashMap<Integer, EventEnum> {
        /**
         * Returned for any index without an entry.
         */
        protected EventEnum defaultValue = EventEnum.unknown;

        public EventSelectionMap() {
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
     * Pages are not created; each position returns a child view that already sits in the inflated
     * dialog layout.
     */
    class WizardPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            int id = 0;
            switch (position) {
                case 0:
                    // Position 0 holds the hour and minute wheels.
                    id = R.id.timestampHolder;
                    break;
                case 1:
                    // Position 1 holds the offset wheel.
                    id = R.id.offSetRow;
                    break;
            }
            return view.findViewById(id);
        }

        @Override
        public int getCount() {
            // Always two pages, matching the two page indexes updateView uses.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself.
            return view == object;
        }
    }
}
