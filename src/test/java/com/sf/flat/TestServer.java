/*
 * Each instance starts its own HttpServer on a system-chosen port. Tests fill files by path before
 * requesting, url builds the full address, and stop shuts the server down.
 */
package com.sf.flat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP server on 127.0.0.1 for the tests: serves the given bytes by path, answers a
 * "Range: bytes=N-" request with 206 and the rest, and 404 for any other path.
 */
public class TestServer {

    /**
     * Read on the server's handler thread; tests add entries before starting the request that
     * needs them.
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /**
     * The Range header of the latest request, or null if it had none. It is volatile because the
     * handler thread writes it and the test thread reads it.
     */
    public volatile String lastRange;
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Recorded before the 404 check, so a request for a missing path still updates it.
            lastRange = exchange.getRequestHeaders().getFirst("Range");
            if (body == null) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                int code = 200;
                if (lastRange != null) {
                    // Strips every non-digit, so "bytes=2500-" gives 2500. Only the "N-" form
                    // parses as meant, since "bytes=0-99" would give 99.
                    int from = Integer.parseInt(lastRange.replaceAll("\\D", ""));
                    // From 2500 in a 6000-byte body this sends the last 3500 bytes. A start beyond
                    // the body's length throws.
                    body = Arrays.copyOfRange(body, from, body.length);
                    code = 206;
                }
                // A fixed length makes the server send Content-Length, so the client reads exactly
                // these bytes.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*31 + seed cut to 8 bits, so seed 1 gives 1, 32, 63 for i 0 to 2, and
            // different seeds give different contents.
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
