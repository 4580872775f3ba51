package com.sf.flat.da.callback;

/**
 * Implemented by the game side; the delegates report loads and plays through it.
 */
public interface IDaCallback {

    void onLoadSuccess();

    void onLoadFail(String msg);

    void onStartPlay();

    void onClose(int type, String msg);
}
