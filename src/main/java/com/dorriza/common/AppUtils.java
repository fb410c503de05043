/*
 * Shares one static Activity reference that any code may read or set.
 */
package com.dorriza.common;

import android.app.Activity;

public class AppUtils {

    public static Activity currentActivity;

}
