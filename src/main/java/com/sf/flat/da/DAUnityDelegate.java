/*
 * Adapts the Unity Ads SDK to IDADelegate, registering this object as an SDK listener in init.
 * Preload stores a UnityVideoData per placement in mPreloadMap and asks the SDK to load. Play
 * moves that record, or a new one, into mPlayData, the one play being tracked, and either shows at
 * once or loads and waits. SDK callbacks are routed by placement id: a ready event for the playing
 * placement triggers the show, otherwise it answers a pending preload, and start, finish and error
 * events update or close the current play.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

public class DAUnityDelegate implements IDADelegate,IUnityAdsListener {
    private Activity mActivity;
    /**
     * Read once when the delegate is created, under the key unityAppId, and passed to
     * UnityAds.initialize.
     */
    private String  unityGameID = Utils.getString(XFramework.getApplicationContext(), "unityAppId");
    private final boolean testMode = false;
    /**
     * Passed to UnityAds.initialize, matching the per-placement UnityAds.load calls made in
     * preload and play.
     */
    private final boolean enablePerPlacementLoad = true;
    private boolean inited = false;

    private static class UnityVideoData {
        String codeId;
        IDaCallback preloadCB;
        IDaCallback playCB;
        /**
         * Last SDK error text, stored by onUnityAdsError and sent with the close when a play
         * finishes with an error.
         */
        String msg;
        /**
         * Set when the SDK reports a start; decides whether an error finish closes with code 7 or
         * code 4.
         */
        boolean bShow;

        /**
         * Bumped on every show. A play timeout fires only if no bump happened since it was
         * scheduled.
         */
        public static int PlayCnt = 0;

    }

    private Map<String, UnityVideoData> mPreloadMap = new HashMap<>();
    /**
     * Only one play is tracked at a time. A new play replaces it, and the earlier play's callback
     * then receives no further events.
     */
    private UnityVideoData mPlayData = null;

    private void log(String str) {
        LogHelper.d("da","unity " + str);
    }

    public void init(Context context) {
        // The context must be an Activity, because it is cast here and kept for every
        // UnityAds.show call.
        mActivity = (Activity)context;
        UnityAds.initialize(mActivity, unityGameID, testMode, enablePerPlacementLoad);
        UnityAds.addListener(this);
        log("init id:" + unityGameID + " ver:" + UnityAds.getVersion());
        inited = true;
    }

    public boolean hasInited() {
        return inited;
    }

    public void bindActivity(Activity activity, ViewGroup container) {

    }

    @Override
    public void preload(int gapType, String codeId, IDaCallback cb, String scene) {
        if(gapType == 5 || gapType == 6 || gapType == 8 || gapType == 9) {
            // A placement the SDK already holds answers at once without being recorded. Otherwise
            // a record is stored, replacing any earlier one for the same id, and its callback
            // waits for onUnityAdsReady.
            if(UnityAds.isReady(codeId)) {
                log("preload isReady:" + codeId);
                cb.onLoadSuccess();
            }
            else {
                log("preload :" + codeId);
                UnityVideoData data = new UnityVideoData();
                data.preloadCB = cb;
                data.codeId = codeId;
                mPreloadMap.put(codeId, data);
                UnityAds.load(codeId);
            }
        }
        else {
            cb.onLoadFail("not support");
        }
    }

    @Override
    public void play(int gapType, String codeId, IDaCallback cb, String scene, int requestType) {
        if(gapType == 5 || gapType == 6 || gapType == 8 || gapType == 9) {
            // Taking the preload record ends the preload: its callback is cleared, so the ready
            // event goes to the show instead.
            mPlayData = mPreloadMap.remove(codeId);
            if(mPlayData == null) {
                mPlayData = new UnityVideoData();
                mPlayData.codeId = codeId;
            }
            else {
                mPlayData.preloadCB = null;
            }
            mPlayData.playCB = cb;
            mPlayData.bShow = false;

            if(UnityAds.isReady(codeId)) {
                log("play isReady:" + codeId);
                // Bumping PlayCnt before showing makes any timeout still pending from an earlier
                // play see a changed count and do nothing.
                UnityVideoData.PlayCnt++;
                UnityAds.show(mActivity, codeId);
            }
            else {
                log("play preload:" + codeId);
                UnityAds.load(codeId);
                // Example: with PlayCnt at 3 the timer captures 3. If onUnityAdsReady shows the ad
                // first, PlayCnt becomes 4 and the timer only logs; otherwise after 10000 ms it
                // closes the play with code 5.
                final int curId = UnityVideoData.PlayCnt;
                final UnityVideoData finalPlayData = mPlayData;
                DAManager.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        log("play timeout:" + finalPlayData.codeId);
                        if (curId == UnityVideoData.PlayCnt) {
                            if (finalPlayData.playCB != null) {
                                finalPlayData.playCB.onClose(5, "");
                                finalPlayData.playCB = null;
                                // Dropped like a finished play, so a later ready is not shown.
                                if (mPlayData == finalPlayData) {
                                    mPlayData = null;
                                }
                            }
                        }
                    }
                }, 10000);
            }
        }
        else {
            cb.onClose(8, "not support");
        }
    }

    @Override
    public void closePlay() {

    }

    @Override
    public void daShowBannerView(String adid) {

    }

    @Override
    public void onUnityAdsReady(String placementId) {
        log("onUnityAdsReady:" + placementId);
        // The playing placement is shown as soon as it is ready, and the PlayCnt bump disarms its
        // timeout. A ready event for any other placement answers and removes that placement's
        // preload record, if there is one.
        if(mPlayData != null && mPlayData.codeId.equals(placementId)) {
            UnityVideoData.PlayCnt++;
            UnityAds.show(mActivity, placementId);
        }
        else {
            UnityVideoData data = mPreloadMap.remove(placementId);
            if(data != null) {
                if(data.preloadCB != null) {
                    data.preloadCB.onLoadSuccess();
                    data.preloadCB = null;
                }
            }
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        log("onUnityAdsStart:" + placementId);
        if(mPlayData != null && mPlayData.codeId.equals(placementId)) {
            mPlayData.bShow = true;
            if(mPlayData.playCB != null) {
                mPlayData.playCB.onStartPlay();
            }
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        log("onUnityAdsFinish:" + placementId);
        if(mPlayData != null && mPlayData.codeId.equals(placementId)) {
            if(mPlayData.playCB != null) {
                // Close codes: 2 for completed and 3 for skipped. An error gives 7 if the ad had
                // started or 4 if not, with the text saved by onUnityAdsError. Any other state
                // keeps type 0. Clearing mPlayData ends the play, so later events for this
                // placement are ignored.
                int type = 0;
                String msg = "";
                if(finishState == UnityAds.FinishState.COMPLETED) {
                    type = 2;
                }
                else if(finishState == UnityAds.FinishState.SKIPPED) {
                    type = 3;
                }
                else if(finishState == UnityAds.FinishState.ERROR) {
                    if(mPlayData.bShow) {
                        type = 7;
                    }
                    else {
                        type = 4;
                    }
                    msg = mPlayData.msg;
                }
                mPlayData.playCB.onClose(type, msg);
                mPlayData.playCB = null;
                mPlayData = null;
            }
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        log("onUnityAdsError:" + unityAdsError + " " +s);
        // Errors that arrive with no play in progress are only logged.
        if(mPlayData != null) {
            mPlayData.msg = s;  // 在finish的时候调用
        }
    }
}
