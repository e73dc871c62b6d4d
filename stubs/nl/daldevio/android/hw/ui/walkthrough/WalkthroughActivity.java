// Stand-in for the maker's UI widget library (nl.daldevio.android.hw.ui): the activity that shows a walkthrough.
package nl.daldevio.android.hw.ui.walkthrough;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the walkthrough handed in by {@link WalkthroughUtil#openWalkthrough}: its title, then each
 * page's title, image and description, and at the bottom a button with the model's button text
 * that finishes with RESULT_OK. Back finishes with RESULT_CANCELED. Showing it marks it as seen.
 */
public class WalkthroughActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WalkthroughModel model = (WalkthroughModel) getIntent().getSerializableExtra(WalkthroughUtil.EXTRA_WALKTHROUGH_MODEL);
        if (model == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        if (model.getId() != null) {
            WalkthroughUtil.setWalkthroughSeen(this, model.getId());
        }

        int padding = dp(16);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        addText(content, text(model.getTitle(), model.getTitleResource()), 24);

        for (WalkthroughPageModel page : model.getPages()) {
            if (page == null) {
                continue;
            }
            addText(content, text(page.getTitle(), page.getTitleResource()), 20);
            if (page.getImageResource() != 0) {
                ImageView image = new ImageView(this);
                image.setImageResource(page.getImageResource());
                image.setAdjustViewBounds(true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = padding;
                content.addView(image, params);
            }
            addText(content, text(page.getDescription(), page.getDescriptionResource()), 16);
        }

        Button button = new Button(this);
        button.setText(model.getButtonText() != null ? model.getButtonText() : "");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        content.addView(button, buttonParams);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
    }

    private void addText(LinearLayout content, String text, int sizeSp) {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        content.addView(view, params);
    }

    private String text(String value, int resource) {
        if (value != null) {
            return value;
        }
        return resource != 0 ? getString(resource) : null;
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
