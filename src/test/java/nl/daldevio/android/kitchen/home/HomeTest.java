/*
 * Opens Home for an account with an Aerofryer, a Coffeemaker and a Kettle before each test. The
 * tests check paging and the kept choice, the shop link, renames and removals, and the loss and
 * return of the live link. They also check two UI pieces that Home uses: ToolbarHelper's gradient
 * and HWListItem's spinner. Because server changes arrive on their own schedule, most checks wait
 * with settleUntil up to a timeout rather than a fixed settle. tearDown shuts the server down; the
 * link test shuts it down and restarts it itself first.
 */
package nl.daldevio.android.kitchen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import nl.daldevio.android.kitchen.Cloud;
import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.R;
import nl.daldevio.android.kitchen.ui.HWListItem;
import nl.daldevio.android.kitchen.ui.ToolbarHelper;
import standin.StandInCloud;

/** Home with an aerofryer, a coffeemaker and a kettle, and its live link, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private StandInCloud cloud;
    private String fryer;
    private String coffee;
    private String kettle;
    private PhoneDriver phone;

    @Before
    public void setUp() {
        cloud = Cloud.start();
        cloud.addAccount("a@b.nl", Cloud.hash("secret123"), "Anna");
        fryer = cloud.addAppliance("a@b.nl", "Aerofryer", "Fryer");
        coffee = cloud.addAppliance("a@b.nl", "Coffeemaker", "Coffee");
        kettle = cloud.addAppliance("a@b.nl", "Kettle", "Kettle");
        phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        phone.openHome("a@b.nl", "secret123");
    }

    @After
    public void tearDown() throws IOException {
        cloud.shutdown();
    }

    private String title() {
        // The toolbar text includes the name of the appliance whose page is shown.
        return phone.shown("toolbar");
    }

    @Test
    public void pagesBySwipeAndPickerShowTheirApplianceAndTheChoiceIsKept() {
        // The fryer's page comes first, page 1 of the three.
        assertTrue(phone.shown("homeViewPager").startsWith("homeViewPager: page 1 of 3"));
        assertTrue(title().contains("\"Fryer\""));
        phone.swipe(true);
        assertTrue(title().contains("\"Coffee\""));
        assertTrue(phone.shown("webView").contains("#/coffeemaker showing On"));
        // Tapping the title "Coffee" opens the appliance picker, where choosing Kettle jumps
        // straight to page 3.
        phone.tap("Coffee");
        phone.tap("Kettle");
        assertTrue(phone.shown("homeViewPager").startsWith("homeViewPager: page 3 of 3"));
        assertTrue(title().contains("\"Kettle\""));
        assertTrue(phone.shown("webView").contains("#/kettle showing Standby"));

        // Back leaves the app; opened again, Home shows the appliance last chosen.
        phone.back();
        // A null top activity means Back closed the last screen.
        assertEquals(null, phone.top());
        phone.launchApp();
        // Restoring the last chosen page happens after launch, so the check waits up to 5000 ms
        // for page 3.
        phone.settleUntil(() -> phone.shown("homeViewPager").startsWith("homeViewPager: page 3 of 3"), 5000);
        assertTrue(phone.shown("homeViewPager").startsWith("homeViewPager: page 3 of 3"));
    }

    @Test
    public void shopButtonOpensTheShopForTheAccount() {
        phone.tap("shopButton");
        // The shop URL carries the app name, the locale and a token for the logged-in account.
        assertTrue(phone.screen().contains("-- opened: " + cloud.url() + "/web/shop-kitchen-compatible?app=kitchen&locale=en&token="));
    }

    @Test
    public void renameRetitlesAndRemovalsTakeThePagesAway() {
        cloud.renameAppliance(fryer, "Big fryer");
        // The rename reaches the toolbar while Home stays open, with no reopen.
        assertTrue(phone.settleUntil(() -> title().contains("\"Big fryer\""), 5000));

        // Another appliance's page goes when Home comes back (its pages are rebuilt on resume).
        cloud.removeAppliance(kettle);
        phone.settle(500);
        // Two swipes reach the kettle's page before settings is opened and left, which brings Home
        // back through resume.
        phone.swipe(true);
        phone.swipe(true);
        phone.tap("homeSettingsButton");
        phone.back();
        assertTrue(phone.settleUntil(() -> phone.shown("homeViewPager").contains(" of 2"), 5000));

        // The last one closes Home.
        cloud.removeAppliance(fryer);
        cloud.removeAppliance(coffee);
        // With no appliances left, Home closes; either no activity remains or another screen is on
        // top.
        assertTrue(phone.settleUntil(() -> phone.top() == null || !(phone.top() instanceof HomeActivity), 5000));
    }

    @Test
    public void aPatchTheCloudCannotDeliverShowsTheUnreachableToast() throws IOException {
        phone.swipe(true);
        // The unnoticed flag marks the coffeemaker unreachable without telling the app, so the app
        // learns of it only when the patch from the tap below fails.
        Cloud.command(cloud, "unreachable " + coffee + " unnoticed");
        phone.tap("Regular / Strength");
        assertTrue(phone.settleUntil(() -> ShadowToast.showedToast("Device is unreachable. Please try again later."), 5000));
        // The cloud now knows, and says so: the buttons go off.
        assertTrue(phone.settleUntil(() -> phone.shown("buttonBar").contains("Start / Brewing\" (disabled)"), 5000));
    }

    @Test
    public void linkLostAndBackShowsItsToastsAndResubscribes() throws IOException {
        phone.swipe(true);
        // Other toasts may follow (a change sent while the link is down fails too): look for it among all shown since.
        ShadowToast.reset();
        // Shutting the server drops the link; the failure toast may take a while to appear, so the
        // wait is up to 20000 ms.
        cloud.shutdown();
        assertTrue(phone.settleUntil(() -> ShadowToast.showedToast("Failed to connect to the server"), 20000));
        ShadowToast.reset();
        // The same instance is started again, and the Connected toast shows the app reconnected.
        cloud.start();
        assertTrue(phone.settleUntil(() -> ShadowToast.showedToast("Connected to the server"), 20000));
        synchronized (cloud.lock()) {
            cloud.applianceState(coffee).put("status", "Brewing");
        }
        // A state pushed after reconnecting reaches the web view only if the app subscribed again.
        cloud.pushState(coffee);
        assertTrue(phone.settleUntil(() -> phone.shown("webView").contains("showing Brewing"), 5000));
    }

    @Test
    public void theToolbarGlowFadesToAGradientAlsoFromNoBackground() {
        View glow = phone.top().findViewById(R.id.toolbarGradient);
        // Clearing the background checks that setToolbarGradient also works from a view with no
        // background. The result must still be a TransitionDrawable, and drawing into a 100 × 100
        // bitmap runs its draw.
        glow.setBackground(null);
        new ToolbarHelper().setToolbarGradient(phone.top().getWindow().getDecorView(), new GradientDrawable());
        assertTrue(glow.getBackground() instanceof TransitionDrawable);
        glow.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aListRowSpinsOnlyWhileShownAndReadsItsTappedControl() {
        // Nothing here runs the looper while the row spins: its turns follow each other at once under the test's clock.
        HWListItem row = new HWListItem(phone.top());
        ViewGroup content = phone.top().findViewById(android.R.id.content);
        content.addView(row);
        row.setShowRadioButton(true);
        // Clicking the row's radio button checks the row and starts its loading indicator.
        row.getRadioButton().performClick();
        assertTrue(row.isChecked());

        // A turn under way keeps the spinner in a transient state: removed, it stops; shown again, it spins again.
        assertTrue(row.getLoadingIndicator().hasTransientState());
        // Taking the row off screen must end the transient state, or the spinner would keep
        // turning unseen.
        content.removeView(row);
        assertFalse(row.getLoadingIndicator().hasTransientState());
        content.addView(row);
        // Added back, the row resumes spinning; the final removal leaves the content view as it
        // was.
        assertTrue(row.getLoadingIndicator().hasTransientState());
        content.removeView(row);
    }
}
