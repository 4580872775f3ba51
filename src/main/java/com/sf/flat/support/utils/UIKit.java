/*
 * Runs code on the Handler stored by XFramework.init, either at once or after a delay in
 * milliseconds. XFramework.init must have run first.
 */
package com.sf.flat.support.utils;

public class UIKit {

    public static void post(Runnable r) {
        XFramework.getMainHandler().post(r);
    }

    public static void postDelayed(long ms, Runnable r) {
        XFramework.getMainHandler().postDelayed(r, ms);
    }
}
