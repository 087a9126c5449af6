package fr.welmevio.solemwf.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Sélecteur de valeur des écrans de programmation (un NumberPicker sans saisie au clavier).
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }
}
