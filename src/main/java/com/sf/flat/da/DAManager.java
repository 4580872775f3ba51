/*
 * Process-wide registry of delegates keyed by name. init creates the "unity" and "tencent"
 * delegates and initialises each with the activity, and getDelegate hands them out afterwards. It
 * also offers a main-looper Handler and a logger for how long an event took.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sf.flat.support.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class DAManager {

    private static DAManager instance = new DAManager();

    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, IDADelegate> delegates = new HashMap<>();

    public static DAManager getInstance() {
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public static void onLoadEvent(String event, long startTs) {
        // Elapsed time is now minus startTs. For example, a startTs taken 250 ms earlier logs
        // "event 250ms".
        LogHelper.d("da", event + " " + (System.currentTimeMillis() - startTs) + "ms");
    }

    /**
     * Each call replaces both entries with new instances, so getDelegate returns those from the
     * latest init. Before any init it returns null.
     */
    public void init(Activity activity) {
        delegates.put("unity", new DAUnityDelegate());
        delegates.put("tencent", new DATencentDelegate());
        for (IDADelegate delegate : delegates.values()) {
            delegate.init(activity);
        }
    }

    public IDADelegate getDelegate(String name) {
        return delegates.get(name);
    }
}
