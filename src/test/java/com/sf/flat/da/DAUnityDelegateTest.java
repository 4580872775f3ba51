/*
 * Robolectric tests of the "unity" delegate, cast to DAUnityDelegate so the tests can call its SDK
 * listener methods directly. They check the load and play sequences recorded by RecordingCallback
 * for a supported and an unsupported gap type. They also cover a play that times out while another
 * placement loads, and the close codes after a skip or after an error before or after start.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sf.flat.MainActivity;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DAUnityDelegateTest {

    private DAUnityDelegate unity;

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The cast relies on DAManager.init storing a DAUnityDelegate under "unity", created anew
        // in each setUp.
        unity = (DAUnityDelegate) DAManager.getInstance().getDelegate("unity");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadsAndPlays() {
        RecordingCallback preload = new RecordingCallback();
        unity.preload(5, "video1", preload, "s");
        idle();
        assertEquals(Collections.singletonList("loadSuccess"), preload.events);

        RecordingCallback play = new RecordingCallback();
        unity.play(5, "video1", play, "s", 0);
        idle();
        // Type 5 plays after its preload with close code 2 and an empty message; type 3 below gets
        // "not support" for both calls at once.
        assertEquals(Arrays.asList("startPlay", "close 2 "), play.events);

        RecordingCallback other = new RecordingCallback();
        unity.preload(3, "video1", other, "s");
        unity.play(3, "video1", other, "s", 0);
        assertEquals(Arrays.asList("loadFail not support", "close 8 not support"), other.events);
    }

    @Test
    public void playTimesOutWhenTheAdNeverLoads() {
        RecordingCallback play = new RecordingCallback();
        // Playing a placement not yet loaded waits for it; with the SDK answer dropped, the
        // ten-second advance ends it with close code 5.
        unity.play(6, "slow", play, "s", 0);
        RecordingCallback.dropSdkAnswer();
        // another placement's preload, done meanwhile, leaves the timeout in force
        RecordingCallback other = new RecordingCallback();
        unity.preload(5, "quick", other, "s");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The other placement's success is recorded, yet the play still closes with 5, so one load
        // does not settle another's wait.
        assertEquals(Collections.singletonList("loadSuccess"), other.events);
        assertEquals(Collections.singletonList("close 5 "), play.events);

        // the timed-out play is dropped: its placement loads for the next preload, unshown
        RecordingCallback preload = new RecordingCallback();
        // "slow" now preloads with a fresh callback and succeeds on its own.
        unity.preload(6, "slow", preload, "s");
        idle();
        assertEquals(Collections.singletonList("loadSuccess"), preload.events);
    }

    @Test
    public void closeCodesFollowTheFinishState() {
        RecordingCallback skipped = new RecordingCallback();
        unity.play(8, "p3", skipped, "s", 0);
        // Start then SKIPPED maps to close code 3 with an empty message.
        unity.onUnityAdsStart("p3");
        unity.onUnityAdsFinish("p3", UnityAds.FinishState.SKIPPED);
        assertEquals(Arrays.asList("startPlay", "close 3 "), skipped.events);

        RecordingCallback failedBeforeStart = new RecordingCallback();
        unity.play(8, "p4", failedBeforeStart, "s", 0);
        // An error before start keeps its message: close code 4 with "no fill", and no startPlay.
        unity.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "no fill");
        unity.onUnityAdsFinish("p4", UnityAds.FinishState.ERROR);
        assertEquals(Collections.singletonList("close 4 no fill"), failedBeforeStart.events);

        RecordingCallback failedWhilePlaying = new RecordingCallback();
        unity.play(9, "p7", failedWhilePlaying, "s", 0);
        unity.onUnityAdsStart("p7");
        // An error after start gives close code 7 with the error text.
        unity.onUnityAdsError(UnityAds.UnityAdsError.INTERNAL_ERROR, "broken");
        unity.onUnityAdsFinish("p7", UnityAds.FinishState.ERROR);
        assertEquals(Arrays.asList("startPlay", "close 7 broken"), failedWhilePlaying.events);

        // the SDK's late answers to those loads reach no callback again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The counts stay at 2, 1 and 2 after ten seconds, so neither late loads nor guards add
        // events to finished plays.
        assertEquals(2, skipped.events.size());
        assertEquals(1, failedBeforeStart.events.size());
        assertEquals(2, failedWhilePlaying.events.size());
    }
}
