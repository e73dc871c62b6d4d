package nl.daldevio.android.kitchen.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.kyleduo.switchbutton.SwitchButton;

import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.util.Utils;

/**
 * List row with body text and subtext, plus optional left and right icons, chevron, switch, radio
 * button, divider and loading indicator. Each part can be set from XML attributes or from the
 * setters below.
 */
@SuppressWarnings("unused")
public class HWListItem extends RelativeLayout {

    // tag
    private static final String TAG = HWListItem.class.getSimpleName();

    // definieer animatie
    private static final RotateAnimation rotateAnimation = new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);

    // stel de animatie in
    static {
        // Shared by every instance: one full turn around the centre every 1000 ms, repeating
        // forever. It is handed out by getRotateAnimation.
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    // huidige staat van de layout
    private int iconLeftResource;
    private int iconRightResource;
    private String bodyText;
    private String subtext;
    private String bodyTextHint;
    private String subTextHint;
    private boolean showIconRight;
    private boolean showIconLeft;
    private boolean showChevron;
    private boolean showDivider;
    private boolean showSwitchButton;
    private boolean showRadioButton;
    /**
     * Has no XML attribute, so it starts false and the loading indicator starts hidden.
     */
    private boolean showLoadingIndicator;
    private int iconLeftSize;
    private int iconRightSize;
    /**
     * Only holds the last value passed to setChecked; taps on the switch or radio button do not
     * update it.
     */
    private boolean checked;

    // imageviews
    private ImageView iconLeftView;
    private ImageView iconRightView;
    private ImageView chevronView;
    private ImageView loadingIndicator;
    private SwitchButton switchButtonView;
    private TextView bodyTextView;
    private TextView subtextView;

    // andere views
    private View dividerView;
    private RadioButton radioButton;

    // listeners
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private Runnable loadingAnimation;

    // constructor als je programmatisch de view aanmaakt
    public HWListItem(Context context) {
        super(context);

        // initialize de view
        init(context, null);
    }

    // constructor vanuit xml met attributen
    public HWListItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // initialize de view
        init(context, attrs);
    }

    // constructor vanuit xml met attributen en standaard stijl
    public HWListItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);

        // initialize de view
        init(context, attrs);
    }

    /**
     * Inflates the row into this view itself, so its children are found with this.findViewById.
     * The loading indicator starts spinning at the end, by a runnable that re-queues itself after
     * each turn. It keeps spinning whether it is shown or hidden, until the row leaves its window.
     */
    private void init(Context context, AttributeSet attrs) {
        // maak de layout
        LayoutInflater.from(context).inflate(R.layout.hw_list_item_view, this, true);

        // grabbag afhalen
        TypedArray grabbag = context.obtainStyledAttributes(attrs, R.styleable.HWListItem);

        // set de staat van de imageviews
        this.showIconLeft = grabbag.getBoolean(R.styleable.HWListItem_showIconLeft, false);
        // Defaults when an attribute is absent: icons, switch and radio button hidden, chevron and
        // divider shown.
        this.showIconRight = grabbag.getBoolean(R.styleable.HWListItem_showIconRight, false);
        this.showChevron = grabbag.getBoolean(R.styleable.HWListItem_showChevron, true);
        this.showSwitchButton = grabbag.getBoolean(R.styleable.HWListItem_showSwitchButton, false);
        this.showDivider = grabbag.getBoolean(R.styleable.HWListItem_showDivider, true);
        this.showRadioButton = grabbag.getBoolean(R.styleable.HWListItem_showRadioButton, false);

        // vooraf de twee xml icons
        this.iconLeftResource = grabbag.getResourceId(R.styleable.HWListItem_srcIconLeft, R.drawable.ic_settings);
        // Without an attribute the icons fall back to ic_settings and ic_battery_full.
        this.iconRightResource = grabbag.getResourceId(R.styleable.HWListItem_srcIconRight, R.drawable.ic_battery_full);

        // afmetingen van de twee vooraf ingestelde icons
        this.iconLeftSize = (int) grabbag.getDimension(R.styleable.HWListItem_sizeIconLeft, (int) Utils.toPix(24F, context));
        // Falls back to Utils.toPix(24F, context). Both the fallback and an XML value are
        // truncated to whole pixels by the int cast.
        this.iconRightSize = (int) grabbag.getDimension(R.styleable.HWListItem_sizeIconRight, (int) Utils.toPix(24F, context));

        // vooraf ingestelde strings
        this.bodyText = grabbag.getString(R.styleable.HWListItem_bodyText);
        // getString gives null when the attribute is absent; setText(null) then shows empty text.
        this.subtext = grabbag.getString(R.styleable.HWListItem_subtext);

        // grab references naar de imageviews
        this.iconLeftView = this.findViewById(R.id.listItemIconLeft);
        this.iconRightView = this.findViewById(R.id.listItemIconRight);
        this.chevronView = this.findViewById(R.id.listItemChevron);
        this.switchButtonView = this.findViewById(R.id.switchButton);
        this.radioButton = this.findViewById(R.id.listItemRadioButton);
        this.loadingIndicator = this.findViewById(R.id.listItemLoading);

        // stel zichtbaarheid in doormiddel van booleans uit grabbag
        this.setViewVisibilityFromBoolean(iconLeftView, showIconLeft);
        this.setViewVisibilityFromBoolean(iconRightView, showIconRight);
        this.setViewVisibilityFromBoolean(chevronView, showChevron);
        this.setViewVisibilityFromBoolean(switchButtonView, showSwitchButton);
        this.setViewVisibilityFromBoolean(radioButton, showRadioButton);
        this.setViewVisibilityFromBoolean(loadingIndicator, showLoadingIndicator);

        // stel de resources van de icons in uit de grabbag
        this.iconLeftView.setImageResource(iconLeftResource);
        this.iconRightView.setImageResource(iconRightResource);

        // grab references naar de textviews
        this.bodyTextView = this.findViewById(R.id.listItemBodyText);
        this.subtextView = this.findViewById(R.id.listItemSubtext);

        // stel affmetingen van imageviews in
        this.iconLeftView.setLayoutParams(new LinearLayout.LayoutParams(iconLeftSize, iconLeftSize));
        // These params assume the icons' parent is a LinearLayout.
        this.iconRightView.setLayoutParams(new LinearLayout.LayoutParams(iconRightSize, iconRightSize));

        // stuur de tekst naar textview
        this.setBodyText(this.bodyText);
        // The setters write to bodyTextView and subtextView, so both must be looked up before this
        // point.
        this.setSubtext(this.subtext);

        // definieer de horizontale lijn
        this.dividerView = this.findViewById(R.id.listItemHorizontalDivider);

        // itemDivider
        this.setViewVisibilityFromBoolean(this.dividerView, this.showDivider);

        // definieer de root view
        RelativeLayout root = this.findViewById(R.id.listItemRootView);

        // vraag op of de root view clickable is
        root.isClickable();

        // vraag op of de gehele layout clickable is
        isClickable();

        // neem de parent
        this.getParent();

        // grabbag recycle
        grabbag.recycle();

        // runnable die de rotatie telkens opnieuw start
        loadingAnimation = new Runnable() {

            // run
            @Override
            public void run() {
                // draai nogmaals en herhaal na afloop
                loadingIndicator.animate().rotationBy(360).withEndAction(this).setDuration(1000).setInterpolator(new LinearInterpolator()).start();
            }
        };

        // draai loading indicator
        loadingIndicator.animate().rotationBy(360).withEndAction(loadingAnimation).setDuration(1000).setInterpolator(new LinearInterpolator()).start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new turn replaces one still running, so a row shown again spins again.
        loadingAnimation.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling drops the turn queued at the end of the running one, so a removed row stops.
        loadingIndicator.animate().cancel();
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    // stel zichtbaarheid in van een view
    private void setViewVisibilityFromBoolean(View view, boolean visible) {
        // set de zichtbaarheid van de view
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // haal statische roteeranimatie op
    public static RotateAnimation getRotateAnimation() {
        // Returns the one shared instance; any change to it affects every caller.
        return rotateAnimation;
    }

    // haal IconLeftView op
    public ImageView getIconLeftView() {
        return iconLeftView;
    }

    // zet IconLeftView
    public void setIconLeftView(ImageView iconLeftView) {
        // Like the other view setters, this only swaps the reference. The new view is not added to
        // the layout, and later setters act on it instead of the inflated one.
        this.iconLeftView = iconLeftView;
    }

    // haal IconRightView op
    public ImageView getIconRightView() {
        return iconRightView;
    }

    // zet IconRightView
    public void setIconRightView(ImageView iconRightView) {
        this.iconRightView = iconRightView;
    }
    // haal chevron op
    public ImageView getChevronView() {
        return chevronView;
    }

    // zet chevron
    public void setChevronView(ImageView chevronView) {
        this.chevronView = chevronView;
    }

    // geef de loading indicator
    public ImageView getLoadingIndicator() {
        return loadingIndicator;
    }

    // zet de loading indicator
    public void setLoadingIndicator(ImageView loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    // haal switchbutton view op
    public SwitchButton getSwitchButtonView() {
        return switchButtonView;
    }

    // zet de switchbutton
    public void setSwitchButtonView(SwitchButton switchButtonView) {
        this.switchButtonView = switchButtonView;
    }

    // haal textview op
    public TextView getBodyTextView() {
        return bodyTextView;
    }

    // zet de textview
    public void setBodyTextView(TextView bodyTextView) {
        this.bodyTextView = bodyTextView;
    }

    // haal subtextview op
    public TextView getSubtextView() {
        return subtextView;
    }

    // zet de suptextview
    public void setSubtextView(TextView subtextView) {
        this.subtextView = subtextView;
    }

    // haal de dividerview op
    public View getDividerView() {
        return dividerView;
    }

    // zet de dividerview
    public void setDividerView(View dividerView) {
        this.dividerView = dividerView;
    }

    // zet de radiobuttonview
    public void setRadioButton(RadioButton radioButton) {
        this.radioButton = radioButton;
    }

    // haal de body text op
    public String getBodyText() {
        return bodyText;
    }

    // zet de body text op view
    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
        // Needs bodyTextView from init; calling this before init has run throws.
        bodyTextView.setText(bodyText);
    }

    // zet de body text op view als resource
    public void setBodyText(int resource) {
        // An unknown resource id makes getString throw Resources.NotFoundException.
        setBodyText(getContext().getString(resource));
    }

    // zet de hint voor body text
    public void setBodyTextHint(String bodyTextHint) {
        this.bodyTextHint = bodyTextHint;
        // A hint shows only while the text is empty.
        this.bodyTextView.setHint(bodyTextHint);
    }

    // zet de hint voor body text
    public void setBodyTextHint(int resource) {
        setBodyTextHint(getContext().getString(resource));
    }

    // haal subtext op
    public String getSubtext() {
        return subtext;
    }

    // set subtext
    public void setSubtext(String subtext) {
        this.subtext = subtext;
        this.subtextView.setText(subtext);
    }

    // set subtext als resource
    public void setSubtext(int resource) {
        setSubtext(getContext().getString(resource));
    }

    // zet de hint van de subtext
    public void setSubTextHint(String subTextHint) {
        this.subTextHint = subTextHint;
        this.subtextView.setHint(subTextHint);
    }

    // zet de hint van de subtext aan de hand van een resource
    public void setSubtextHint(int resource) {
        setSubTextHint(getContext().getString(resource));
    }

    // geef left resource terug
    public int getIconLeftResource() {
        return iconLeftResource;
    }

    // set left resource
    public void setIconLeftResource(int iconLeftResource) {
        // set de resource
        this.iconLeftResource = iconLeftResource;

        // geef de resource mee aan de view
        this.iconLeftView.setImageResource(iconLeftResource);
    }

    // geef right resource terug
    public int getIconRightResource() {
        return iconRightResource;
    }

    // set right resource
    public void setIconRightResource(int iconRightResource) {
        // set de resource
        this.iconRightResource = iconRightResource;

        // geef de resource mee aan de view
        this.iconRightView.setImageResource(iconRightResource);
    }

    // geeft true terug als de icon rechts getoond word
    public boolean isShowIconRight() {
        return showIconRight;
    }

    // laat de icon rechts zien
    public void setShowIconRight(boolean showIconRight) {
        this.showIconRight = showIconRight;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(iconRightView, showIconRight);
    }

    // geef terug of de linker icon getoond wordt
    public boolean isShowIconLeft() {
        return showIconLeft;
    }

    // zet de zichtbaarheid van de icon links
    public void setShowIconLeft(boolean showIconLeft) {
        this.showIconLeft = showIconLeft;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(iconLeftView, showIconLeft);
    }

    // geef terug of de divider getoond wordt
    public boolean isShowDivider() {
        return showDivider;
    }

    // set de zichtbaarheid van de divider
    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(dividerView, showDivider);
    }

    // geeft terug of de chevron getoond wordt
    public boolean isShowChevron() {
        return showChevron;
    }

    // zet de zichtbaarheid van de chevron
    public void setShowChevron(boolean showChevron) {
        this.showChevron = showChevron;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(chevronView, showChevron);
    }

    // geeft terug of de switch button getoond wordt
    public boolean isShowSwitchButton() {
        return showSwitchButton;
    }

    // zet de zichtbaarheid van de switchbutton
    public void setShowSwitchButton(boolean showSwitchButton) {
        this.showSwitchButton = showSwitchButton;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(switchButtonView, showSwitchButton);
    }

    // geeft terug of de radiobutton word getoond
    public boolean isShowRadioButton() {
        return showRadioButton;
    }

    // zet de zichtbaarheid van de radiobutton
    public void setShowRadioButton(boolean showRadioButton) {
        this.showRadioButton = showRadioButton;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(radioButton, showRadioButton);
    }

    // geeft terug of loading indicator word getoond
    public boolean isShowLoadingIndicator() {
        return showLoadingIndicator;
    }

    // zet de zichtbaarheid van de loading indicator
    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        // The spin started in init keeps running; this only changes visibility.
        this.showLoadingIndicator = showLoadingIndicator;

        // zet de zichtbaarheid
        this.setViewVisibilityFromBoolean(loadingIndicator, showLoadingIndicator);
    }

    // zet de listener op de switchbutton en de radiobutton
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // One listener serves both the switch and the radio button; its buttonView argument tells
        // which one changed.
        this.switchButtonView.setOnCheckedChangeListener(onCheckedChangeListener);
        this.radioButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    // geeft terug of deze checked is
    public boolean isChecked() {
        // Read from the control shown, so a tap on it counts.
        return showRadioButton ? radioButton.isChecked() : switchButtonView.isChecked();
    }

    // zet de checked status
    public void setChecked(boolean checked) {
        // Both controls are set even when hidden, so they stay in step with checked.
        this.checked = checked;

        // zet de status op de switchbutton en de radiobutton
        this.switchButtonView.setChecked(checked);
        this.radioButton.setChecked(checked);
    }

    // haal de radiobutton op
    public RadioButton getRadioButton() {
        return radioButton;
    }
}
