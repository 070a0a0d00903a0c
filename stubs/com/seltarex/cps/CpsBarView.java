// Stand-in for the cross-promotion library's bar of promoted apps: an empty view.
package com.seltarex.cps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CpsBarView extends View {
	public CpsBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No promoted apps: the bar takes no height.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	public void load() {
	}
}
