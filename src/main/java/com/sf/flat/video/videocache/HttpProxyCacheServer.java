/*
 * getProxyUrl gives the player either a file uri for a complete cache file or a loopback url that
 * carries the origin url encoded in its path. A daemon thread accepts connections and gives each
 * one its own thread, which parses the request line and calls serve. serve copies the origin body
 * to the socket and to a temp file, then renames that file to the md5-named cache file. Progress
 * is posted on the main thread to listeners registered for that url. The listener map is the state
 * shared across threads and is guarded by its own lock.
 */
package com.sf.flat.video.videocache;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sf.flat.support.utils.LogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A local HTTP server on 127.0.0.1 that streams each origin url to the player while writing it to
 * the cache folder. A url whose whole file is cached is played from that file.
 */
public class HttpProxyCacheServer {

    private static final String PROXY_HOST = "127.0.0.1";

    private final File cacheRoot;
    private final ServerSocket serverSocket;
    private final int port;
    /**
     * Listeners per origin url. Every access locks the map itself.
     */
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpProxyCacheServer(Context context) {
        cacheRoot = new File(context.getCacheDir(), "video-cache");
        cacheRoot.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        port = serverSocket.getLocalPort();
        // Marked daemon so the blocking accept loop never holds up exit of the runtime.
        Thread thread = new Thread(this::waitForRequests, "proxy");
        thread.setDaemon(true);
        thread.start();
    }

    public String getProxyUrl(String url) {
        File file = getCacheFile(url);
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        try {
            return "http://" + PROXY_HOST + ":" + port + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            // Only reachable if UTF-8 were unsupported, which the platform does not allow.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the final renamed file counts; a temp file from a transfer in progress does not make a
     * url cached.
     */
    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        synchronized (listeners) {
            List<CacheListener> list = listeners.get(url);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(url, list);
            }
            list.add(listener);
        }
    }

    /**
     * list.remove drops only the first match, so a listener registered twice for one url stays
     * registered once.
     */
    public void unregisterCacheListener(CacheListener listener) {
        synchronized (listeners) {
            for (List<CacheListener> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    /**
     * The name is the md5 of the url's UTF-8 bytes as lowercase hex. %032x pads with zeros, so a
     * digest with leading zero bytes still gives 32 characters.
     */
    private File getCacheFile(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(cacheRoot, String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The loop ends only when accept throws an IOException. Each client gets its own thread, so a
     * long transfer does not block new connections.
     */
    private void waitForRequests() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> processSocket(socket), "proxy-client").start();
            } catch (IOException e) {
                LogHelper.log("proxy stopped: " + e);
                return;
            }
        }
    }

    private void processSocket(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // GET /<encoded url> HTTP/1.1, then headers up to a blank line
            String request = reader.readLine();
            // Header lines, Range included, are read and dropped, so every request gets the full
            // body from byte 0. readLine returns null at end of stream, which TextUtils.isEmpty
            // also treats as empty, so a closed connection ends the loop too.
            String line;
            do {
                line = reader.readLine();
            } while (!TextUtils.isEmpty(line));
            String url = URLDecoder.decode(request.split(" ")[1].substring(1), "UTF-8");
            serve(url, socket.getOutputStream());
        } catch (IOException | ProxyCacheException e) {
            LogHelper.log("proxy error: " + e.getMessage());
        } finally {
            try {
                // Closing the socket ends the response, which matches the Connection: close
                // header.
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(String url, OutputStream out) throws ProxyCacheException {
        File cacheFile = getCacheFile(url);
        File temp = null;
        HttpURLConnection conn = null;
        try {
            // A file cached after getProxyUrl ran is served from disk without contacting the
            // origin.
            if (cacheFile.exists()) {
                try (InputStream in = new FileInputStream(cacheFile)) {
                    // No content type is stored with cached bytes, so none is sent.
                    writeHeaders(out, cacheFile.length(), null);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                return;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            // Only 200 is accepted. Any other status, 206 included, fails before any header
            // reaches the player.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ProxyCacheException("Error fetching " + url + ": HTTP " + code);
            }
            // This is -1 when the origin sends no length. writeHeaders then omits Content-Length,
            // and progress stays at 0 until the final 100.
            long length = conn.getContentLengthLong();
            // The temp file has a unique name in the cache folder, prefixed with the cache name.
            // Concurrent requests for one url each get their own file, and the rename stays within
            // one folder.
            temp = File.createTempFile(cacheFile.getName(), ".download", cacheRoot);
            try (InputStream in = conn.getInputStream();
                 OutputStream file = new FileOutputStream(temp)) {
                // Headers go out only after the temp file has opened, so a disk failure becomes an
                // error before anything reaches the player.
                writeHeaders(out, length, conn.getContentType());
                byte[] buffer = new byte[8192];
                long done = 0;
                int percents = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Each chunk goes to the player first, then to disk. A failed socket write
                    // aborts the whole transfer, so a player that stops reading leaves nothing
                    // cached.
                    out.write(buffer, 0, n);
                    file.write(buffer, 0, n);
                    done += n;
                    // each new whole percent below 100; 100 once the file is in place
                    int now = length > 0 ? (int) (done * 100 / length) : 0;
                    if (now > percents && now < 100) {
                        percents = now;
                        // Progress reports point at the temp file. That path no longer exists once
                        // the transfer ends, whether it was renamed or deleted.
                        notifyListeners(temp, url, percents);
                    }
                }
            }
            if (!temp.renameTo(cacheFile)) {
                throw new ProxyCacheException("Error renaming " + temp + " to " + cacheFile);
            }
            // 100 is sent only here, with the final file, after a successful rename.
            notifyListeners(cacheFile, url, 100);
        } catch (IOException e) {
            throw new ProxyCacheException("Error fetching " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (temp != null) {
                // After a successful rename the temp path no longer exists and this delete does
                // nothing. On any failure it removes the partial file.
                temp.delete();
            }
        }
    }

    /**
     * Always answers 200 with Connection: close, so closing the socket marks the end of the body
     * when no length is known.
     */
    private void writeHeaders(OutputStream out, long length, String contentType) throws IOException {
        StringBuilder headers = new StringBuilder("HTTP/1.1 200 OK\r\n");
        // An unknown size of -1 skips the header, but a length of 0 is still sent.
        if (length >= 0) {
            headers.append("Content-Length: ").append(length).append("\r\n");
        }
        if (contentType != null) {
            headers.append("Content-Type: ").append(contentType).append("\r\n");
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs on the main thread. The listener list is copied under the lock, so a callback can
     * unregister itself without changing the list being iterated.
     */
    private void notifyListeners(File cacheFile, String url, int percents) {
        mainHandler.post(() -> {
            List<CacheListener> list = new ArrayList<>();
            synchronized (listeners) {
                if (listeners.containsKey(url)) {
                    list.addAll(listeners.get(url));
                }
            }
            for (CacheListener listener : list) {
                listener.onCacheAvailable(cacheFile, url, percents);
            }
        });
    }
}
