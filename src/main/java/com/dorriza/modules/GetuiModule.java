/*
 * Exposes a React Native module named "Getui" that returns the push SDK's client id and hands
 * JavaScript a notification payload that native code stored earlier. setNotificationData keeps
 * only the latest payload in a static field, overwriting any that was not yet read.
 * getUndisposedNotification delivers that payload at most once, clearing it after resolving, and
 * resolves null when none is waiting.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

public class GetuiModule extends ReactContextBaseJavaModule {
    private static String pendingNotificationData;
    public GetuiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getClientID(Promise promise) {
        promise.resolve(PushManager.getInstance().getClientid(getReactApplicationContext().getApplicationContext()));
    }

    @Override
    public String getName() {
        return "Getui";
    }

    @ReactMethod
    public void getUndisposedNotification(Promise promise) {
        if(pendingNotificationData != null) {
            promise.resolve(pendingNotificationData);
            pendingNotificationData = null;
        } else {
            promise.resolve(null);
        }
    }

    public static void setNotificationData(String notificationData) {
        pendingNotificationData = notificationData;
    }

    public static List<String> notificationList = new ArrayList<String>();
}
