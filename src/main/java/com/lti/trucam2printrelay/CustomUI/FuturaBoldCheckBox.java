/*
 * Check box whose every constructor applies the cached Futura_Bold.ttf typeface, so instances
 * built in code and instances inflated from layout XML share the same font.
 */
package com.lti.trucam2printrelay.CustomUI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class FuturaBoldCheckBox extends AppCompatCheckBox {
    public FuturaBoldCheckBox(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public FuturaBoldCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public FuturaBoldCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    /**
     * When the asset fails to load, FontCache returns null and that null is passed to setTypeface.
     */
    private void applyCustomFont(Context context) {
        setTypeface(FontCache.getTypeface("Futura_Bold.ttf",context));
    }
}
