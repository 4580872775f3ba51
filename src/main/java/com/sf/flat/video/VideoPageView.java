/*
 * Hosts two stacked video players and routes id-based commands to them. init builds a black
 * full-size FrameLayout and puts VideosView instances keyed "0" and "1" into both videoDect and
 * the frame, so both sit at the same spot until setPos moves one. Single-video calls look the id
 * up exactly and ignore unknown ids. play and resume walk every entry, starting the match and
 * pausing the rest, so together with the static VideosView.curVUrl one video is current at a time.
 */
package com.sf.flat.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoPageView extends LinearLayout {


    /**
     * destoryVideo removes an entry together with its view from the frame.
     */
    public Map<String, VideosView> videoDect = new HashMap<String, VideosView>();

    private FrameLayout frameLayout = null;

    public VideoPageView(Context context) {
        super(context);
        init(context);
    }

    public VideoPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        mContext = context;

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        frameLayout = new FrameLayout(mContext);
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.setBackgroundColor(Color.BLACK);

        addView(frameLayout);

        for(int i=0; i<2; ++i) {
            VideosView vv = new VideosView(mContext);
            videoDect.put(String.valueOf(i), vv);
            frameLayout.addView(vv);
        }
    }

    public void createVide(String id) {

    }

    /**
     * The entry leaves the map and the frame before onDestroy stops playback and unregisters the
     * cache listener; later calls with this id find nothing and do nothing.
     */
    public void destoryVideo(String id) {
        VideosView vv = videoDect.get(id);
        if(vv != null) {
            videoDect.remove(id);
            frameLayout.removeView(vv);
            vv.onDestroy();
        }
    }

    public void setData(String id, String url) {
        VideosView vv = videoDect.get(id);
        if(vv != null) {
            vv.initVideoData(url);
        }
    }

    public void play(String id) {
        Iterator<String> it = videoDect.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            VideosView vv = videoDect.get(key);
            if(vv != null) {
                // Matching uses endsWith, not equals: with keys "0" and "1", id "1" selects key
                // "1", while an empty id matches both keys, so both play.
                if(key.endsWith(id)) {
                    vv.play();
                } else {
                    vv.pause();
                }
            }
        }
    }

    public void pause(String id) {
        VideosView vv = videoDect.get(id);
        if(vv != null) {
            vv.pause();
        }
    }

    public void resume(String id) {
        Iterator<String> it = videoDect.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            VideosView vv = videoDect.get(key);
            if(vv != null) {
                if(key.endsWith(id)) {
                    vv.resume();
                } else {
                    vv.pause();
                }
            }
        }
    }

    public void setPos(String id, String pos) {
        VideosView vv = videoDect.get(id);
        if(vv != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // pos is in dp: "100" on a density of 2.75 gives setY(275). A string that is not a
            // number makes parseFloat throw.
            float px = Float.parseFloat(pos) * dm.density;
            vv.setY(px);
        }
    }

    public void pauseAll() {
        Iterator<String> it = videoDect.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            VideosView vv = videoDect.get(key);
            if(vv != null) {
                vv.pause();
            }
        }
        // With no current url, a video that prepares later is paused at once, and one that
        // completes is not restarted.
        VideosView.curVUrl = null;
    }

    public Context mContext;
}
