/*
 * Empty RelativeLayout subclass that only passes its constructor arguments to the layout.
 */
package com.calrodor.android.apps.edog1;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class EDogView1 extends RelativeLayout {
    public EDogView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
