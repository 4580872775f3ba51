/*
 * Stand-in for the Unity Ads SDK, which is not served here and whose ad servers are out of reach.
 * It holds no ads: load makes a placement ready, show plays it to the end at once. Every event
 * reaches the added listeners on the main thread.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UnityAds {

    public enum FinishState { COMPLETED, SKIPPED, ERROR }

    public enum UnityAdsError { SHOW_ERROR, INTERNAL_ERROR }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static final Set<String> ready = new HashSet<>();

    public static void initialize(Activity activity, String gameId, boolean testMode,
            boolean enablePerPlacementLoad) {
    }

    public static void addListener(IUnityAdsListener listener) {
        listeners.add(listener);
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void load(String placementId) {
        handler.post(() -> {
            ready.add(placementId);
            for (IUnityAdsListener listener : new ArrayList<>(listeners)) {
                listener.onUnityAdsReady(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId) {
        ready.remove(placementId);
        handler.post(() -> {
            for (IUnityAdsListener listener : new ArrayList<>(listeners)) {
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
