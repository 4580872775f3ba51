/*
 * Static holder for the application Context and main Handler. init, called from XApp.onCreate,
 * fills both; until then the getters return null.
 */
package com.sf.flat.support.utils;

import android.content.Context;
import android.os.Handler;

public class XFramework {

    private static Context applicationContext;
    private static Handler mainHandler;

    public static void init(Context context, Handler handler) {
        applicationContext = context.getApplicationContext();
        mainHandler = handler;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
