package com.ctrip.lock.widget;

/**
 * Single-method callback that receives an int index.
 */
public interface OnIndexChangeListener {
    void onIndexChanged(int index);
}
