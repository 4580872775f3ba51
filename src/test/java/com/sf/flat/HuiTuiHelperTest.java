/*
 * Robolectric tests of HuiTuiHelper against a local TestServer. They cover a fresh apk download
 * that ends by launching the package installer through a content uri, a resume of a partial file
 * with a Range request, and a missing file that launches nothing. The tests poll the helper's
 * isRunning flag while idling the main looper, so callbacks posted from other threads get
 * delivered.
 */
package com.sf.flat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HuiTuiHelperTest {

    private TestServer server;
    private MainActivity activity;
    private final HuiTuiHelper helper = HuiTuiHelper.get();

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // FileProvider keeps its roots in a static cache; each test here has a new data folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(
                Class.forName("android.support.v4.content.FileProvider"), "sCache")).clear();
        // setup runs onCreate, which registers this activity as MainActivity.getMainActivity() and
        // inits the delegates.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitUntilDone() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, stopping early once isRunning clears.
        // Idling the main looper each round delivers callbacks posted from the download thread.
        for (int i = 0; i < 500 && helper.isRunning; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle runs anything posted after the flag was last checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File downloadFile(String gid) {
        // The path the test expects the helper to use: download/<gid>.apk inside the app-private
        // folder named BASEDIR.
        return new File(activity.getDir(HuiTuiHelper.BASEDIR, Context.MODE_PRIVATE), "download/" + gid + ".apk");
    }

    @Test
    public void downloadsApkAndOpensInstaller() throws Exception {
        // 5000 bytes with seed 1 give a known pattern to compare byte for byte.
        byte[] apk = TestServer.bytes(5000, 1);
        server.files.put("/g1.apk", apk);

        helper.start(server.url("/g1.apk"), "g1");
        assertTrue(helper.isRunning);
        // A second start while one is running is ignored, so gid stays "g1".
        helper.start(server.url("/g1.apk"), "other");
        assertEquals("g1", helper.gid);
        waitUntilDone();

        assertFalse(helper.isRunning);
        // getNextStartedActivity removes the intent it returns, so later checks see only newer
        // intents.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        // The apk must come back as a content uri under this authority and read back with the same
        // bytes.
        assertEquals("com.sf.ga.csct.fileProvider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // An empty url does not start a download.
        helper.start("", "g3");
        assertFalse(helper.isRunning);
    }

    @Test
    public void resumesPartialFileAndFailsOnBadUrl() throws Exception {
        byte[] apk = TestServer.bytes(6000, 2);
        server.files.put("/g2.apk", apk);
        File file = downloadFile("g2");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2500 bytes already on disk make the helper resume, and the server then sends the
            // remaining 3500 with 206.
            out.write(Arrays.copyOf(apk, 2500));
        }

        helper.start(server.url("/g2.apk"), "g2");
        waitUntilDone();
        // The Range header shows only the missing bytes were asked for, and the appended file
        // equals the whole apk.
        assertEquals("bytes=2500-", server.lastRange);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Removes the installer intent from this download, so the null check below sees only the
        // failed one.
        shadowOf(activity).getNextStartedActivity();

        // TestServer answers 404 for this path, so the download fails and no installer opens.
        helper.start(server.url("/missing.apk"), "g4");
        waitUntilDone();
        assertFalse(helper.isRunning);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
