/*
 * Contract each delegate meets: init and hasInited for setup, preload and play by gap type and
 * code id with results reported through IDaCallback, plus closePlay and banner display.
 */
package com.sf.flat.da;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.sf.flat.da.callback.IDaCallback;

public interface IDADelegate {

    void init(Context context);

    boolean hasInited();

    void bindActivity(Activity activity, ViewGroup container);

    void preload(int gapType, String codeId, IDaCallback cb, String scene);

    void play(int gapType, String codeId, IDaCallback cb, String scene, int requestType);

    void closePlay();

    void daShowBannerView(String adid);
}
