/*
 * Exposes a React Native module named "Switch" that moves between RNContainerActivity screens.
 * goTo starts a new screen that carries the JS params as intent extras, and replace does the same
 * and then finishes the current activity. getParams hands the current activity's extras back to
 * JavaScript, and goBack finishes the current activity.
 */
package com.dorriza.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.zhyz.RNContainerActivity;

public class SwitchModule extends ReactContextBaseJavaModule {
    public SwitchModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Switch";
    }

    @ReactMethod
    public void goTo(ReadableMap params) {
        Intent intent = new Intent(getReactApplicationContext(), RNContainerActivity.class);
        // Params travel as a Bundle, so getParams on the new screen can read them back through
        // Arguments.fromBundle.
        intent.putExtras(Arguments.toBundle(params));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void replace(ReadableMap params) {
        // The activity is captured before goTo, so the screen that gets finished is the one being
        // left; with no current activity, only the new screen starts.
        Activity current = getCurrentActivity();
        goTo(params);
        if (current != null) {
            current.finish();
        }
    }

    @ReactMethod
    public void getParams(Promise promise) {
    		// With no current activity, or an intent without extras, JavaScript receives null.
    		Bundle extras = getCurrentActivity() != null ? getCurrentActivity().getIntent().getExtras() : null;
    		promise.resolve(extras != null ? Arguments.fromBundle(extras) : null);
    }

    @ReactMethod
    public void goBack() {
    		getReactApplicationContext().getCurrentActivity().finish();
    }

}
