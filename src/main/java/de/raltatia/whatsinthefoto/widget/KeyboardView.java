/*
 * Letter keyboard laid out as a 2×6 grid of TextView keys that are created on first use, reused by
 * later setKeys calls and tagged with their position. A tap hides the key and reports its letter
 * and position to the listener; other code hides and restores keys by letter or index to track
 * which letters are in use. Hidden keys are INVISIBLE rather than GONE, so positions in the grid
 * never shift.
 */
package de.raltatia.whatsinthefoto.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;

import java.util.ArrayList;

public class KeyboardView extends StretchableGridLayout implements View.OnClickListener {

    protected final String tag = getClass().getSimpleName();

    public interface OnKeyClickListener {
        void onKeyClick(String key, int index);
    }

    private OnKeyClickListener keyListener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setRowCount(2);
        setColumnCount(6);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Side length comes from the shorter screen side split over columns plus one, minus both
        // margins: a 1080 px short side with a margin of 4 gives 1080/7 − 8 ≈ 146.3, rounded to
        // 146.
        int min = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        sideLength = Math.round(min / (getColumnCount() + 1f) - marginHorizontal * 2);

        if (isInEditMode()) {
            setKeys("MAUSEJKALDHF");
        }
    }

    /**
     * Existing keys are reused and only missing ones inflated; keys past keys.length() keep their
     * old letter and are made visible again by showAllKeys.
     */
    public void setKeys(String keys) {
        LayoutInflater li = LayoutInflater.from(getContext());
        GameStateAdapter gameStateAdapter = GameStateAdapter.getInstance(getContext());
        int solutionLength = 0;
        // Without a photo the length stays 0, so no key is highlighted.
        if (gameStateAdapter.getPhoto() != null) {
            solutionLength = gameStateAdapter.getPhoto().getSolution().length();
        }
        for (int i = 0; i < keys.length(); i++) {
            TextView tv = (TextView) getChildAt(i);
            if (tv == null) {
                tv = (TextView) li.inflate(R.layout.view_key, null);

                if (isInEditMode()) {
                    tv.setWidth(sideLength);
                    tv.setHeight(sideLength);
                }
                tv.setOnClickListener(this);
                tv.setTag(i);

                tv.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        Math.round(sideLength * .65)
                );

                addView(tv);
            }

            // on the first level the keys of the solution are highlighted
            if (gameStateAdapter.getLevel() == 1 && i < solutionLength) {
                // Highlights the first solutionLength positions, which only marks the solution
                // letters if they lead the key string.
                tv.setTextColor(0xFF367613);
            } else {
                tv.setTextColor(Color.BLACK);
            }
            tv.setText(String.valueOf(keys.charAt(i)));
        }
        showAllKeys();
    }

    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            keys.add(tv.getText().toString());
        }
        return keys;
    }

    /**
     * Joins the letters of visible keys in grid order.
     */
    public String getVisibleKeys() {
        String visibleKeys = "";
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            if (tv.getVisibility() == VISIBLE) {
                visibleKeys += tv.getText();
            }
        }
        return visibleKeys;
    }

    public void hideKey(int index) {
        View child = getChildAt(index);
        if (child != null) {
            // INVISIBLE keeps the key's slot so the others do not move.
            child.setVisibility(View.INVISIBLE);
        }
    }

    public int getVisibleKeyIndex(String key) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            if (tv.getVisibility() == VISIBLE && tv.getText().toString().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public int getKeyIndex(String key) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            if (tv.getText().toString().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public void showKey(String key) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tv = (TextView) getChildAt(i);
            // Restores only the first hidden key with that letter; duplicates need one call each.
            if (tv.getVisibility() == INVISIBLE && tv.getText().toString().equals(key)) {
                tv.setVisibility(VISIBLE);
                break;
            }
        }
    }

    public void showAllKeys() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The sound plays even while disabled or with no listener set.
        SoundAdapter.getInstance(getContext()).chooseKey();
        String key = ((TextView) v).getText().toString();
        // The position stored as the tag in setKeys.
        Integer index = (Integer) v.getTag();
        if (isEnabled()) {
            if (keyListener != null) {
                keyListener.onKeyClick(key, index);
                // With no listener set, the tapped key stays visible.
                getChildAt(index).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setOnKeyClickListener(OnKeyClickListener l) {
        keyListener = l;
    }

    /**
     * Targets the first visible key with that letter.
     */
    public void hideKey(String key) {
        int index = getVisibleKeyIndex(key);
        // No visible key with that letter gives -1 and nothing is hidden.
        if (index>=0) {
            hideKey(index);
        }

    }
}
