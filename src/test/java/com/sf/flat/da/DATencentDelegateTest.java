/*
 * Robolectric tests of the "tencent" delegate through IDADelegate, fetched from DAManager after a
 * MainActivity launch. A RecordingCallback records each callback as a string. The tests check the
 * sequence produced for a supported gap type, an unsupported one, a preload left 31 minutes, loads
 * whose SDK answer is dropped, a close without reward, and an empty code id. Main-looper time
 * moves only when the test idles, so delayed guards fire only through idleFor.
 */
package com.sf.flat.da;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.sf.flat.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DATencentDelegateTest {

    private IDADelegate tencent;

    @Before
    public void setUp() {
        // The launch runs DAManager.init, which creates new delegates, so each test gets a fresh
        // "tencent" instance.
        Robolectric.buildActivity(MainActivity.class).setup();
        tencent = DAManager.getInstance().getDelegate("tencent");
    }

    private static void idle() {
        // Runs everything already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadsAndPlays() {
        RecordingCallback preload = new RecordingCallback();
        // Gap type 5 with code "video1" loads, and the result arrives only after idle.
        tencent.preload(5, "video1", preload, "s");
        idle();
        assertEquals(Collections.singletonList("loadSuccess"), preload.events);

        RecordingCallback play = new RecordingCallback();
        // Type 8 plays the ad loaded under "video1", giving start and then close code 2 with an
        // empty message.
        tencent.play(8, "video1", play, "s", 0);
        idle();
        assertEquals(Arrays.asList("startPlay", "close 2 "), play.events);

        RecordingCallback other = new RecordingCallback();
        // Type 6 is answered with "not support" for both calls right away, without any idle.
        tencent.preload(6, "video1", other, "s");
        tencent.play(6, "video1", other, "s", 0);
        assertEquals(Arrays.asList("loadFail not support", "close 8 not support"), other.events);
    }

    @Test
    public void expiredAdIsLoadedAgainAndPlayed() {
        tencent.preload(5, "old", new RecordingCallback(), "s");
        idle();
        // After 31 minutes the play below still ends in start then close 2, so the older preload
        // does not block it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));

        RecordingCallback play = new RecordingCallback();
        tencent.play(5, "old", play, "s", 0);
        idle();
        assertEquals(Arrays.asList("startPlay", "close 2 "), play.events);
    }

    @Test
    public void loadGuardTimesOut() {
        RecordingCallback preload = new RecordingCallback();
        tencent.preload(5, "slow", preload, "s");
        // With the SDK answers dropped, ten seconds of looper time end both calls: "loadFail
        // timeout" for the preload and close code 5 for the play.
        RecordingCallback.dropSdkAnswer();
        RecordingCallback play = new RecordingCallback();
        tencent.play(5, "slow2", play, "s", 0);
        RecordingCallback.dropSdkAnswer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Collections.singletonList("loadFail timeout"), preload.events);
        assertEquals(Collections.singletonList("close 5 "), play.events);

        // a load that answers in time is not failed by its guard
        RecordingCallback quick = new RecordingCallback();
        tencent.preload(5, "quick", quick, "s");
        // The answer comes before the guard fires, so only "loadSuccess" is recorded and the later
        // guard adds nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Collections.singletonList("loadSuccess"), quick.events);
    }

    @Test
    public void closeWithoutRewardAndErrors() {
        tencent.preload(5, "skip", new RecordingCallback(), "s");
        idle();
        // Reads the delegate's private map of loaded ads and the SDK listener inside the "skip"
        // entry, so the test can fire SDK events by hand.
        Map<?, ?> ads = ReflectionHelpers.getField(tencent, "mMapLoadedReward");
        RewardVideoADListener sdk = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ads.get("skip"), "rewardVideoAD"), "listener");
        RecordingCallback skipped = new RecordingCallback();
        tencent.play(5, "skip", skipped, "s", 0);
        RecordingCallback.dropSdkAnswer();
        // Show then close with no reward event gives start and then close code 8 "unknown".
        sdk.onADShow();
        sdk.onADClose();
        assertEquals(Arrays.asList("startPlay", "close 8 unknown"), skipped.events);

        RecordingCallback preload = new RecordingCallback();
        // An empty code id fails both calls with "empty posId": loadFail for the preload and close
        // code 7 for the play.
        tencent.preload(5, "", preload, "s");
        idle();
        RecordingCallback play = new RecordingCallback();
        tencent.play(8, "", play, "s", 0);
        idle();
        assertEquals(Collections.singletonList("loadFail empty posId"), preload.events);
        assertEquals(Collections.singletonList("close 7 empty posId"), play.events);
    }
}
