// Stand-in for React Native's activity: a plain Activity; the real one would run the JS component
// named by getMainComponentName.
package com.facebook.react;

import android.app.Activity;

public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }
}
