/*
 * Click listener that calls onSingleClick on every click, and also calls onDoubleClick when the
 * click comes within 200 ms of the previous one.
 */
package com.callavia.android.eedition.customview;

import android.os.SystemClock;
import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DEFAULT_QUALIFICATION_SPAN = 200L;
    private long doubleClickQualificationSpanInMillis;
    private long timestampLastClick;

    public DoubleClickListener() {
        this.doubleClickQualificationSpanInMillis = DEFAULT_QUALIFICATION_SPAN;
        timestampLastClick = 0L;
    }

    @Override
    public void onClick(View v) {
        onSingleClick();

        // The timestamp is updated after every click, so three quick clicks report two double
        // clicks, and each click still reports a single click first.
        if ((SystemClock.elapsedRealtime() - timestampLastClick) < doubleClickQualificationSpanInMillis) {
            onDoubleClick();
        }
        timestampLastClick = SystemClock.elapsedRealtime();
    }

    public abstract void onSingleClick();

    public abstract void onDoubleClick();
}
