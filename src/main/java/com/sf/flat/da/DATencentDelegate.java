/*
 * Wraps the Tencent reward-video SDK behind IDADelegate. Preload keeps one TencentRewardAD per
 * code id in mMapLoadedReward. Play removes that entry and then shows it at once, hands its
 * pending load the play callback, or starts a fresh load that shows as soon as it arrives. Each
 * TencentRewardAD turns SDK listener events into IDaCallback calls, and a waiting play callback
 * takes priority over a preload one. A 10-second timer on the shared DAManager handler ends any
 * load that has not become ready; ads are built with the activity stored by init or bindActivity.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.sf.flat.da.callback.IDaCallback;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.Utils;
import com.sf.flat.support.utils.XFramework;

import java.util.HashMap;
import java.util.Map;

public class DATencentDelegate implements IDADelegate {
    private Activity mActivity;
    private static void log(String str) {
        LogHelper.log("tencent " + str);
    }

    /**
     * Read once when the delegate is created, under the key tencentAppId, and passed to every ad
     * this delegate builds.
     */
    private String tencentAPPID = Utils.getString(XFramework.getApplicationContext(), "tencentAppId");
    private boolean inited = false;

    /**
     * One load-and-show attempt for a single position id. bLoading and bReady track the load,
     * preloadCB waits for the load result, and playCB, once set, takes over both the load outcome
     * and the show events.
     */
    private static class TencentRewardAD {
        boolean bReady = false;
        boolean bLoading = false;
        boolean bShow = false;
        boolean bComplete = false;
        String posId;

        RewardVideoAD rewardVideoAD;
        IDaCallback preloadCB;
        IDaCallback playCB;

        /**
         * Set by load and passed with both load events, so DAManager gets the start time of the
         * request they belong to.
         */
        long loadTs;

        public TencentRewardAD(Context context, String appId, String posId) {
            this.posId = posId;
            rewardVideoAD = new RewardVideoAD(context, appId, posId, new RewardVideoADListener() {
                @Override
                public void onADLoad() {
                    log("onADLoad:" + posId);
                    DAManager.onLoadEvent("ten_rewardLoad", loadTs);
                    bReady = true;
                    bLoading = false;
                    // A waiting play wins: the ad is shown at once and the preload callback is
                    // never told. Otherwise a waiting preload hears success and is cleared, so it
                    // fires only once.
                    if(playCB != null) {
                        play();
                    }
                    else if(preloadCB != null) {
                        preloadCB.onLoadSuccess();
                        preloadCB = null;
                    }
                }

                @Override
                public void onVideoCached() {
                    log("onVideoCached:" + posId);
                    DAManager.onLoadEvent("ten_rewardvideoLoad", loadTs);
                }

                @Override
                public void onADShow() {
                    bShow = true;
                    log("onADShow:" + posId);
                    if (playCB != null)
                        playCB.onStartPlay();
                }

                @Override
                public void onADExpose() {
                    log("onADExpose:" + posId);
                }

                @Override
                public void onReward() {
                    log("onReward:" + posId);
                    bComplete = true;
                }

                @Override
                public void onADClick() {
                    log("onADClick:" + posId);
                    // A click is reported as close code 6 but playCB is kept, so the later
                    // onADClose still delivers a final close to it.
                    if (playCB != null)
                        playCB.onClose(6, "");
                }

                @Override
                public void onVideoComplete() {
                    log("onVideoComplete:" + posId);
                    bComplete = true;
                }

                @Override
                public void onADClose() {
                    log("onADClose:" + posId + "bComplete:" + bComplete);
                    // Close code 2 if onReward or onVideoComplete set bComplete during this show,
                    // otherwise 8 with "unknown". Clearing playCB afterwards keeps any later event
                    // from reaching it.
                    if (playCB != null) {
                        if (bComplete)
                            playCB.onClose(2, "");
                        else
                            playCB.onClose(8, "unknown");
                        playCB = null;
                    }
                }

                @Override
                public void onError(AdError adError) {
                    log("onError:" + posId + "code: " + adError.getErrorCode() + ", error msg: " + adError.getErrorMsg());
                    bLoading = false;
                    // Clearing the callback that was told keeps the 10-second timer, which still
                    // runs because bReady stays false, from reporting a second failure to it.
                    if (playCB != null) {
                        playCB.onClose(7, adError.getErrorMsg());
                        playCB = null;
                    }
                    else if(preloadCB != null) {
                        preloadCB.onLoadFail(adError.getErrorMsg());
                        preloadCB = null;
                    }
                }
            });

        }

        public void load() {
            bLoading = true;
            loadTs = System.currentTimeMillis();
            rewardVideoAD.loadAD();
            // The timer is never cancelled; it checks bReady instead. A load that finishes within
            // 10 s (10 * 1000 ms) is left alone, while one still pending then gives a waiting play
            // close code 5 or a waiting preload a "timeout" failure.
            DAManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bLoading = false;
                    if(!bReady) {
                        if (playCB != null) {
                            playCB.onClose(5, "");
                            playCB = null;
                        }
                        else if(preloadCB != null) {
                            preloadCB.onLoadFail("timeout");
                            preloadCB = null;
                        }
                    }
                }
            }, 10 * 1000);
        }

        public void play() {
            // Dropping preloadCB here means a preload that handed its ad over to a play never
            // receives a success callback.
            preloadCB = null;
            rewardVideoAD.showAD();
        }

    }

    /**
     * Ads started by preload, keyed by code id. Play removes the entry, so the next preload for
     * that id builds a new ad.
     */
    private Map<String, TencentRewardAD> mMapLoadedReward = new HashMap<>();

    public void init(Context context) {
        mActivity = (Activity) context;
        inited = true;
    }

    public boolean hasInited() {
        return inited;
    }

    public void bindActivity(Activity activity, ViewGroup container) {
        mActivity = activity;
    }

    @Override
    public void preload(int gapType, String codeId, IDaCallback cb, String scene) {
        // Only gap types 5 and 8 are handled; any other type fails the preload with "not support".
        if (gapType == 5 || gapType == 8) {
            TencentRewardAD reward = mMapLoadedReward.get(codeId);
            // An existing entry that is ready answers at once, and one still loading takes this as
            // its only preload callback, replacing any earlier one. An entry that is neither, such
            // as after an error or timeout, is replaced by a fresh ad.
            if(reward != null) {
                if(reward.bReady) {
                    cb.onLoadSuccess();
                    return;
                }
                else if(reward.bLoading) {
                    reward.preloadCB = cb;
                    return;
                }
            }

            reward = new TencentRewardAD(mActivity, tencentAPPID, codeId);
            reward.preloadCB = cb;
            reward.load();
            mMapLoadedReward.put(codeId, reward);
        }
        else {
            cb.onLoadFail("not support");
        }
    }

    @Override
    public void play(int gapType, String codeId, IDaCallback cb, String scene, int requestType) {
        if (gapType == 5 || gapType == 8) {
            // Removing the entry hands this ad to the play; it is not put back.
            TencentRewardAD reward = mMapLoadedReward.remove(codeId);
            if(reward != null) {
                reward.playCB = cb;
                if(reward.bReady) {
                    // Example of the 1000 ms margin: with an expire stamp of 60000, a play at
                    // elapsedRealtime 58500 shows the ad, while one at 59200 logs the expiry and
                    // falls through to a fresh load.
                    if(SystemClock.elapsedRealtime() < reward.rewardVideoAD.getExpireTimestamp()-1000) {  // 大于1秒认为有效
                        reward.play();
                        return;
                    }
                    else {
                        log("rewardVideoAd 激励视频广告已过期");
                    }
                }
                else if(reward.bLoading) {
                    // The pending load keeps running; onADLoad will then call play, or the timer
                    // will close with code 5.
                    reward.preloadCB = null;
                    reward.playCB = cb;
                    return;
                }
            }
            // Reached with no entry, an expired ad, or one neither ready nor loading. This ad is
            // not stored in the map, so a later preload does not see it.
            reward = new TencentRewardAD(mActivity, tencentAPPID, codeId);
            reward.playCB = cb;
            reward.load();
        }
        else {
            // Unsupported gap types close the play at once with code 8.
            cb.onClose(8, "not support");
        }
    }

    @Override
    public void closePlay() {

    }

    @Override
    public void daShowBannerView(String adid) {

    }
}
