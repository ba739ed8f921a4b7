/*
 * A ViewPager subclass that adds nothing beyond the two constructors, so it behaves as ViewPager;
 * the second constructor lets layouts inflate it.
 */
package com.callavia.android.eedition.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the edition's pages.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
