/*
 * Extends ViewPager and adds the TransitionEffect enum. Both constructors only delegate to
 * ViewPager, so it is built like any ViewPager, both in code and from XML.
 */
package com.cyvonia.blld.android.company.module.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager of the chat panels; TransitionEffect names its page-change effects.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
        RotateUp, RotateDown, Accordion
    }

    public JazzyViewPager(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor, so a view declared in XML keeps its attributes.
     */
    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
