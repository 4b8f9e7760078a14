/*
 * Lets code observe the raw events a MultiTouchListener receives; it returns nothing, so it cannot
 * stop the listener from acting.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told of every touch event that reaches a MultiTouchListener, before the listener acts on it.
 */
public interface TouchCallback {
    void onTouchEvent(View view, MotionEvent event);
}
