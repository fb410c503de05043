/*
 * Gives React Native a new instance of each of the six native modules, all bound to the given
 * context, every time it asks.
 */
package com.dorriza.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the app's native modules to React Native.
 */
public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new EventModule(reactContext));
        modules.add(new FileModule(reactContext));
        modules.add(new GetuiModule(reactContext));
        modules.add(new IMModule(reactContext));
        modules.add(new PackageManagerModule(reactContext));
        modules.add(new SwitchModule(reactContext));
        return modules;
    }
}
