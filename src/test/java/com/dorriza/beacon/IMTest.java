/*
 * Robolectric tests that drive the IMService module as JavaScript would, against an in-process
 * MessageServer on a free port. Each test clears the IMManager singleton, launches MainActivity,
 * connects the module to the server and checks that the connect succeeded; afterwards it resets
 * the manager and closes the server. Helpers log in, wait for a command to reach the server, send
 * messages to the user's own id 5 so they come back as IM_MESSAGE_RECEIVED, count system-message
 * polls and wait for notifications. The tests use these helpers to check login, auto-login on the
 * next start, the flow of messages, notification rules, polling and cancelling.
 */
package com.dorriza.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorriza.beacon.data.Account;
import com.dorriza.common.NotificationUtils;
import com.dorriza.modules.IMModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import imserver.MessageServer;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.zhyz.JsSide;
import org.zhyz.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class IMTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MessageServer server;
    private JsSide js;
    private IMModule im;
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() throws Exception {
        // Clearing the static singleton makes this test's launch build a new IMManager instead of
        // reusing the previous test's.
        IMManager.instance = null;
        // Port 0 lets the server choose a free port, which is read back with getPort.
        server = new MessageServer(0);
        server.addUser(5, "alice", "secret", "Alice");
        JsSide.startApp(new Intent(app, MainActivity.class));
        js = new JsSide();
        im = js.module("IMService");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        JsSide.Call connect = new JsSide.Call();
        im.connect("127.0.0.1", server.getPort(), connect);
        assertEquals("success", ((ReadableMap) connect.get()).getString("status"));
    }

    @After
    public void stop() {
        IMManager.instance.reset();
        server.close();
    }

    private ReadableMap login(String password, boolean enableAutoLogin) throws InterruptedException {
        JsSide.Call login = new JsSide.Call();
        im.login("alice", password, enableAutoLogin, login);
        ReadableMap result = (ReadableMap) login.get();
        // The login's events are cleared so that later js.next calls see only what the test itself
        // triggers.
        js.events.clear();
        return result;
    }

    /** The next message of that command that the server got; the ones before it are dropped. */
    private JSONObject serverGot(int command) throws Exception {
        // Each wait lasts at most ten seconds, so a command that never arrives fails after ten
        // quiet seconds instead of hanging the run.
        for (JSONObject message; (message = server.received.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (message.getInt("command") == command) {
                return message;
            }
        }
        throw new AssertionError("the server got no command " + command);
    }

    private void send(int command, String xshyID) throws InterruptedException {
        WritableMap message = Arguments.createMap();
        message.putInt("command", command);
        message.putInt("destID", 5);
        message.putString("xshyID", xshyID);
        // The content is paragraph markup, and its text run, for example "hi x1", is what the
        // notification test expects as the notification body.
        message.putString("msgContent", "<Paragraph><Run>hi " + xshyID + "</Run></Paragraph>");
        im.send(message);
        js.next("IM_MESSAGE_RECEIVED");
    }

    /** How often the server was asked for system messages in the three seconds after a login. */
    private int pollsAfterLogin() throws Exception {
        // A fixed wait lets late polls arrive before counting; the loop only reads server.received
        // and leaves it undrained.
        Thread.sleep(3000);
        int polls = 0;
        for (JSONObject message : server.received) {
            polls += message.getInt("command") == 9 ? 1 : 0;
        }
        return polls;
    }

    private Notification waitForNotification(int count) throws Exception {
        // waitUntil returns once at least count notifications exist, and the exact check then
        // catches any extra one.
        JsSide.waitUntil(() -> notifications.size() >= count);
        assertEquals(count, notifications.size());
        return notifications.getAllNotifications().get(count - 1);
    }

    @Test
    public void loginIsAcceptedOrRefused() throws Exception {
        // The refused login runs first, so the checks below can show that it left no poll and no
        // connection behind.
        assertEquals("faild", login("wrong", false).getString("status"));

        ReadableMap accepted = login("secret", true);
        assertEquals("success", accepted.getString("status"));
        assertEquals("5", accepted.getString("yhid"));
        assertEquals("alice", serverGot(8).getString("userName"));
        // An accepted login with auto-login on saves the account locally, where
        // Account.loadFromLocal finds user id 5.
        assertEquals(5, Account.loadFromLocal(app).getYhid());
        JsSide.Call autoLogin = new JsSide.Call();
        im.isEnableAutoLogin(autoLogin);
        assertEquals(true, autoLogin.get());
        // The refused login's poll stopped with it, and its connection closed when the next login began.
        assertEquals(1, pollsAfterLogin());
        // Threads are counted by the "Nio" name prefix, and the count is polled first because
        // closing the old connection is asynchronous.
        Callable<Long> minaThreads = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Nio")).count();
        JsSide.waitUntil(() -> minaThreads.call() == 1);
        assertEquals(1, (long) minaThreads.call());

        // A connection to port 0 can't reach the server, so the login that follows fails.
        im.connect("127.0.0.1", 0, new JsSide.Call());
        assertEquals("faild", login("secret", false).getString("status"));
    }

    @Test
    public void theNextStartLogsInWithTheSavedAccount() throws Exception {
        login("secret", true);
        serverGot(8);
        // Resetting and clearing the singleton stands in for a fresh process, so the second
        // startApp has to log in from the saved account without any call from JS.
        IMManager.instance.reset();
        IMManager.instance = null;

        JsSide.startApp(new Intent(app, MainActivity.class));
        assertEquals("alice", serverGot(8).getString("userName"));
    }

    @Test
    public void sentMessagesReachTheServerAndIncomingOnesReachJs() throws Exception {
        login("secret", false);
        WritableMap userList = Arguments.createMap();
        userList.putInt("command", 3);
        im.send(userList);
        serverGot(3);
        ReadableMap received = (ReadableMap) js.next("IM_MESSAGE_RECEIVED");
        assertEquals(3, received.getDouble("command"), 0);
        // The id-to-name map fills asynchronously from the command 3 reply, and its keys are Long,
        // hence 5L.
        JsSide.waitUntil(() -> !IMManager.instance.getIdNameMap().isEmpty());
        assertEquals("Alice", IMManager.instance.getIdNameMap().get(5L));

        // Calling the handler directly with a null session simulates a network failure; its
        // message reaches JS as IM_EXCEPTION_CAUGHT.
        IMManager.instance.exceptionCaught(null, new IOException("connection lost"));
        assertEquals("connection lost", js.next("IM_EXCEPTION_CAUGHT"));
    }

    @Test
    public void chatMessagesNotifyOutsideTheOpenConversation() throws Exception {
        login("secret", false);
        // The first chat comes before any user list, so no name is known for id 5 and the title
        // falls back to "5"; after the command 3 reply, the title is "Alice".
        send(4, "x1");
        Notification first = waitForNotification(1);
        assertEquals("5", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi x1", first.extras.getString(Notification.EXTRA_TEXT));

        send(3, "");
        send(4, "x1");
        assertEquals("Alice", waitForNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // While conversation x1 is entered, a message to it adds no notification and the count
        // stays at 2; after leaving, the next message makes the third.
        im.enterXshy("x1");
        send(4, "x1");
        waitForNotification(2);
        im.leaveXshy("x1");
        send(4, "x1");
        waitForNotification(3);

        WritableMap noText = Arguments.createMap();
        noText.putInt("command", 4);
        noText.putInt("destID", 5);
        // Markup with no text run yields a notification with no text extra.
        noText.putString("msgContent", "<Paragraph/>");
        im.send(noText);
        assertNull(waitForNotification(4).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void systemMessagesArePolledAfterLogin() throws Exception {
        // The message is queued before login, so the first poll after login has something to
        // return.
        server.queueSystemMessage(5, "Maintenance", "Tonight at ten");
        // A second start of the app leaves one IMService listening.
        JsSide.startApp(new Intent(app, MainActivity.class));
        login("secret", false);
        assertEquals(1, pollsAfterLogin());
        // The poll sends the user id 5 as its msgContent.
        assertEquals("5", serverGot(9).getString("msgContent"));
        Notification notification = waitForNotification(1);
        assertEquals("Maintenance", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight at ten", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void closeStopsTheEventsAndLogoutEndsTheSession() throws Exception {
        login("secret", false);
        // After close, incoming messages still update the manager's name map, but no event reaches
        // JS.
        im.close();
        WritableMap userList = Arguments.createMap();
        userList.putInt("command", 3);
        im.send(userList);
        JsSide.waitUntil(() -> !IMManager.instance.getIdNameMap().isEmpty());
        assertFalse(IMManager.instance.getIdNameMap().isEmpty());
        assertTrue(js.events.isEmpty());

        im.logout();
        // Logout sends command 2 with msgState 1 and clears the login state.
        assertEquals(1, serverGot(2).getInt("msgState"));
        assertFalse(IMManager.instance.isLogin());

        // Only the poll of the new login asks for system messages: the one before the logout stopped.
        // JS closed, so the login is seen on the server alone.
        server.received.clear();
        im.login("alice", "secret", false, new JsSide.Call());
        JsSide.waitUntil(() -> IMManager.instance.isLogin());
        assertEquals(1, pollsAfterLogin());
    }

    @Test
    public void notificationsAreCancelledOneOrAll() {
        // Three notifications with ids 1 to 3 are posted; cancelling id 2 leaves the other two,
        // and cancelAll removes every one.
        NotificationUtils.sendNotification(app, 1, "a", "one", "a:one", null, null);
        NotificationUtils.sendNotification(app, 2, "b", "two", "b:two", null, null);
        NotificationUtils.sendNotification(app, 3, "c", "three", "c:three", null, null);
        im.cancelNotification(2);
        assertNull(notifications.getNotification(2));
        assertNotNull(notifications.getNotification(1));
        im.cancelAllNotification();
        assertEquals(0, notifications.size());
    }
}
