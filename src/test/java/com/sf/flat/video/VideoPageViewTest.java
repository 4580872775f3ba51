/*
 * Robolectric tests that drive the activity's video page by string keys and check its two
 * VideosView entries through Robolectric shadows. The first test serves two URLs from a local
 * TestServer and runs one sequence of commands: data, play, pause, resume, position, pause-all,
 * destroy and clear. Each step relies on the state the previous one left. The second test checks
 * how a video view sizes itself once the player reports the video's dimensions.
 */
package com.sf.flat.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View.MeasureSpec;

import com.sf.flat.MainActivity;
import com.sf.flat.TestServer;
import com.sf.flat.XApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPageViewTest {

    /**
     * Returns the shadow of the wrapped VideoView, which records the path it was given and its
     * last play state.
     */
    private static ShadowVideoView video(VideosView vv) {
        return shadowOf(vv.videoView);
    }

    @Test
    public void routesCommandsToItsTwoVideos() throws Exception {
        TestServer server = new TestServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoPageView page = activity.videoPageView;
        VideosView v0 = page.videoDect.get("0");
        VideosView v1 = page.videoDect.get("1");
        String urlA = server.url("/a.mp4");
        String urlB = server.url("/b.mp4");

        page.setData("0", urlA);
        page.setData("1", urlB);
        // setData does not hand the origin URL to the view but the caching proxy's URL for it,
        // which points at the loopback address.
        assertEquals(XApp.getProxy(activity).getProxyUrl(urlA), video(v0).getVideoPath());
        assertEquals(XApp.getProxy(activity).getProxyUrl(urlB), video(v1).getVideoPath());
        assertTrue(video(v0).getVideoPath().startsWith("http://127.0.0.1:"));

        // Playing "1" starts it from position 0, pauses "0" and sets the static curVUrl to B's
        // origin URL.
        page.play("1");
        assertEquals(ShadowVideoView.START, video(v1).getCurrentVideoState());
        assertEquals(0, v1.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, video(v0).getCurrentVideoState());
        assertEquals(urlB, VideosView.curVUrl);
        page.pause("1");
        assertEquals(ShadowVideoView.PAUSE, video(v1).getCurrentVideoState());
        // Resuming "0" starts it again and moves curVUrl back to A's origin URL.
        page.resume("0");
        assertEquals(ShadowVideoView.START, video(v0).getCurrentVideoState());
        assertEquals(urlA, VideosView.curVUrl);

        // The position is a string in dp, so Y is 100 times density; at a density of 2 that is 200
        // px.
        page.setPos("0", "100");
        assertEquals(100 * activity.getResources().getDisplayMetrics().density, v0.getY(), 0.01);

        page.pauseAll();
        assertEquals(ShadowVideoView.PAUSE, video(v0).getCurrentVideoState());
        // pauseAll also clears curVUrl to null.
        assertNull(VideosView.curVUrl);

        // destoryVideo removes key "1" from videoDect, so the later play reaches no view and v1
        // stays stopped.
        page.destoryVideo("1");
        page.play("1");
        assertEquals(ShadowVideoView.STOP, video(v1).getCurrentVideoState());
        assertEquals(1, page.videoDect.size());

        // An empty URL stops the view instead of loading anything.
        page.setData("0", "");
        assertEquals(ShadowVideoView.STOP, video(v0).getCurrentVideoState());
        server.stop();
    }

    @Test
    public void fitsAPortraitVideoToTheWidthOfATallerArea() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.videoPageView.pauseAll();
        VideosView vv = activity.videoPageView.videoDect.get("0");
        int width = MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY);
        vv.measure(width, height);

        // a 4:5 video in a 9:16 area
        MediaPlayer mp = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 800;
            }

            @Override
            public int getVideoHeight() {
                return 1000;
            }
        };
        // Calling onPrepared with this player lets the view register its size-change listener on
        // it, which is then read by reflection.
        shadowOf(vv.videoView).getOnPreparedListener().onPrepared(mp);
        MediaPlayer.OnVideoSizeChangedListener sizeListener =
                ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(mp, 800, 1000);
        vv.videoView.measure(width, height);
        assertEquals(900, vv.videoView.getMeasuredWidth());
        // The video keeps its 4:5 ratio when it is fitted to the 900 px width: 900 × 1000 / 800 =
        // 1125, which fits inside 1600.
        assertEquals(1125, vv.videoView.getMeasuredHeight());
    }
}
