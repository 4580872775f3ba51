package com.sf.flat.da;

import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.sf.flat.da.callback.IDaCallback;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The game side's callback, recording each call as text.
 */
class RecordingCallback implements IDaCallback {

    final List<String> events = new ArrayList<>();

    @Override
    public void onLoadSuccess() {
        events.add("loadSuccess");
    }

    @Override
    public void onLoadFail(String msg) {
        events.add("loadFail " + msg);
    }

    @Override
    public void onStartPlay() {
        events.add("startPlay");
    }

    @Override
    public void onClose(int type, String msg) {
        events.add("close " + type + " " + msg);
    }

    /**
     * Drops the main thread's next message: the ad SDK's answer to a load never comes.
     */
    static void dropSdkAnswer() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        Message head = ReflectionHelpers.getField(queue, "mMessages");
        ReflectionHelpers.setField(queue, "mMessages", ReflectionHelpers.getField(head, "next"));
    }
}
