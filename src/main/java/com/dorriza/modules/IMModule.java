/*
 * Bridges an IMManager connection to JavaScript as the module "IMService": JavaScript calls
 * connect, login, send and the rest, and the module registers itself as the manager's
 * MessageListener so that callbacks become device events or promise results. connect must run
 * first, since it obtains the manager and the event emitter that the other methods and callbacks
 * use. Login answers asynchronously: the promise is stored and later resolved from onLogin.
 * Received message maps become "IM_MESSAGE_RECEIVED" events, and errors become
 * "IM_EXCEPTION_CAUGHT" events.
 */
package com.dorriza.modules;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorriza.beacon.IMManager;

import java.util.HashMap;
import java.util.Map;

/**
 * IM服务的后台-前台服务模块
 */

public class IMModule extends ReactContextBaseJavaModule implements IMManager.MessageListener{
    private IMManager mIMManager;
    private DeviceEventManagerModule.RCTDeviceEventEmitter dee;
    /**
     * Set from outside this class; getSelectedNotificationInfo reads it once and then clears it.
     */
    public static ReadableMap selectedNotificationInfo;
    private Promise loginPromise;
    public static Handler handler;
    private Promise closePromise;

    public IMModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "IMService";
    }

    @ReactMethod
    public void connect(String host, int port, final Promise promise) {
        mIMManager=IMManager.getInstance(getReactApplicationContext());
        mIMManager.setHostAndPort(host, port);
        dee = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        mIMManager.addMessageListener(this);

        // Resolves success without checking any result from the manager calls above.
        WritableMap result = Arguments.createMap();
        result.putString("status", "success");
        promise.resolve(result);
    }

    @ReactMethod
    public void close() {
        // Only detaches this listener; no other call is made on the manager.
        mIMManager.removeMessageListener(this);
    }

    @ReactMethod
    public void send(ReadableMap message) {
        // Copies the JS map into plain Java values; numbers arrive as Double, so 5 becomes 5.0,
        // and null, map and array values are dropped by the default branch.
        Map<String, Object> msgMap = new HashMap<String, Object>();
        ReadableMapKeySetIterator iterator = message.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = message.getType(key);
            switch (type) {
                case Number:
                    msgMap.put(key, message.getDouble(key));
                break;
                case String:
                    msgMap.put(key, message.getString(key));
                    break;
                case Boolean:
                    msgMap.put(key, message.getBoolean(key));
                    break;
                default:
                    break;
            }
        }
        mIMManager.sendMessage(msgMap);
    }

   @ReactMethod
   public void login(String yhm, String mm, boolean enableAutoLogin, Promise promise) {
      // A login that has not answered yet is given up for this one, and its promise told so.
      onLogin(false, -1);
      loginPromise = promise;
      mIMManager.login(yhm, mm, enableAutoLogin);
   }

    @ReactMethod
    public void isEnableAutoLogin(Promise promise) {
      promise.resolve(mIMManager.isEnableAutoLogin());
    }

   @ReactMethod
   public void logout() {
      mIMManager.logout();
   }

    public void emit(String eventName, Map<String, Object> content) {
        WritableMap writableMap = Arguments.createMap();
        // Strings and Booleans keep their type; any other non-null value is parsed as a double
        // from its toString, so an Integer 15 becomes 15.0, and text that is not numeric throws
        // NumberFormatException.
        for(String key: content.keySet()) {
            Object value = content.get(key);
            if(value != null) {
                if (value.getClass().equals(String.class)) {
                    writableMap.putString(key, (String) value);
                } else if (value.getClass().equals(Boolean.class)) {
                    writableMap.putBoolean(key, (Boolean) value);
                } else {
                    writableMap.putDouble(key, Double.parseDouble(value.toString()));
                }
            } else {
                writableMap.putNull(key);
            }
        }
        dee.emit(eventName, writableMap);
    }

   @Override
   public void onReceived(Object object) {
      Map<String, Object> msg = (Map<String, Object>) object;
      // Each received message must carry a "command" whose text parses as an int, because the
      // parse runs before the event is emitted.
      if(Integer.parseInt(msg.get("command").toString()) == 0x0f) {
      }
      emit("IM_MESSAGE_RECEIVED", msg);
   }


   @Override
   public void onSent(Object object) {

   }

   @Override
    public void onError(Throwable e) {
      // The event payload is the exception's message string alone, which may be null, rather than
      // a map.
      dee.emit("IM_EXCEPTION_CAUGHT", e.getMessage());
    }

    @Override
    public void onLogin(boolean success, long yhid) {
      if(loginPromise != null) {
         // Taken before it resolves, so that a login that JS starts at once keeps its own promise.
         Promise promise = loginPromise;
         loginPromise = null;
         WritableMap result = Arguments.createMap();
         if(success) {
            result.putString("status", "success");
            // yhid is sent as a string, so a long id keeps full precision once it reaches
            // JavaScript numbers.
            result.putString("yhid", "" + yhid);
            promise.resolve(result);
         } else {
            // Failure resolves rather than rejects, with status "faild"; JavaScript has to compare
            // against that exact string.
            result.putString("status", "faild");
            promise.resolve(result);
         }
      }
    }

   @Override
   public void onLogout() {

   }

   @ReactMethod
   public void getSelectedNotificationInfo(Promise promise) {
      // The stored info is delivered at most once, so a second call gets null until it is set
      // again.
      promise.resolve(IMModule.selectedNotificationInfo);
      IMModule.selectedNotificationInfo = null;
   }

   @ReactMethod
   public void cancelNotification(int id) {
      NotificationManager notificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      // The id must match the one passed to NotificationManager.notify, as sendNotification does
      // with its id argument.
      notificationManager.cancel(id);
   }

   @ReactMethod
   public void cancelAllNotification() {
      NotificationManager notificationManager = (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
   }

   @ReactMethod
   public void enterXshy(String xshyId) {
        mIMManager.enterXshy(xshyId);
   }

   @ReactMethod
   public void leaveXshy(String xshyId) {
        mIMManager.leaveXshy(xshyId);
   }

}
