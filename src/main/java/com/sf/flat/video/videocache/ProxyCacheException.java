/*
 * Checked exception for the video cache proxy; every constructor appends the fixed version suffix
 * to its message, and the cause-only constructor supplies a generic message.
 */
package com.sf.flat.video.videocache;

public class ProxyCacheException extends Exception {

    private static final String LIBRARY_VERSION = ". Version: 1.1";

    public ProxyCacheException(String message, Throwable cause) {
        super(message + LIBRARY_VERSION, cause);
    }

    public ProxyCacheException(String message) {
        super(message + LIBRARY_VERSION);
    }

    public ProxyCacheException(Throwable cause) {
        super("No explanation error" + LIBRARY_VERSION, cause);
    }
}
