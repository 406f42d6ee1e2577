/*
 * Draws the content description centred over the image on every draw, after the image itself. A
 * null description draws the text "null" through String.valueOf.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that writes its content description over its image, so it shows a word.
 */
public class LabeledImageView extends ImageView {
	private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		label.setColor(Color.WHITE);
		label.setTextAlign(Paint.Align.CENTER);
		label.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		label.setShadowLayer(2, 1, 1, Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A baseline at (height - ascent - descent) / 2 centres the glyphs. Because ascent is
		// negative, height 100, ascent -11 and descent 3 give 54.
		canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f, (getHeight() - label.ascent() - label.descent()) / 2, label);
	}
}
