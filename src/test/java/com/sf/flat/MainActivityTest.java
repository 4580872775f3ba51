/*
 * Checks that starting MainActivity registers it as the static instance and puts its VideoPageView
 * first in the content frame. It also checks that the page's videoDect map holds exactly keys "0"
 * and "1", and that both delegates report they are inited.
 */
package com.sf.flat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.sf.flat.da.DAManager;
import com.sf.flat.video.VideoPageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsVideoPageAndInitsAds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, MainActivity.getMainActivity());
        VideoPageView page = activity.videoPageView;
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView makes the view the first child of android.R.id.content.
        assertSame(page, content.getChildAt(0));
        assertEquals(2, page.videoDect.size());
        assertTrue(page.videoDect.containsKey("0") && page.videoDect.containsKey("1"));
        assertTrue(DAManager.getInstance().getDelegate("unity").hasInited());
        assertTrue(DAManager.getInstance().getDelegate("tencent").hasInited());
    }
}
