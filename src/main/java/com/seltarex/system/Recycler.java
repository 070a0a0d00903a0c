package com.seltarex.system;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class Recycler {

    /**
     * Removes the view's drawable and recycles its bitmap, if it has one.
     */
    public static void recycle(ImageView view) {
        Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            ((BitmapDrawable) drawable).getBitmap().recycle();
    }
}
