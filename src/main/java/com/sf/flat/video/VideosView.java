/*
 * Wraps one Android VideoView that plays a url through the local caching proxy and fits the
 * picture to its own measured area. initVideoData registers this view as a cache listener, swaps
 * the url for the proxy's, and starts playback. The player's prepared, completion, size and info
 * callbacks then decide what keeps running. The static curVUrl is shared by every instance: play
 * and resume set it to their own url, and the callbacks compare against it, so the current video
 * loops while the others pause. onMeasure records the area size that the size-changed callback
 * uses to choose the video's dimensions.
 */
package com.sf.flat.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.sf.fkyx.R;
import com.sf.flat.XApp;
import com.sf.flat.support.utils.LogHelper;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.video.videocache.CacheListener;
import com.sf.flat.video.videocache.HttpProxyCacheServer;

import java.io.File;

public class VideosView extends RelativeLayout implements CacheListener {

    public static class VideoexView extends VideoView {

        public VideoexView(Context context) {
            super(context);
        }

        public VideoexView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoexView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Positive width and height replace the default measurement; zeros return to it.
         */
        public void setMeasure(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int measureWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Until a size is set, the view is square at the offered width: a width spec of 1080
            // gives 1080x1080.
            int measureHeight = measureWidth;

            if(width > 0 && height > 0) {
                measureWidth = width;
                measureHeight = height;
            }

            setMeasuredDimension(
                    measureWidth, measureHeight);
        }

        private int width;
        private int height;
    }

    public VideosView(Context context) {
        super(context);
        init(context);
    }

    public VideosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * A null or empty url stops playback and drops the cache listener; play, pause, resume and
     * onDestroy then do nothing.
     */
    public void initVideoData(String url) {
        videoUrl = url;

        if (videoUrl == null || videoUrl.isEmpty()) {
            videoView.stopPlayback();
            XApp.getProxy(mContext).unregisterCacheListener(this);
            return;
        }
        HttpProxyCacheServer proxy = XApp.getProxy(mContext);
        proxy.registerCacheListener(this, videoUrl);
        // The player reads from the proxy's url, not the original, so playback goes through the
        // cache server.
        String videoLocPath = proxy.getProxyUrl(videoUrl);
        videoView.setVideoPath(videoLocPath);
        videoView.start();
        videoView.setBackgroundColor(Color.BLACK);
    }

    public void play() {
        if (videoUrl != null && !videoUrl.isEmpty()) {
            // play restarts from the beginning, while resume continues from the current position;
            // both make this url the current one for every instance.
            videoView.seekTo(0);
            videoView.start();
            curVUrl = videoUrl;
        }
    }

    public void pause() {
        if (videoUrl != null && !videoUrl.isEmpty()) {
            videoView.pause();
        }
    }

    public void resume() {
        if (videoUrl != null && !videoUrl.isEmpty()) {
            videoView.start();
            curVUrl = videoUrl;
        }
    }

    public void onDestroy() {
        LogHelper.log("video onDestroy: " + videoUrl);
        if (videoUrl != null && !videoUrl.isEmpty()) {
            videoView.stopPlayback();
            XApp.getProxy(mContext).unregisterCacheListener(this);
        }
    }

    private void init(Context context) {
        mContext = context;
        videoUrl = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.video_layout, this);
        // The view with id video in video_layout is assigned as a VideoexView, so it must be one,
        // or the assignment throws ClassCastException.
        videoView = findViewById(R.id.video);

        MediaController controller = new MediaController(mContext);
        controller.setVisibility(INVISIBLE);
        videoView.setMediaController(controller);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends, the current video restarts from zero through play() and any
                // other video pauses; with no current url nothing happens.
                if (curVUrl != null) {
                    if (videoUrl.equals(curVUrl)) {
                        play();
                    } else {
                        pause();
                    }
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (curVUrl != null) {
                    // A non-current video runs for 300 ms and is then paused, unless it became
                    // current in that time. The current one keeps playing from the start() in
                    // initVideoData.
                    if (!videoUrl.equals(curVUrl)) {
                        videoView.start();

                        UIKit.postDelayed(300, () -> {
                            if (!videoUrl.equals(curVUrl)) {
                                videoView.pause();
                            }
                        });
                    }
                } else {
                    // With no current url, as after pauseAll, the freshly prepared video is paused
                    // instead of left playing.
                    videoView.pause();
                }

                // Set on every prepare; a later call replaces the earlier listener on the same
                // player.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        int vWidth = mp.getVideoWidth();
                        int vHeight = mp.getVideoHeight();
                        if(vWidth > 0 && vHeight > 0) {
                            // Fit by aspect ratio h/w. Landscape or square fills the width:
                            // 1920x1080 into width 1080 gives 1080x607. Taller than the area fills
                            // the height: 720x1440 into 1080x1920 gives 960x1920. Otherwise the
                            // width is filled: 800x1000 into 900x1600 gives 900x1125.
                            float videoRatio = (float)vHeight/vWidth;
                            // If this view has not been measured yet, showWidth and showHeight are
                            // 0. Every branch then yields 0x0 (showRatio is NaN, so the middle
                            // test fails), and VideoexView keeps its square default.
                            float showRatio = (float)showHeight/showWidth;

                            int sWidth;
                            int sHeight;

                            if(videoRatio <= 1.0f) {
                                // w is max
                                sWidth = showWidth;
                                sHeight = (int)(showWidth*videoRatio);
                            } else if(videoRatio > showRatio){
                                // h is max
                                sHeight = showHeight;
                                sWidth = (int)(showHeight/videoRatio);
                            } else {
                                // w is max
                                sHeight = (int)(showWidth*videoRatio);
                                sWidth = showWidth;
                            }

                            videoView.setMeasure(sWidth, sHeight);
                            // requestLayout makes VideoexView.onMeasure run again with the new
                            // size.
                            videoView.requestLayout();
                        }
                    }
                });

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Any info event lifts the black background set in initVideoData; returning
                        // false leaves the event unhandled.
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                        return false;
                    }
                });
            }
        });

        // 设置播放错误监听
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogHelper.log("videosView onError: what=" + what + " , extra=" + extra);
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                return true;
            }
        });
    }

    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
    }

    private boolean checkCachedState() {
        HttpProxyCacheServer proxy = XApp.getProxy(mContext);
        // Reports the proxy's isCached result for this view's url.
        return proxy.isCached(videoUrl);
    }

    // 记录显示区域尺寸，用于视频缩放计算
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each value is the size part of its spec, whatever the mode, so an UNSPECIFIED spec may
        // record 0.
        showWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        showHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    }

    private Context mContext;
    private int showWidth;
    private int showHeight;
    public VideoexView videoView;
    public String videoUrl;
    /**
     * Url of the video last started by play or resume, shared by all instances; pauseAll sets it
     * to null.
     */
    public static String curVUrl;
}
