/*
 * Stand-in for the Adapty billing SDK, which no registry here serves: it talks to no store and
 * answers unpaid.
 */
package com.adapty;

import android.content.Context;

import com.adapty.utils.AdaptyLogLevel;

public final class Adapty {
    private static Context appContext;
    private static AdaptyLogLevel logLevel = AdaptyLogLevel.NONE;

    private Adapty() {
    }

    public static void activate(Context context, String publicSdkKey) {
        appContext = context.getApplicationContext();
    }

    public static void setLogLevel(AdaptyLogLevel level) {
        logLevel = level;
    }
}
