/*
 * Keeps the picture, the text and every style as fields; setters store a value and invalidate, and
 * drawLayer rebuilds the whole layer from those fields on each draw. onDraw fits the picture into
 * the view with toView and draws in picture pixels. onTouchEvent maps touches back through the
 * inverse of toView, so offsets share one coordinate space with getResult. The text changes only
 * through appendText, deleteChars and reset, and setImage must run before the first draw or
 * getResult.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.data.TextureStore;

/**
 * The picture, fitted to the view, with the text layer over it: the typed text in its font, fill,
 * outline and shadow, and the substrate shape behind it. The layer is kept in the picture's own
 * pixels, so getResult draws it at the picture's size.
 */
public class TextEditorComponent extends View {
	private Bitmap image;
	private final StringBuilder text = new StringBuilder();
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * This paint also draws the picture in onDraw, so drawLayer resets its alpha to 255 after the
	 * substrate; otherwise the next frame's picture would take the substrate's alpha.
	 */
	private final Paint substrate = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Rebuilt in each onDraw. Before the first draw it is the identity, so early touches map one
	 * to one.
	 */
	private final Matrix toView = new Matrix();
	/**
	 * Left by the last drawLayer in unrotated picture pixels; touches are hit-tested against it.
	 */
	private final RectF layerBounds = new RectF();
	// the outline's width as a share of the text size
	private float borderWidth;
	private int borderColor;
	private int borderAlpha = 255;
	private int blurRadius;
	private ShapeType shapeType = ShapeType.NONE;
	private DrawType drawType = DrawType.COLOR;
	private int substrateColor;
	private Bitmap texture;
	// percent
	private int textureAlpha = 100;
	private int substrateAlpha = 255;
	private boolean substrateMode;
	private boolean editing;
	private float angle;
	// the text layer's centre, from the picture's centre
	private float offsetX;
	private float offsetY;
	private float touchX;
	private float touchY;
	/**
	 * Set once a move passes the touch slop and held until the next DOWN, so that release does not
	 * count as a tap.
	 */
	private boolean dragged;

