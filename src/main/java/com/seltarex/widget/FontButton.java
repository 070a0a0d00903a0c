/*
 * A Button whose typeface comes from a font asset, named either in code or through the font
 * styleable attribute. Loading goes through TypefaceFactory. The layout editor preview shows a
 * fixed monospace bold italic face instead.
 */
package com.seltarex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.seltarex.R;
import com.seltarex.util.TypefaceFactory;

public class FontButton extends Button {

    /**
     * A null asset name skips init, so the default typeface stays.
     */
    public FontButton(Context context, String typefaceAssetName) {
        super(context);
        if (typefaceAssetName != null) {
            init(context, typefaceAssetName);
        }
    }

    public FontButton(Context context, AttributeSet attrs) {
        // The theme attribute fontButtonStyle serves as the default style when the XML sets no
        // style.
        this(context, attrs, R.attr.fontButtonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontButton, defStyle, 0);
        // getString yields null when neither the XML nor the applied style sets font.
        init(context, ta.getString(R.styleable.FontButton_font));
        ta.recycle();
    }

    private void init(Context context, String assetName) {
        setTypefaceFromAsset(assetName);
    }

    public void setTypefaceFromAsset(String typefaceAssetName) {
        // The layout editor preview uses monospace bold italic instead of loading the asset.
        if (!isInEditMode()) {
            setTypeface(TypefaceFactory.createFontFromAssets(getContext(), typefaceAssetName));
        } else
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
    }
}
