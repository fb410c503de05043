// Stand-in for React Native's event bridge: the emitter keeps every event, in order, for the JS side
// (the example, a test) to take, and logs it.
package com.facebook.react.modules.core;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceEventManagerModule {

    public static class RCTDeviceEventEmitter {
        /** Each entry is {event name, data}. */
        public final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

        public void emit(String eventName, Object data) {
            // As the bridge does, take only what JS can get: null, a string, a number, a boolean or a map.
            if (data != null && !(data instanceof String || data instanceof Number || data instanceof Boolean
                    || data instanceof ReadableMap)) {
                throw new IllegalArgumentException("Cannot convert argument of type " + data.getClass());
            }
            Log.i("RCTDeviceEventEmitter", eventName + " " + data);
            events.add(new Object[]{eventName, data});
        }
    }
}
