package com.sf.flat.http;

public interface IDownloadTaskListener {

    /**
     * Called on the definition's Handler; an Error carries its exception in args.
     */
    void onStateChanged(IDownloadTask task, DownloadTaskStatus state, Object... args);
}
