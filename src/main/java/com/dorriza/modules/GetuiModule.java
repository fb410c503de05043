package com.dorriza.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

public class GetuiModule extends ReactContextBaseJavaModule {
    private static String pnotificationData;
    public GetuiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getClientID(Promise promise) {
        String CID= PushManager.getInstance().getClientid(getReactApplicationContext().getApplicationContext());
        promise.resolve(CID);
    }

    @Override
    public String getName() {
        return "Getui";
    }

    @ReactMethod
    public void getUndisposedNotification(Promise promise) {
        if(pnotificationData != null) {
            promise.resolve(pnotificationData);
            pnotificationData = null;
        } else {
            promise.resolve(null);
        }
    }

    public static void setNotificationData(String notificationData) {
        pnotificationData = notificationData;
    }

    public static List<String> notificationList = new ArrayList<String>();
}
