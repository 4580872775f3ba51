/*
 * Robolectric test of the app's caching HTTP proxy against a local TestServer. A first read
 * through the proxy URL must return the origin's bytes unchanged. Caching then finishes in the
 * background, and percentages reach a cache listener through the main looper. After that, the
 * proxy URL turns into a file URL, and an origin path that does not exist fails without being
 * cached.
 */
package com.sf.flat.video.videocache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sf.flat.MainActivity;
import com.sf.flat.TestServer;
import com.sf.flat.XApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpProxyCacheServerTest {

    /**
     * Reads the whole response body and closes the stream even when the read fails.
     */
    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void streamsOriginAndCachesIt() throws Exception {
        TestServer server = new TestServer();
        byte[] video = TestServer.bytes(300000, 3);
        server.files.put("/a.mp4", video);
        String url = server.url("/a.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HttpProxyCacheServer proxy = XApp.getProxy(activity);
        List<Integer> percents = new ArrayList<>();
        // Records every percentage reported for this URL.
        proxy.registerCacheListener((file, u, p) -> percents.add(p), url);

        assertArrayEquals(video, read(proxy.getProxyUrl(url)));
        // Progress is posted to the main looper, so the loop idles it every 10 ms, at most 200
        // times, until 100 has arrived.
        for (int i = 0; i < 200 && !percents.contains(100); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(proxy.isCached(url));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        // More than one report shows that progress came in steps, not only as a final 100.
        assertTrue(percents.size() > 1);
        String cached = proxy.getProxyUrl(url);
        assertTrue(cached.startsWith("file:"));
        // substring(5) strips the "file:" prefix to get the cache file's path.
        assertArrayEquals(video, Files.readAllBytes(new File(cached.substring(5)).toPath()));

        String missing = server.url("/missing.mp4");
        // A 404 from the origin surfaces as an IOException to the client, and no cache entry is
        // kept.
        assertThrows(IOException.class, () -> read(proxy.getProxyUrl(missing)));
        assertFalse(proxy.isCached(missing));
        server.stop();
    }
}
