/*
 * Button whose every constructor applies the cached Futura_Bold.ttf typeface and white text.
 * Buttons built in code and buttons inflated from layout XML therefore look the same.
 */
package com.lti.trucam2printrelay.CustomUI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FuturaBoldButton extends AppCompatButton {
    public FuturaBoldButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public FuturaBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public FuturaBoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    /**
     * If the font cannot be loaded, FontCache returns null and setTypeface receives null.
     */
    private void applyCustomFont(Context context) {
        setTypeface(FontCache.getTypeface("Futura_Bold.ttf",context));
        // This runs after the superclass constructor, so the white color replaces any textColor
        // set through XML attributes or a style.
        this.setTextColor(Color.WHITE);
    }
}
