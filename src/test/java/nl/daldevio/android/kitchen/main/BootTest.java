package nl.daldevio.android.kitchen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.daldevio.android.kitchen.PhoneDriver;
import nl.daldevio.android.kitchen.application.App;
import nl.daldevio.android.kitchen.setup.user.activity.UserSetupFlowActivity;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void withoutAccountTheBootOpensUserSetup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        PhoneDriver phone = new PhoneDriver(RuntimeEnvironment.getApplication());
        phone.launchApp();
        assertEquals(MainActivity.class, phone.stack.get(0).activity().getClass());
        assertEquals(UserSetupFlowActivity.class, phone.top().getClass());
    }
}
