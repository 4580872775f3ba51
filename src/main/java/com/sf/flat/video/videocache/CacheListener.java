/*
 * Callback for a url being cached. It receives the file written so far and a whole percent.
 */
package com.sf.flat.video.videocache;

import java.io.File;

public interface CacheListener {

    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
