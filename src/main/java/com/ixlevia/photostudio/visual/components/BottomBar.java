/*
 * A LinearLayout filled at run time with text buttons, spacers and scroll bars that share its
 * width by weight: 1 for buttons and spacers, 3 for bars. Button clicks come to onClick here and
 * go on to menuListener, while each scroll bar gets the listener when it is built, so
 * setMenuListener must run before addScrollBar.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.editpic.shop.R;

/**
 * The bar under the editor. Its buttons and scroll bar hand their taps and drags to the menu
 * listener.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {
	private EditorMenuListener menuListener;

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Later calls redirect button clicks but not bars already added, which keep the listener they
	 * were given.
	 */
	public void setMenuListener(EditorMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void addCancelButton() {
		addButton(R.id.bottom_bar_cross_button, "Cancel");
	}

	public void addZeroAngleButton() {
		addButton(R.id.menu_zero_angle, "0\u00b0");
	}

	public void addStraightAngleButton() {
		addButton(R.id.menu_straight_angle, "90\u00b0");
	}

	public void addAlignVerticalButton() {
		addButton(R.id.menu_align_vertical, "Centre V");
	}

	public void addAlignHorizontalButton() {
		addButton(R.id.menu_align_horizontal, "Centre H");
	}

	public void addApplyButton() {
		addButton(R.id.bottom_bar_apply_button, "Apply");
	}

	public void addSpacer() {
		// Zero width plus a weight shares the bar's width: a spacer, a scroll bar and two buttons
		// on 600 pixels get 100, 300, 100 and 100.
		addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void addScrollBar(int max, int id, int progress) {
		CustomScrollBar scrollBar = new CustomScrollBar(getContext(), max, progress, menuListener);
		scrollBar.setId(id);
		addView(scrollBar, new LayoutParams(0, LayoutParams.MATCH_PARENT, 3));
	}

	private void addButton(int id, String word) {
		TextView button = new TextView(getContext());
		button.setId(id);
		button.setText(word);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(this);
		addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void onClick(View view) {
		menuListener.onClick(view);
	}
}
