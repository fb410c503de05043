package org.zhyz;

import com.facebook.react.ReactActivity;

/**
 * The page that Switch.goTo opens; its params are its intent extras.
 */
public class RNContainerActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "zhyz";
    }
}
