/*
 * Extends the support FragmentTabHost with just the constructors for use from code and for
 * inflation from XML, and adds no behaviour.
 */
package com.tortador.esaversion2.widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The tab host of the main screen.
 */
public class MFragmentTabHost extends FragmentTabHost {

    public MFragmentTabHost(Context context) {
        super(context);
    }

    public MFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
