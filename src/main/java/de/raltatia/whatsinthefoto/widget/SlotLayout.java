package de.raltatia.whatsinthefoto.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One square slot per solution letter. Letters fill the next empty slot; tapping a filled unlocked
 * slot clears it. Locked slots hold a letter revealed by a joker.
 */
public class SlotLayout extends LinearLayout implements View.OnClickListener {

	public interface SlotListener {
		void onSlotCleared(String key, int index);

		void onSlotFilledCorrect();

		void onSlotFilledIncorrect();
	}

	private static final int COLOR_LETTER = 0xFF000000;
	private static final int COLOR_LOCKED = 0xFF367613;
	private static final int COLOR_WRONG = 0xFFCC0000;

	private final int sideLength;
	private final int margin;
	private SlotListener slotListener;
	private String solution = "";
	private boolean[] locked = new boolean[0];

	public SlotLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int min = Math.min(dm.widthPixels, dm.heightPixels);
		margin = Math.round(dm.density);
		// Room for twelve slots across the short screen side.
		sideLength = Math.round(min / 13f) - margin * 2;
	}

	public void setSlotListener(SlotListener slotListener) {
		this.slotListener = slotListener;
	}

	public int getSideLengthSlot() {
		return sideLength;
	}

	public void setSolution(String solution) {
		this.solution = solution;
		locked = new boolean[solution.length()];
		removeAllViews();
		for (int i = 0; i < solution.length(); i++) {
			TextView tv = new TextView(getContext());
			LayoutParams params = new LayoutParams(sideLength, sideLength);
			params.setMargins(margin, 0, margin, 0);
			tv.setLayoutParams(params);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(0xFFFFFFFF);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(sideLength * .65));
			tv.setTextColor(COLOR_LETTER);
			tv.setTag(i);
			tv.setOnClickListener(this);
			addView(tv);
		}
	}

	private TextView getSlot(int index) {
		return (TextView) getChildAt(index);
	}

	private String getLetter(int index) {
		return getSlot(index).getText().toString();
	}

	public void fillNextSlot(String key) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getLetter(i).length() == 0) {
				getSlot(i).setText(key);
				checkComplete();
				return;
			}
		}
	}

	/**
	 * An unlocked letter in that slot goes back through onSlotCleared first.
	 */
	public void lockSlot(int index, String key) {
		if (!locked[index] && getLetter(index).length() > 0) {
			clearSlot(index);
		}
		locked[index] = true;
		getSlot(index).setText(key);
		getSlot(index).setTextColor(COLOR_LOCKED);
		checkComplete();
	}

	/**
	 * Clears the first unlocked slot holding key; false when there is none.
	 */
	public boolean clearUnlockedSlot(String key) {
		for (int i = 0; i < getChildCount(); i++) {
			if (!locked[i] && getLetter(i).equals(key)) {
				clearSlot(i);
				return true;
			}
		}
		return false;
	}

	private void clearSlot(int index) {
		String key = getLetter(index);
		getSlot(index).setText("");
		for (int i = 0; i < getChildCount(); i++) {
			if (!locked[i]) {
				getSlot(i).setTextColor(COLOR_LETTER);
			}
		}
		if (slotListener != null) {
			slotListener.onSlotCleared(key, index);
		}
	}

	private void checkComplete() {
		String letters = getFilledLetters();
		if (letters.length() < solution.length() || slotListener == null) {
			return;
		}
		if (letters.equals(solution)) {
			slotListener.onSlotFilledCorrect();
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				if (!locked[i]) {
					getSlot(i).setTextColor(COLOR_WRONG);
				}
			}
			slotListener.onSlotFilledIncorrect();
		}
	}

	public ArrayList<Integer> getUnlockedSlotIndices() {
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < locked.length; i++) {
			if (!locked[i]) {
				indices.add(i);
			}
		}
		return indices;
	}

	/**
	 * The letters of all filled slots, locked ones included, in slot order.
	 */
	public String getFilledLetters() {
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < getChildCount(); i++) {
			letters.append(getLetter(i));
		}
		return letters.toString();
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (!locked[index] && getLetter(index).length() > 0) {
			clearSlot(index);
		}
	}
}
