/*
 * Application class that sets up XFramework with the app context and a main-looper Handler at
 * start. It holds the single HttpProxyCacheServer, which getProxy builds on first use.
 */
package com.sf.flat;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sf.flat.support.utils.XFramework;
import com.sf.flat.video.videocache.HttpProxyCacheServer;

public class XApp extends Application {

    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        XFramework.init(this, new Handler(Looper.getMainLooper()));
    }

    /**
     * The app's one caching proxy, created on first use.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast holds only while XApp is the running Application. Any of the app's Contexts can
        // be passed, because its application context is used.
        XApp app = (XApp) context.getApplicationContext();
        if (app.proxy == null) {
            app.proxy = new HttpProxyCacheServer(app);
        }
        return app.proxy;
    }
}
