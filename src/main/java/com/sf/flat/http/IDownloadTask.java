/*
 * Handle to a download whose only query is its latest reported status.
 */
package com.sf.flat.http;

public interface IDownloadTask {

    DownloadTaskStatus getStatus();
}
