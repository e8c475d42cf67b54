/*
 * Radio button whose every constructor applies the cached Futura_Bold.ttf typeface. Instances
 * created in code or inflated from layout XML end up with the same font.
 */
package com.lti.trucam2printrelay.CustomUI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class FuturaBoldRadioButton extends AppCompatRadioButton {
    public FuturaBoldRadioButton(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public FuturaBoldRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public FuturaBoldRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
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
