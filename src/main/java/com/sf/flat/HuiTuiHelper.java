/*
 * Downloads an APK from a URL and hands it to the system installer once the transfer finishes. One
 * shared instance blocks overlapping downloads through isRunning: start records url and gid,
 * download builds a task whose callback reaches onSuccess or onError, and both clear the flag. The
 * file is saved as gid plus ".apk" under a download folder on external storage or, failing the
 * space check, in an app-private directory.
 */
package com.sf.flat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.sf.flat.http.DownloadService;
import com.sf.flat.http.DownloadTaskDefinition;
import com.sf.flat.http.DownloadTaskStatus;
import com.sf.flat.http.IDownloadTask;
import com.sf.flat.support.utils.IOUtils;
import com.sf.flat.support.utils.StringHelper;
import com.sf.flat.support.utils.UIKit;
import com.sf.flat.support.utils.XFramework;

import java.io.File;

public class HuiTuiHelper {

  private DownloadService downloadService = new DownloadService();
  private IDownloadTask downloadTask = null;
  /**
   * True only while a created task is pending, so a second start is ignored until success or error
   * clears it.
   */
  public boolean isRunning = false;
  public int type;
  public String url;
  public String gid;
  public static final String BASEDIR = "xgamecenter";

  private static HuiTuiHelper huituiHelper = new HuiTuiHelper();

  public static HuiTuiHelper get() {
    return huituiHelper;
  }

  /**
   * An empty url makes download return false, leaving the flag false so a later start can retry.
   */
  public void start(String url, String gid) {
    if (isRunning) {
      return;
    }
    this.url = url;
    this.gid = gid;
    isRunning = download(url);

  }

  private void onError() {
    isRunning = false;
  }


  private void onSuccess(File file) {
    UIKit.post(() -> {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      // From Android N on, plain file URIs can't be passed to another app, so a FileProvider
      // content URI with a read grant is used.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Uri contentUri = FileProvider.getUriForFile(MainActivity.getMainActivity(),
            "com.sf.ga.csct.fileProvider", file);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
      } else {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file),
            "application/vnd.android.package-archive");
      }
      MainActivity.getMainActivity().startActivity(intent);
    });
    // Cleared right after posting, before the installer actually opens.
    isRunning = false;
  }

  private String getAppDataPath() {
    String path;
    // When this check with 300 fails, the app-private directory from getDir is used instead.
    if (IOUtils.isAvailableSpaceSDCard(300)) {
      path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + BASEDIR
          + File.separator;
    } else {
      path = XFramework.getApplicationContext().getDir(BASEDIR, Context.MODE_PRIVATE)
          .getAbsolutePath() + File.separator;
    }
    File f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }
    return path;
  }

  private String getAppDownloadPath() {
    StringBuilder downloadSavePath = new StringBuilder();
    downloadSavePath.append(getAppDataPath()).append("download").append(File.separator);
    File file = new File(downloadSavePath.toString());
    if (!file.exists()) {
      file.mkdirs();
    }

    return downloadSavePath.toString();
  }

  /**
   * For example, gid "42" gives ".../xgamecenter/download/42.apk", so the same gid reuses one
   * path.
   */
  private String getAppPath() {
    return getAppDownloadPath() + gid + ".apk";
  }

  private boolean download(String url) {
    try {
      if (StringHelper.isEmptyContent(url)) {
        return false;
      }
      String out = getAppPath();
      File file = new File(out);
      DownloadTaskDefinition dtd = new DownloadTaskDefinition(url, file,
          (task, state, args) -> {
            if (state == DownloadTaskStatus.Started) {
            } else if (state == DownloadTaskStatus.Finished) {

              onSuccess(file);
            } else if (task.getStatus() == DownloadTaskStatus.Error || task.getStatus() == DownloadTaskStatus.Canceled) {
              onError();
            }
          }, XFramework.getMainHandler());
      dtd.setParameter("@RESUME", true);
      downloadTask = downloadService.createTask(dtd, true);
      // A null task will never report back, so the flag is cleared here.
      if (downloadTask == null) {
        onError();
        return false;
      }
      return true;
    } catch (Throwable e) {
      onError();
      return false;
    }
  }

}
