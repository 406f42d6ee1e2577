/*
 * An adapter over a Vector of Texture items or, in SHAPES_MODE, ShapeType items; texture mode adds
 * one More cell after the items, with id R.id.more_textures. Every view takes its item id as its
 * view id, and a yellow background when that id equals selectedId. selectedPosition is only kept
 * for callers, and getPosition maps an id back to a position.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.editpic.shop.R;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.picframes.data.Texture;

import java.util.Vector;

/**
 * Miniatures of textures, with a last cell for more textures, or in SHAPES_MODE of shapes. A
 * texture cell is a LinearLayout whose first child's id is the texture id; a shape's view has the
 * shape id. The selected item is framed.
 */
public class MiniaturesAdapter extends BaseAdapter {
	/**
	 * Any other mode, including the 0 passed by the two-argument constructor, means texture mode.
	 */
	public static final int SHAPES_MODE = 1;
	private final Context context;
	private final Vector items;
	private final int mode;
	/**
	 * No shape ordinal is negative, so in SHAPES_MODE nothing is framed until this is set.
	 */
	private int selectedId = -1;
	private int selectedPosition = -1;

	public MiniaturesAdapter(Context context, Vector items) {
		this(context, items, 0);
	}

	public MiniaturesAdapter(Context context, Vector items, int mode) {
		this.context = context;
		this.items = items;
		this.mode = mode;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * The position of the item with this id, or -1.
	 */
	public int getPosition(int id) {
		// Scans up to getCount, so in texture mode R.id.more_textures finds the More cell.
		for (int position = 0; position < getCount(); position++)
			if (getItemId(position) == id)
				return position;
		return -1;
	}

	@Override
	public int getCount() {
		return mode == SHAPES_MODE ? items.size() : items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Checked first because items.get would throw at this position; getCount only reaches it
		// in texture mode.
		if (position == items.size())
			return R.id.more_textures;
		return mode == SHAPES_MODE ? ((ShapeType) items.get(position)).ordinal() : ((Texture) items.get(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call builds a new view and ignores convertView, so a recycled view never keeps an
		// earlier item's image or id.
		int size = context.getResources().getDimensionPixelSize(R.dimen.miniature_size);
		View miniature;
		if (position == items.size()) {
			TextView more = new TextView(context);
			more.setText("More");
			more.setTextColor(Color.WHITE);
			more.setGravity(Gravity.CENTER);
			miniature = more;
		} else {
			ImageView image = new ImageView(context);
			if (mode == SHAPES_MODE) {
				// The shape is drawn white in a box inset by a sixth at the top and sides and a
				// third at the bottom, which leaves room for the bubble tail: size 60 gives
				// RectF(10, 10, 50, 40).
				Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.WHITE);
				new Canvas(bitmap).drawPath(DrawFigureBgHelper.getShapePath((ShapeType) items.get(position),
						new RectF(size / 6f, size / 6f, size * 5 / 6f, size * 2 / 3f)), paint);
				image.setImageBitmap(bitmap);
			} else {
				image.setImageResource(((Texture) items.get(position)).getResourceId());
				image.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			miniature = image;
		}
		miniature.setId((int) getItemId(position));
		// Padding of a twelfth of the size lets the background show as a frame: size 60 gives 5
		// pixels.
		miniature.setPadding(size / 12, size / 12, size / 12, size / 12);
		miniature.setBackgroundColor(getItemId(position) == selectedId ? Color.YELLOW : Color.DKGRAY);
		if (mode == SHAPES_MODE)
			return miniature;
		LinearLayout cell = new LinearLayout(context);
		cell.addView(miniature, size, size);
		return cell;
	}
}
