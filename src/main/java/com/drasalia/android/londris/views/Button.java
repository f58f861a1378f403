package com.drasalia.android.londris.views;

import android.content.Context;
import android.util.AttributeSet;

/** The app's button, as layouts name it. */
public class Button extends android.widget.Button {
    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