	public TextEditorComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeJoin(Paint.Join.ROUND);
		mark.setStyle(Paint.Style.STROKE);
	}

	public void setImage(Bitmap image) {
		this.image = image;
		invalidate();
	}

	/**
	 * The picture at its own size with the text layer drawn on it.
	 */
	public Bitmap getResult() {
		// A mutable copy, so the shown picture stays as it is. marks is false, so the editing
		// frame never reaches the result.
		Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
		drawLayer(new Canvas(result), false);
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fit-centre: a 2000 by 1000 picture in a 1000 by 800 view scales by 0.5 to 1000 by 500
		// and moves down 150.
		float scale = Math.min((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
		toView.setScale(scale, scale);
		toView.postTranslate((getWidth() - image.getWidth() * scale) / 2, (getHeight() - image.getHeight() * scale) / 2);
		canvas.save();
		canvas.concat(toView);
		canvas.drawBitmap(image, 0, 0, substrate);
		drawLayer(canvas, true);
		canvas.restore();
	}

	private void drawLayer(Canvas canvas, boolean marks) {
		// Size is an eighth of the picture's shorter side, so the layer scales with the picture,
		// not the view. A 1600 by 1200 picture gives size 150, padding 50 and, at borderWidth 0.1,
		// a 15-pixel outline.
		float size = Math.min(image.getWidth(), image.getHeight()) / 8f;
		fill.setTextSize(size);
		border.setTextSize(size);
		border.setStrokeWidth(borderWidth * size);
		// Limit -1 keeps trailing empty strings, so text ending in a newline already has its empty
		// next line, and empty text still gives one line.
		String[] lines = text.toString().split("\n", -1);
		float width = 0;
		for (String line : lines)
			width = Math.max(width, fill.measureText(line));
		float lineHeight = fill.getFontSpacing();
		float centerX = image.getWidth() / 2f + offsetX;
		// Lines stack around the layer centre: three lines at 175 spacing start 262.5 above it.
		float top = image.getHeight() / 2f + offsetY - lineHeight * lines.length / 2;
		float padding = size / 3;
		layerBounds.set(centerX - width / 2 - padding, top - padding, centerX + width / 2 + padding, top + lineHeight * lines.length + padding);
		canvas.save();
		canvas.rotate(angle, layerBounds.centerX(), layerBounds.centerY());

		Path shape = DrawFigureBgHelper.getShapePath(shapeType, layerBounds);
		// setAlpha below always replaces this colour's alpha, so substrateColor's own alpha never
		// shows.
		substrate.setColor(substrateColor);
		if (drawType == DrawType.BLUR) {
			// the picture under the shape, blurred by scaling it down and up again
			int factor = 1 + (int) (blurRadius * size / 50);
			canvas.save();
			// Clipped while rotated so only the shape is filled, then turned back so the blurred
			// copy lines up with the picture under it. The max(1, ...) below keeps tiny pictures
			// from scaling to zero pixels.
			canvas.clipPath(shape);
			canvas.rotate(-angle, layerBounds.centerX(), layerBounds.centerY());
			substrate.setAlpha(substrateAlpha);
			canvas.drawBitmap(Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / factor), Math.max(1, image.getHeight() / factor), true),
					null, new RectF(0, 0, image.getWidth(), image.getHeight()), substrate);
			canvas.restore();
		} else {
			boolean textured = drawType == DrawType.IMAGE && texture != null;
			substrate.setShader(textured ? new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null);
			// Texture opacity multiplies the substrate's: alpha 200 at 50 percent gives 100.
			substrate.setAlpha(textured ? substrateAlpha * textureAlpha / 100 : substrateAlpha);
			canvas.drawPath(shape, substrate);
			substrate.setShader(null);
		}
		substrate.setAlpha(255);

		// The shadow goes on whichever paint draws first, the outline when there is one, so only
		// one shadow is cast and the fill on top stays sharp.
		Paint first = borderWidth > 0 ? border : fill;
		// Both paints are cleared each time, since first switches between them as borderWidth
		// crosses 0.
		fill.clearShadowLayer();
		border.clearShadowLayer();
		if (blurRadius > 0)
			first.setShadowLayer(blurRadius * size / 25, size / 20, size / 20, Color.BLACK);
		float x = fill.getTextAlign() == Paint.Align.LEFT ? layerBounds.left + padding
				: fill.getTextAlign() == Paint.Align.RIGHT ? layerBounds.right - padding : centerX;
		float y = top - fill.ascent();
		for (String line : lines) {
			if (borderWidth > 0)
				canvas.drawText(line, x, y, border);
			canvas.drawText(line, x, y, fill);
			y += lineHeight;
		}

		if (marks && (editing || substrateMode)) {
			// a solid frame while typing, a dashed one while the substrate is edited
			mark.setStrokeWidth(size / 20);
			mark.setColor(substrateMode ? Color.YELLOW : Color.WHITE);
			mark.setPathEffect(substrateMode ? new DashPathEffect(new float[] {size / 5, size / 10}, 0) : null);
			canvas.drawRect(layerBounds, mark);
		}
		canvas.restore();
	}

	/**
	 * A drag moves the text layer; a tap on it starts typing and shows the soft keyboard.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Matrix toPicture = new Matrix();
		toView.invert(toPicture);
		float[] point = {event.getX(), event.getY()};
		toPicture.mapPoints(point);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The slop is in view pixels but the distance is in picture pixels. On a picture shown
			// at 0.5 scale, a move of half the slop on screen already counts.
			dragged |= Math.hypot(point[0] - touchX, point[1] - touchY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			offsetX += point[0] - touchX;
			offsetY += point[1] - touchY;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Turns the release point back about the layer centre so it can be tested against the
			// unrotated layerBounds.
			Matrix unrotate = new Matrix();
			unrotate.setRotate(-angle, layerBounds.centerX(), layerBounds.centerY());
			float[] onLayer = point.clone();
			unrotate.mapPoints(onLayer);
			// A release outside the layer, or after a drag, leaves editing as it was.
			if (!dragged && layerBounds.contains(onLayer[0], onLayer[1])) {
				editing = true;
				requestFocus();
				inputMethods().showSoftInput(this, 0);
				invalidate();
			}
			break;
		}
		touchX = point[0];
		touchY = point[1];
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * The soft keyboard's text arrives as key events, several characters as one ACTION_MULTIPLE.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return new BaseInputConnection(this, false);
	}

	private InputMethodManager inputMethods() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void hideKeyboard() {
		inputMethods().hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public boolean isEditing() {
		return editing;
	}

	public void stopEditing() {
		editing = false;
		hideKeyboard();
		invalidate();
	}

	/**
	 * Ends the edit in progress: what was changed stays on the layer, typing stops and the
	 * keyboard goes.
	 */
	public void commitChanges() {
		stopEditing();
	}

	/**
	 * Clears the text and ends the editing.
	 */
	public void reset() {
		text.setLength(0);
		stopEditing();
	}

	public String getText() {
		return text.toString();
	}

	public boolean isMultiline() {
		return text.indexOf("\n") >= 0;
	}

	public void appendText(String characters) {
		text.append(characters);
		invalidate();
	}

	public void deleteChars(int count) {
		// Clamped at zero. It counts UTF-16 chars, so a surrogate pair needs a count of 2.
		text.setLength(Math.max(0, text.length() - count));
		invalidate();
	}

	public void setTypeface(Typeface typeface) {
		fill.setTypeface(typeface);
		border.setTypeface(typeface);
		invalidate();
	}

	public void setTextAlign(Paint.Align align) {
		fill.setTextAlign(align);
		border.setTextAlign(align);
		invalidate();
	}

	public void setTextColor(int color) {
		fill.setColor(color);
		invalidate();
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
		invalidate();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		// Alpha always comes from borderAlpha: 0x80FF0000 with borderAlpha 255 gives opaque red.
		border.setColor(Color.argb(borderAlpha, Color.red(color), Color.green(color), Color.blue(color)));
		invalidate();
	}

	public void setBorderAlpha(int alpha) {
		borderAlpha = alpha;
		setBorderColor(borderColor);
	}

	/**
	 * Above 0 the text casts a shadow, and a BLUR substrate blurs the picture by this much.
	 */
	public void setBlurRadius(int radius) {
		blurRadius = radius;
		invalidate();
	}

	/**
	 * The substrate's colour; the view's own background stays as it is.
	 */
	@Override
	public void setBackgroundColor(int color) {
		substrateColor = color;
		invalidate();
	}

	public void setShapeType(ShapeType shapeType) {
		this.shapeType = shapeType;
		invalidate();
	}

	public void setDrawType(DrawType drawType) {
		this.drawType = drawType;
		invalidate();
	}

	public void setTextureId(int textureId) {
		Texture found = TextureStore.getInstance().getTexture(textureId);
		// An unknown id clears the texture, so an IMAGE substrate falls back to its colour.
		texture = found == null ? null : BitmapFactory.decodeResource(getResources(), found.getResourceId());
		invalidate();
	}

	/**
	 * The texture's opacity in percent.
	 */
	public void setTextureAlpha(int alpha) {
		textureAlpha = alpha;
		invalidate();
	}

	public void setSubstrateAlpha(int alpha) {
		substrateAlpha = alpha;
		invalidate();
	}

	public void enterSubstrateMode() {
		substrateMode = true;
		invalidate();
	}

	public void exitSubstrateMode() {
		substrateMode = false;
		invalidate();
	}

	/**
	 * A change of angle starts from a finished edit.
	 */
	public void beginRotation() {
		commitChanges();
	}

	public void setAngle(float angle) {
		this.angle = angle;
		invalidate();
	}

	public void alignCenterVertical() {
		offsetY = 0;
		invalidate();
	}

	public void alignCenterHorizontal() {
		offsetX = 0;
		invalidate();
	}
}
