/*
 * Puts a gray multiply filter on a view's background on finger down and clears it on up or cancel;
 * other events leave the filter as it is.
 */
package com.seltarex.graphic.diming;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the touched view's background while it is pressed; the touch is not consumed.
 */
public class BackgroundDimingTouchAdapter implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable background = v.getBackground();
        if (background != null) {
            // With the masked action, a second finger's down or up arrives as a pointer action and
            // does not toggle the filter.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
                background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                background.clearColorFilter();
        }
        // Returning false lets the view handle the touch itself, so its clicks still fire.
        return false;
    }
}
