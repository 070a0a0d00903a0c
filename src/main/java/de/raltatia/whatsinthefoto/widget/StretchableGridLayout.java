/*
 * Forces every child added to the grid into a square of sideLength pixels, with margins of about 3
 * dp on the left, top and right, and discards whatever layout parameters the caller passed. The
 * margin is computed once in the constructor, while sideLength is read each time a child is added.
 */
package de.raltatia.whatsinthefoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * A grid whose children are squares of sideLength, set by the subclass. Each row takes
 * sideLength + marginVertical.
 */
public class StretchableGridLayout extends GridLayout {

	protected int sideLength;
	protected int marginHorizontal;
	protected int marginVertical;

	public StretchableGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 3 dp to pixels and rounds, so a density of 1.5 gives 4.5, which rounds to 5
		// pixels.
		marginHorizontal = Math.round(3 * getResources().getDisplayMetrics().density);
		marginVertical = marginHorizontal;
	}

	public int getSideLength() {
		return sideLength;
	}

	public int getMarginVertical() {
		return marginVertical;
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Fresh parameters replace the given ones, so sizes from XML or from the caller never
		// apply; a child added while sideLength is still its default 0 gets a zero-sized cell.
		LayoutParams gridParams = new LayoutParams();
		gridParams.width = sideLength;
		gridParams.height = sideLength;
		// There is no bottom margin, so the gap between rows comes only from each child's top
		// margin, which is why a row spans sideLength + marginVertical.
		gridParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, 0);
		super.addView(child, index, gridParams);
	}
}
