/*
 * Exposes a React Native module named "Event" that lets JavaScript emit a named device event,
 * which goes back to JavaScript listeners through RCTDeviceEventEmitter. The context sits in a
 * static field that each constructor call overwrites, so every instance uses the context of the
 * most recently built one.
 */
package com.dorriza.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Event模块, 用于注册和发送所有的Native事件
 */
public class EventModule extends ReactContextBaseJavaModule {
    private static ReactContext _reactContext;

    public EventModule(ReactApplicationContext reactContext) {
        super(reactContext);
        _reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Event";
    }

    /**
     * 发送事件
     * @param eventName 事件名称
     * @param params 参数
     */
    @ReactMethod
    public void sendEvent(String eventName, ReadableMap params) {
        DeviceEventManagerModule.RCTDeviceEventEmitter dee = _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        dee.emit(eventName, params);
    }
}
