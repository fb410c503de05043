package org.zhyz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorriza.beacon.IMService;
import com.dorriza.modules.AppPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host and the JS side: starts the app, holds the ReactApplicationContext, the package's
 * modules and what they emit.
 */
public class JsSide {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final Map<String, NativeModule> modules = new HashMap<>();
    public final BlockingQueue<Object[]> events =
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).events;

    public JsSide() {
        for (NativeModule module : new AppPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    /** Waits for the next event of that name; the events before it are dropped. */
    public Object next(String eventName) throws InterruptedException {
        for (Object[] event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (event[0].equals(eventName)) {
                return event[1];
            }
        }
        throw new AssertionError("no event " + eventName);
    }

    /** Opens MainActivity with the intent, then runs the IMService that it started until its intent is handled. */
    public static void startApp(Intent intent) throws Exception {
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IMService started = Robolectric.buildService(IMService.class, service).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(started).isStoppedBySelf());
    }

    /** Waits up to five seconds for the condition to hold. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    /** A JS promise: get() waits for its value, error() for its rejection. */
    public static class Call implements Promise {
        private final CountDownLatch done = new CountDownLatch(1);
        private Object value;
        private String error;

        public Object get() throws InterruptedException {
            if (!done.await(10, TimeUnit.SECONDS) || error != null) {
                throw new AssertionError("not resolved: " + error);
            }
            return value;
        }

        public String error() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
            return error;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            done.countDown();
        }

        @Override
        public void reject(Throwable throwable) {
            reject(throwable.getClass().getName(), throwable.getMessage());
        }

        @Override
        public void reject(String code, String message) {
            error = code + ": " + message;
            done.countDown();
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            reject(code, message);
        }
    }
}
