package org.zhyz;

import android.content.Intent;
import android.os.Bundle;

import com.dorriza.beacon.IMService;
import com.dorriza.modules.GetuiModule;
import com.dorriza.modules.IMModule;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;

/**
 * The app's start page. It starts the IM service, and when it was opened from a notification it keeps
 * what that notification carried for the JS side to ask for.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "zhyz";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, IMService.class));
        Intent intent = getIntent();
        if (intent.hasExtra("notificationData")) {
            IMModule.selectedNotificationInfo = Arguments.fromBundle(intent.getExtras());
            GetuiModule.setNotificationData(intent.getStringExtra("notificationData"));
        }
    }
}
