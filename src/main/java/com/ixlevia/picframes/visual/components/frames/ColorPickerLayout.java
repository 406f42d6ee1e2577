/*
 * Grid of colour cells drawn from a fixed table, eight to a row. The adapter paints each cell with
 * its colour and ticks the one equal to selectedColor. Every change of state calls
 * notifyDataSetChanged, so ticks and row count redraw. setSelectedColor records both the tick and
 * the colour that cancel restores. Taps and cancel report through the listener, which must be set
 * before either happens.
 */
package com.ixlevia.picframes.visual.components.frames;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ixlevia.picframes.visual.components.ColorChangeListener;

/**
 * A palette of colour swatches. A tap tells the listener the tapped colour; the selected colour
 * carries a tick.
 */
public class ColorPickerLayout extends GridView implements AdapterView.OnItemClickListener {
	private static final int COLUMNS = 8;
	private static final int[] COLORS = {0xFFFFFFFF, 0xFF000000, 0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0,
			0xFF9E9E9E, 0xFF795548, 0xFFE91E63, 0xFFFFC107, 0xFFCDDC39, 0xFF009688, 0xFF3F51B5, 0xFF673AB7,
			0xFF607D8B, 0xFF8BC34A, 0xFF00BCD4, 0xFF03A9F4, 0xFFFF5722, 0xFFB71C1C, 0xFF1B5E20, 0xFF0D47A1};
	private boolean expanded;
	private int selectedColor;
	private int openedColor;
	private ColorChangeListener colorListener;

	private final BaseAdapter swatches = new BaseAdapter() {
		public int getCount() {
			// Collapsed, only the first two rows show, 16 of the 24 colours; expanded, all three
			// rows show.
			return expanded ? COLORS.length : 2 * COLUMNS;
		}

		public Object getItem(int position) {
			return COLORS[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every cell is a new TextView.
			TextView swatch = new TextView(getContext());
			swatch.setBackgroundColor(COLORS[position]);
			swatch.setMinHeight(getResources().getDimensionPixelSize(android.R.dimen.app_icon_size));
			swatch.setGravity(Gravity.CENTER);
			swatch.setTextColor(getContrastColor(COLORS[position]));
			// The tick needs an exact int match, so a selected colour that is not in the table
			// ticks no cell.
			swatch.setText(COLORS[position] == selectedColor ? "\u2713" : "");
			return swatch;
		}
	};

	public ColorPickerLayout(Context context) {
		super(context);
		setNumColumns(COLUMNS);
		setAdapter(swatches);
		setOnItemClickListener(this);
	}

	/**
	 * Expanded, the palette shows a third row of colours.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		swatches.notifyDataSetChanged();
	}

	/**
	 * Marks the current colour, which cancel puts back.
	 */
	public void setSelectedColor(int color) {
		selectedColor = color;
		openedColor = color;
		swatches.notifyDataSetChanged();
	}

	public void setColorListener(ColorChangeListener listener) {
		colorListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedColor = COLORS[position];
		swatches.notifyDataSetChanged();
		colorListener.onColorChanged(selectedColor);
	}

	/**
	 * Puts back the colour the picker was opened with and tells the listener.
	 */
	public void cancel() {
		selectedColor = openedColor;
		swatches.notifyDataSetChanged();
		colorListener.onColorChanged(openedColor);
	}

	/**
	 * Only opaque colours are valid, so an unset setting (0) is not.
	 */
	public static boolean isValidColor(int color) {
		return Color.alpha(color) == 255;
	}

	/**
	 * Black on a light colour, white on a dark one: never the given colour.
	 */
	public static int getContrastColor(int color) {
		// Weighted brightness whose weights sum to 1000, against half of 255 × 1000. Mid grey
		// 0xFF808080 gives 128 × 1000 = 128000 > 127500, so the result is black. Pure blue gives
		// 114 × 255 = 29070, so the result is white.
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 127500 ? Color.BLACK : Color.WHITE;
	}
}
