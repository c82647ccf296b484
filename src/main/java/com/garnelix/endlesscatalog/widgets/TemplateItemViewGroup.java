/*
 * A FrameLayout subtype with the three standard view constructors and no behaviour of its own.
 */
package com.garnelix.endlesscatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TemplateItemViewGroup extends FrameLayout {

    public TemplateItemViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TemplateItemViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateItemViewGroup(Context context) {
        super(context);
    }
}
