/*
 * The app's single activity. On creation it stores itself in a static field for getMainActivity,
 * shows a VideoPageView as its whole content, and then has DAManager set up its delegates with
 * itself.
 */
package com.sf.flat;

import android.app.Activity;
import android.os.Bundle;

import com.sf.flat.da.DAManager;
import com.sf.flat.video.VideoPageView;

public class MainActivity extends Activity {

    private static MainActivity mainActivity;

    public VideoPageView videoPageView;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        videoPageView = new VideoPageView(this);
        setContentView(videoPageView);
        DAManager.getInstance().init(this);
    }
}
