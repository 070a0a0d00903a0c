/*
 * Applies a font asset as the TextView's typeface. The asset is named in code or through the font
 * styleable attribute, or a ready Typeface is given directly. Every asset name goes through
 * TypefaceFactory, except in the layout editor preview.
 */
package com.seltarex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.seltarex.R;
import com.seltarex.util.TypefaceFactory;

/**
 * FontTextView loads a font from the assets and applies it to itself
 */
public class FontTextView extends TextView {

    public FontTextView(Context context, String typefaceAssetName) {
        super(context);
        init(context, typefaceAssetName);
    }

    /**
     * Uses the given Typeface as is, with no asset lookup.
     */
    public FontTextView(Context context, Typeface typeface) {
        super(context);
        setTypeface(typeface);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // The theme attribute fontTextViewStyle supplies the default style.
        this(context, attrs,
                R.attr.fontTextViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // With defStyle passed, a font set in the theme's style counts when the XML omits it. The
        // 0 means no fallback style resource.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FontTextView, defStyle, 0);
        init(context, ta.getString(R.styleable.FontTextView_font));
        ta.recycle();
    }

    private void init(Context context, String assetName) {
        // A null name, from an unset attribute or the String constructor, keeps the default
        // typeface.
        if (assetName != null) {
            setTypefaceFromAsset(assetName);
        }
    }

    public void setTypefaceFromAsset(String typefaceAssetName) {
        // In the layout editor preview, monospace bold italic replaces the asset font.
        if (!isInEditMode()) {
            setTypeface(TypefaceFactory.createFontFromAssets(getContext(), typefaceAssetName));
        } else
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
    }

}
