/*
 * Wraps a ColorPickerLayout in a full-width LinearLayout and adds that panel to the activity's
 * root RelativeLayout with the caller's layout params; setVisible switches the panel between
 * VISIBLE and GONE, and refresh invalidates the picker's views.
 */
package com.ixlevia.photostudio.collage.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.editpic.shop.R;
import com.ixlevia.picframes.visual.components.frames.ColorPickerLayout;

/**
 * Holds a colour picker in the screen's root layout at the given place, hidden until shown. The
 * picker sits at the panel's bottom; the rest of the panel lets taps through to what lies below.
 */
public class ColorPickerPanel {
	private final LinearLayout panel;
	private final ColorPickerLayout colorPicker;

	public ColorPickerPanel(Activity activity, RelativeLayout.LayoutParams params) {
		panel = new LinearLayout(activity);
		panel.setGravity(Gravity.BOTTOM);
		colorPicker = new ColorPickerLayout(activity);
		panel.addView(colorPicker, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The panel is hidden before it is attached. The attach below needs the activity's content
		// to hold a RelativeLayout with id root_layout, so build this after setContentView.
		panel.setVisibility(View.GONE);
		((RelativeLayout) activity.findViewById(R.id.root_layout)).addView(panel, params);
	}

	public ColorPickerLayout getColorPicker() {
		return colorPicker;
	}

	public void setVisible(boolean visible) {
		panel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isVisible() {
		return panel.getVisibility() == View.VISIBLE;
	}

	public void refresh() {
		colorPicker.invalidateViews();
	}
}
