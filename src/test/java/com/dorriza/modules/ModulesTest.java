/*
 * Robolectric tests of the smaller native modules, reached through JsSide by their JS names: Event
 * sending to JS, getClientID giving a stable id, PackageManager installing an APK through
 * DownloadManager, and Switch opening RNContainerActivity with params and finishing it. Results
 * are checked through Robolectric shadows and the events JsSide collects.
 */
package com.dorriza.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zhyz.JsSide;
import org.zhyz.RNContainerActivity;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JsSide js = new JsSide();

    @Test
    public void sendEventReachesJs() throws Exception {
        WritableMap params = Arguments.createMap();
        params.putString("text", "hi");
        ((EventModule) js.module("Event")).sendEvent("greeting", params);
        // Each event is queued on js.events as a pair of name and payload.
        assertArrayEquals(new Object[]{"greeting", params}, js.events.poll());
    }

    @Test
    public void getClientIDGivesTheSameIdEachTime() throws Exception {
        GetuiModule getui = js.module("Getui");
        JsSide.Call first = new JsSide.Call();
        getui.getClientID(first);
        JsSide.Call second = new JsSide.Call();
        getui.getClientID(second);
        // The id is not null, and both calls resolve the same value.
        assertNotNull(first.get());
        assertEquals(first.get(), second.get());
    }

    @Test
    public void installDownloadsTheApkThenOpensTheInstaller() throws Exception {
        // An app.apk left by an earlier install would make the download take another name.
        File stale = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/app.apk");
        // The stale file is created first so the test can see install remove it before queueing.
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        ((PackageManagerModule) js.module("PackageManager")).install("http://127.0.0.1/app.apk");
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        // The request targets the given URL and the fixed name app.apk in the Download folder.
        assertEquals("http://127.0.0.1/app.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/app.apk"));

        // By this point install has deleted the old file.
        assertFalse(stale.exists());

        // Another download finishing opens nothing; this one, the first that was queued, opens the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // idle() delivers the broadcast on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Id 0 belongs to the first queued request, the same one read with getRequest(0) above.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer is opened as ACTION_VIEW of the APK with the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/Download/app.apk"));
    }

    @Test
    public void goToOpensAPageThatGetsItsParamsAndGoesBack() throws Exception {
        SwitchModule switcher = js.module("Switch");
        WritableMap params = Arguments.createMap();
        params.putString("page", "chat");
        // goTo and replace both start RNContainerActivity, carrying the params.
        switcher.goTo(params);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(RNContainerActivity.class.getName(), page.getComponent().getClassName());
        switcher.replace(params);
        assertEquals(page.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

        // Built from the started intent, the activity holds the params as extras; onHostResume
        // makes it the module's current activity, so getParams reads them and goBack finishes it.
        Activity activity = Robolectric.buildActivity(RNContainerActivity.class, page).setup().get();
        js.context.onHostResume(activity);
        JsSide.Call got = new JsSide.Call();
        switcher.getParams(got);
        assertEquals("chat", ((ReadableMap) got.get()).getString("page"));
        switcher.goBack();
        assertTrue(activity.isFinishing());
    }
}
