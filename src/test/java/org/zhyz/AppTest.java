/*
 * Checks under Robolectric that opening MainActivity starts IMService and that the app's package
 * gives the JS side exactly these six modules by name. It also checks that a notification payload
 * put in the launch intent reaches JS through both the IMService and Getui modules, and is handed
 * out only once. Each test builds its modules through JsSide and reads the native answers from its
 * promises.
 */
package org.zhyz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorriza.beacon.IMManager;
import com.dorriza.beacon.IMService;
import com.dorriza.modules.GetuiModule;
import com.dorriza.modules.IMModule;
import com.facebook.react.bridge.ReadableMap;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void newProcess() {
        // Clears the static IMManager singleton before each test, so that whatever an earlier test
        // left in it does not carry over.
        IMManager.instance = null;
    }

    @Test
    public void mainActivityStartsIMServiceAndThePackageGivesTheModules() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric's shadow records the service intents the app asked to start without running
        // them, and this takes the oldest one.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IMService.class.getName(), service.getComponent().getClassName());
        // Comparing as sorted sets checks the exact names regardless of the order the package
        // lists its modules.
        assertEquals(new TreeSet<>(Arrays.asList("Event", "File", "Getui", "IMService", "PackageManager", "Switch")),
                new TreeSet<>(new JsSide().modules.keySet()));
    }

    @Test
    public void openedFromANotificationTheModulesTellWhatItCarriedOnce() throws Exception {
        // startApp also creates the started IMService and waits for it to stop itself, so the
        // extra has been handled before the modules below are built.
        JsSide.startApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notificationData", "chat:5"));
        JsSide js = new JsSide();
        IMModule im = js.module("IMService");
        GetuiModule getui = js.module("Getui");
        JsSide.Call info = new JsSide.Call();
        im.getSelectedNotificationInfo(info);
        // The IMService module resolves with a map whose notificationData key holds the launch
        // extra as given.
        assertEquals("chat:5", ((ReadableMap) info.get()).getString("notificationData"));
        JsSide.Call undisposed = new JsSide.Call();
        getui.getUndisposedNotification(undisposed);
        assertEquals("chat:5", undisposed.get());

        // Reading through one module did not hide the payload from the other, but a second read
        // through either now resolves with null.
        JsSide.Call infoAgain = new JsSide.Call();
        im.getSelectedNotificationInfo(infoAgain);
        assertNull(infoAgain.get());
        JsSide.Call undisposedAgain = new JsSide.Call();
        getui.getUndisposedNotification(undisposedAgain);
        assertNull(undisposedAgain.get());
    }
}
