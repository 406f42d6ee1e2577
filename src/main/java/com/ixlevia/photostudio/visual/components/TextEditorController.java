/*
 * Connects a text-editing view, drawn over a given bitmap, to menus for fill (color or texture),
 * border (color, size, transparency), a background shape called the substrate (color, texture or
 * blur), font, alignment, rotation and shadow. The constructor reads saved settings, pushes them
 * to the editor view through posted runnables, and each later change is written back to the
 * settings store as a string. No separate state field tracks the menus: the apply, cancel and back
 * handlers check which layout is visible, in a fixed order, and close the innermost one. Scroll
 * bar progress becomes a percent by adding 50, and most percents become 0–255 alphas by
 * multiplying by 2.55.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.editpic.shop.R;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.core.Callback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.FontStore;
import com.ixlevia.photostudio.utils.IntentActions;
import com.ixlevia.photostudio.utils.PackHelper;
import com.ixlevia.photostudio.utils.ShapeStore;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.TextEditorFontSelectionActivity;
import com.ixlevia.photostudio.visual.adapter.MiniaturesAdapter;
import com.ixlevia.picframes.data.TextureStore;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPickerLayout;

import java.util.Vector;

public final class TextEditorController implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, EditorMenuListener, ScrollBarListener {
	/**
	 * Substrate fill mode used when no draw type has been saved.
	 */
	private static final DrawType defaultDrawType = DrawType.COLOR;
	/**
	 * Extra key under which the current text is sent to the font selection screen.
	 */
	private final String textKey = "text";
	Activity activity;
	RelativeLayout rootLayout;
	TextEditorComponent editorView;
	private Dialog alignmentDialog;
	private Vector fontList = new Vector();
	private FrameLayout categoriesFrame; 
	private RelativeLayout pageLayout;
	private GridView miniatureGrid;
	/**
	 * Rows of texture miniatures shown in portrait; the grid and category panel heights are
	 * miniature_size times this value.
	 */
	private int miniatureRows = 3;
	private LinearLayout borderMenuButtons;
	private LinearLayout substrateMenuButtons;
	LinearLayout editorCategoriesLayout;
	LinearLayout substrateCategoriesLayout;
	RelativeLayout categoriesContainer;
	private ImageView selectedCategoryButton;
	ColorPickerPanel colorPickerPanel;
	private ImageView fontAlignmentButton;
	/**
	 * Width and height in pixels, captured only in the constructor and used for half-screen panels
	 * and grid column counts.
	 */
	private int[] screenSize;
	/**
	 * Texture id of the text fill, or -1 when the text is filled with a plain color; the fill
	 * button opens the color category on -1 and the texture category otherwise.
	 */
	int selectedTextureId = -1;
	/**
	 * Alpha of the text fill color, derived as fillColorPercent * 2.55, so 100 percent gives 255.
	 */
	private int fillAlpha = 255;
	/**
	 * Passed to the editor as the texture percent itself, not scaled to 0–255 like the other
	 * alphas.
	 */
	int textureAlpha = 100;
	int borderAlpha = 255;
	int substrateAlpha = 255;
	int fillColor;
	int borderColor;
	int substrateFillColor;
	int substrateTextureId;
	/**
	 * Slider percents; each is set to scroll bar progress plus 50, so they stay between 50 and 100
	 * when the bar runs 0 to 50.
	 */
	private int fillColorPercent = 100;
	private int texturePercent = 100;
	private int borderTransparencyPercent = 100;
	private int borderSizePercent = 50;
	/**
	 * Border size that was last applied; back and border color changes restore borderSizePercent
	 * from it, so slider moves that were not applied are dropped.
	 */
	private int savedBorderSize = 50;
	private int substratePercent = 50;
	/**
	 * Scale factors for percentToScale: width = 0.15 / 100 * percent, so 50 percent gives 0.075
	 * and 100 percent gives 0.15.
	 */
	private float pixelsPerPercent = 0.15f;
	private float percentBase = 100f;
	float borderWidth;
	/**
	 * Set when the border menu is closed with Apply and cleared on Cancel; the back handlers
	 * recompute borderWidth from the saved size only while it is set.
	 */
	private boolean borderPending;
	
	/**
	 * Shape id as used by shapeAdapter, not a ShapeType ordinal; getShapeType converts it through
	 * the adapter position.
	 */
	private int substrateShapeType;
	private DrawType substrateDrawType; 
	private AdapterView horizontalListView;
	private MiniaturesAdapter shapeAdapter;
	private MiniaturesAdapter textureAdapter;
	private BottomBar bottomBar;
	private ImageView selectedMenuButton;
	ImageView shadowButton;
	/**
	 * Shadow state toggled by shadowButton; on means blur radius 5, off means 0.
	 */
	boolean shadowEnabled;
	private int blurRadius;
	/**
	 * Both receivers are registered together or not at all, which is why unregisterReceivers
	 * checks only texturesReceiver.
	 */
	private TextEditorUpdateReceiver texturesReceiver;
	private TextEditorUpdateReceiver shapesReceiver;

	
	/**
	 * Builds the controller from views already in the activity layout, restores saved colors,
	 * shape, draw type, texture and font, and opens the default menu. The activity must contain
	 * every view id looked up here.
	 */
	public TextEditorController(Activity context, Bitmap sourceBitmap) {
		this.activity = context;

		final DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Read once; screen-size based layouts later in this class do not refresh it after
		// rotation.
		screenSize = new int[] {dm.widthPixels, dm.heightPixels};	
		
		// initialize layouts and special editors
		editorView = (TextEditorComponent) activity.findViewById(R.id.text_editor_view);	
		// The image goes in before the activity is cast to TextEditorHost and told the editor
		// exists; an activity that does not implement TextEditorHost makes that cast throw.
		editorView.setImage(sourceBitmap);
		((TextEditorHost) context).onTextEditorInit();
		categoriesContainer = (RelativeLayout) activity.findViewById(R.id.text_editor_categories);
		categoriesFrame = (FrameLayout) activity.findViewById(R.id.text_categories_frame);
		pageLayout = (RelativeLayout) activity.findViewById(R.id.page_relative);
		miniatureGrid = (GridView) activity.findViewById(R.id.grid_view);
		borderMenuButtons = (LinearLayout) activity.findViewById(R.id.text_border_menu_buttons_layout);
		substrateMenuButtons = (LinearLayout) activity.findViewById(R.id.text_substrate_menu_buttons_layout);
		editorCategoriesLayout = (LinearLayout) activity.findViewById(R.id.text_editor_categories_layout);
		substrateCategoriesLayout = (LinearLayout) activity.findViewById(R.id.substrate_bg_categories_layout);
				
        // Two receivers are created, one for texture changes and one for shape changes, and only
        // when broadcast listening is enabled. unregisterReceivers drops them when the screen goes.
        if (PSApplication.isBroadcastListeningEnabled()) {
	        PSApplication.getInstance().getApplicationContext().registerReceiver(texturesReceiver = new TextEditorUpdateReceiver(this), new IntentFilter(IntentActions.ACTION_TEXTURES_CHANGED));
	        PSApplication.getInstance().getApplicationContext().registerReceiver(shapesReceiver = new TextEditorUpdateReceiver(this), new IntentFilter(IntentActions.ACTION_SHAPES_CHANGED));	    	
        }
		
        // initialize bottom bar
        this.setBottomBarState(false, 0, 0, 0, false);
        
		// The color picker takes the right half of the screen in landscape and the lower half,
		// above the bottom bar separator, in portrait.
		RelativeLayout.LayoutParams params = null;
		if (PSApplication.isLandscape()) {
			params = new RelativeLayout.LayoutParams(screenSize[0] / 2, LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, screenSize[1] / 2);
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		}

		colorPickerPanel = new ColorPickerPanel(activity, params);		
				
		// fillColor is read as stored, while the border color is checked first and replaced by a
		// fixed fallback when the stored value is not a valid color, so later reads always see a
		// usable border color.
		fillColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FILL_COLOR");
		if (!ColorPickerLayout.isValidColor(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR"))) {
			PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", "-44204");
		}
		borderColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR");
		substrateFillColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
		// With no saved shape the default shape id is 4.
		if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE")) {
			substrateShapeType = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE");
		} else {
			substrateShapeType = 4;
		}
		if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")) {
			// The draw type is stored as its enum ordinal and mapped back through values(), so the
			// DrawType order must stay stable across saves.
			substrateDrawType = DrawType.values()[PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")];			
		} else {
			substrateDrawType = defaultDrawType;
		}
		// A saved texture whose pack was removed is dropped: the id becomes -1 and the substrate
		// falls back to COLOR, and both are saved so the next start sees the same result. Without
		// a saved id the texture defaults to 1.
		if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
			substrateTextureId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");			
			if (substrateTextureId != -1 && PackHelper.getInstance().isPackRemoved(TextureStore.getInstance().getTexture(substrateTextureId).getPackId())) {
				substrateTextureId = -1;
				PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(substrateTextureId));
				substrateDrawType = DrawType.COLOR;
				PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal()));
			}
		} else {
			substrateTextureId = 1;
		}
		
		editorView.setOnKeyListener(this);
		// Posted so these values reach the editor through its message queue after the constructor
		// has finished.
		editorView.post(new Runnable() {
			public void run() {
				editorView.setTextureAlpha(textureAlpha);				
				editorView.setDrawType(substrateDrawType);
				editorView.setTextureId(substrateTextureId);
				editorView.setSubstrateAlpha(substrateAlpha);
				editorView.setTextColor(fillColor);
			}
		});
		
		horizontalListView = (AdapterView) activity.findViewById(R.id.horizontal_list_view);
		
		// shadow
		shadowButton = (ImageView) activity.findViewById(R.id.menu_shadow);
		// Each tap flips shadowEnabled, swaps the icon and posts the new blur radius;
		// postFillRefresh then queues a second runnable that reapplies the fill color with alpha
		// after the radius change.
		shadowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (shadowEnabled) {
					shadowEnabled = !shadowEnabled;
					shadowButton.setImageResource(R.drawable.shadow_off);
					editorView.post(new Runnable() {
						
						@Override
						public void run() {
							editorView.setBlurRadius(0);
							postFillRefresh();
						}
					});
				} else {		
					shadowEnabled = !shadowEnabled;
					shadowButton.setImageResource(R.drawable.shadow_on);
					editorView.post(new Runnable() {
						
						@Override
						public void run() {
							editorView.setBlurRadius(5);
							postFillRefresh();							
						}
					});										
				}				
			}
		});		
		
		this.loadFontList();
		
		// A saved font index at or beyond the end of the font list is reset to 0 before use, e.g.
		// index 7 with 5 fonts becomes 0.
		if (fontList.size() <= PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT")) {
			PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FONT", "0");
		}
		editorView.setTypeface(((CustomFont) fontList.elementAt(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"))).getTypeface());
		rootLayout = (RelativeLayout) activity.findViewById(R.id.root_layout);
		// Runs on every layout pass of the root view, so the alignment button follows the soft
		// keyboard opening and closing.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootLayout.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				// A gap of more than 70 pixels between the root view height and the visible frame
				// bottom counts as the soft keyboard being open. The alignment button shows then,
				// and while the text has more than one line.
				if (keypadHeight > 70) {
					setAlignmentButtonVisible(true);
				} else {
					setAlignmentButtonVisible(editorView.isMultiline());
				}
			}
		});

		// Marks the starting border size as applied, so back before any Apply restores 50.
		savedBorderSize = borderSizePercent;
		// Starts hidden; the layout listener and key handling show it later.
		this.setAlignmentButtonVisible(false);
		// The shape list is filled once here; the selection is set both by id and by position
		// because the adapter keeps the two separately.
		Vector shapes = ShapeStore.getInstance().getShapes();
		shapeAdapter = new MiniaturesAdapter(activity, shapes,
				MiniaturesAdapter.SHAPES_MODE);
		horizontalListView.setAdapter(shapeAdapter);
		
		shapeAdapter.setSelectedId(substrateShapeType);
		shapeAdapter.setSelectedPosition(shapeAdapter.getPosition(substrateShapeType));
		horizontalListView.setOnItemClickListener(this);
		horizontalListView.setScrollContainer(false);
		
		// The menu buttons row is shown and the color picker hidden before the user acts.
		this.showDefaultMenu();
	}
	
	/**
	 * Applies the saved substrate shape to the editor, converting the id through getShapeType.
	 */
	final void applySubstrateShape() {
		editorView.setShapeType(this.getShapeType(substrateShapeType));							
	}

	/**
	 * Shrinks pageLayout back to a strip of miniature_layout_size, right-aligned in landscape and
	 * above the bottom bar separator in portrait.
	 */
	private void setPageLayoutForMiniature() {
		RelativeLayout.LayoutParams params =null;
		if (PSApplication.isLandscape()) {
			params = new RelativeLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size),
					LayoutParams.FILL_PARENT);			
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.bottom_bar_separator_layout);
		} else {
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
					activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		}
		pageLayout.setLayoutParams(params);
	}

	/**
	 * Queues a redraw followed by commitChanges, so a commit happens after the values set just
	 * before are in place.
	 */
	final void postEditorRefresh() {
		editorView.post(new Runnable() {
			public void run() {
				editorView.invalidate();
				editorView.commitChanges();
			}
		});
	}

	/**
	 * Queues a reapply of the fill color with fillAlpha; the fields are read when the runnable
	 * runs, not when it is posted.
	 */
	final void postFillRefresh() {
		editorView.post(new Runnable() {
			public void run() {
				editorView.setTextColor(mixAlphaColor(fillAlpha, fillColor));				
				editorView.invalidate();
			}
		});		
	}
	
	/**
	 * Queues border alpha, color and width from the fields as they are when the runnable runs, so
	 * several quick posts all draw the latest values.
	 */
	private void postBorderRefresh() {
		editorView.post(new Runnable() {
			public void run() {
				editorView.setBorderAlpha(borderAlpha);
				editorView.setBorderColor(borderColor);
				editorView.setBorderWidth(borderWidth);				
				editorView.invalidate();
			}
		});		
	}
	
	/**
	 * Only queues a redraw; callers set the substrate values on the editor beforehand.
	 */
	final void postSubstrateRefresh() {
		editorView.post(new Runnable() {
			public void run() {
				editorView.invalidate();
			}
		});		
	}

	/**
	 * Converts a border size percent into the width given to the editor; 75 percent gives 0.15 /
	 * 100 * 75 = 0.1125.
	 */
	private float percentToScale(float percentSize) {
		return pixelsPerPercent / percentBase * percentSize;
	}

	/**
	 * One picker serves fill, border and substrate: each call hides the main buttons, collapses
	 * the picker, preselects the given color and replaces the listener, so later picks go only to
	 * colorAction.
	 */
	private void showColorPicker(int color, ColorChangeListener colorAction) {
		ColorPickerLayout colorPicker = colorPickerPanel.getColorPicker();
		hideMenuButtons();
		colorPicker.setExpanded(false);
		colorPicker.setSelectedColor(color);
		colorPicker.setColorListener(colorAction);
		colorPickerPanel.setVisible(true);
		colorPickerPanel.refresh();
	}

	/**
	 * Looks up the bar again and clears it on every call, so each state is built from scratch.
	 * withCancel adds Cancel. Rotation and alignment buttons appear only when there is neither a
	 * Cancel nor a scroll bar. Portrait without a bar gets a spacer. Apply is always added
	 * last.
	 */
	private void setBottomBarState(boolean withScrollBar, int max, int id, int progress, boolean withCancel) {
		bottomBar = (BottomBar) activity.findViewById(R.id.configuration_component_layout);
		bottomBar.removeAllViews();
		
		if (withCancel) {
			bottomBar.addCancelButton();
		}
		
		if (!withCancel && !withScrollBar) {
			bottomBar.addZeroAngleButton();
			bottomBar.addStraightAngleButton();
			bottomBar.addAlignVerticalButton();
			bottomBar.addAlignHorizontalButton();
		}
		
		// In landscape without a bar nothing is placed between the buttons and Apply.
		if (PSApplication.isLandscape() || withScrollBar) {
			if (withScrollBar)
				bottomBar.addScrollBar(max, id, progress);
		} else
			bottomBar.addSpacer();
		bottomBar.addApplyButton();
	}

	/**
	 * Keeps the red, green and blue bytes of color and puts alpha into the top byte, dropping the
	 * old one; alpha 127 with 0xFF112233 gives 0x7F112233. Alpha should stay within 0–255.
	 */
	static int mixAlphaColor(int alpha, int color) {
		return (alpha << 24) | (((color >> 16) & 0xff) << 16) | (((color >> 8) & 0xff) << 8) | (color & 0xff);
	}

	/**
	 * Marks exactly one of the three substrate fill buttons as selected, the one matching
	 * selectedId.
	 */
	private void updateSubstrateSelection(int selectedId) {
		activity.findViewById(R.id.substrate_fill_color).setSelected(selectedId == R.id.substrate_fill_color);
		activity.findViewById(R.id.substrate_fill_texture).setSelected(selectedId == R.id.substrate_fill_texture);
		activity.findViewById(R.id.substrate_fill_blur).setSelected(selectedId == R.id.substrate_fill_blur);
	}
	
	/**
	 * Builds a new texture adapter on each call, with -1 meaning no selection, then sizes and
	 * shows the grid. Columns are the usable width divided by miniature_size, and the leftover
	 * width is split by the column count: 1080 pixels with 200-pixel miniatures give 5 columns and
	 * (1080 - 1000) / 5 = 16 pixels of spacing. Landscape uses half the width.
	 */
	final void showTextureGrid(int selectedTextureId) {
		textureAdapter = new MiniaturesAdapter(activity, TextureStore.getInstance().getTextures(true));
		if (selectedTextureId != -1) {
			textureAdapter.setSelectedPosition(textureAdapter.getPosition(selectedTextureId));
			textureAdapter.setSelectedId(selectedTextureId);			
		} else {
			textureAdapter.setSelectedPosition(-1);
			textureAdapter.setSelectedId(-1);
		}
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureRows);
		// Landscape lets the grid fill its parent instead of a fixed row count.
		if (PSApplication.isLandscape())
			layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		miniatureGrid.setLayoutParams(layoutParams);
		miniatureGrid.setVisibility(View.VISIBLE);

		int numCols = screenSize[0] / activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
		if (PSApplication.isLandscape())
			numCols = (screenSize[0] / 2) / activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
		miniatureGrid.setNumColumns(numCols);
		miniatureGrid.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size));

		if (PSApplication.isLandscape())
			miniatureGrid.setVerticalSpacing(((screenSize[0] / 2) - activity.getResources().getDimensionPixelSize(R.dimen.miniature_size)
				* numCols)
				/ numCols);
		else
			miniatureGrid.setVerticalSpacing((screenSize[0] - activity.getResources().getDimensionPixelSize(R.dimen.miniature_size)
					* numCols)
					/ numCols);
		miniatureGrid.setAdapter(textureAdapter);
		// Scrolls to the selected texture so it is visible when the grid opens.
		miniatureGrid.setSelection(textureAdapter.getSelectedPosition());
		miniatureGrid.setOnItemClickListener(this);
	}

	/**
	 * Marks the shape in the list, applies it to the editor and saves its id.
	 */
	private void selectShape(int shapeId) {
		shapeAdapter.setSelectedId(shapeId);
		
		editorView.setShapeType(getShapeType(shapeId));
		shapeAdapter.notifyDataSetChanged();
		PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(shapeId));
	}

	/**
	 * Relies on the adapter position of a shape matching the order of ShapeType values; a position
	 * outside that enum throws.
	 */
	private DrawFigureBgHelper.ShapeType getShapeType(int shapeId) {
		return DrawFigureBgHelper.ShapeType.values()[shapeAdapter.getPosition(shapeId)];
	}

	/**
	 * Puts the previous category button back to its normal icon and the new one to its pressed
	 * icon; only the texture and color categories have icon pairs, other ids just become the
	 * selected button.
	 */
	private void selectCategoryButton(int id) {
		if (selectedCategoryButton != null) {
			if (selectedCategoryButton.getId() == R.id.text_menu_category_texture)
				selectedCategoryButton.setImageResource(R.drawable.i_textura_normal);
			else if (selectedCategoryButton.getId() == R.id.text_menu_category_color)
				selectedCategoryButton.setImageResource(R.drawable.i_color_normal);
		}
		selectedCategoryButton = (ImageView) activity.findViewById(id);
		if (id == R.id.text_menu_category_texture)
			selectedCategoryButton.setImageResource(R.drawable.i_textura_pressed);
		else if (id == R.id.text_menu_category_color)
			selectedCategoryButton.setImageResource(R.drawable.i_color_pressed);

	}

	/**
	 * Switches the editor into substrate mode and rebuilds the bottom bar with Cancel so the
	 * substrate can be dropped.
	 */
	private void showSubstrateMenu() {
		editorView.enterSubstrateMode();
		substrateMenuButtons.setVisibility(View.VISIBLE);
		editorView.setBackgroundColor(substrateFillColor);
		this.selectShape(substrateShapeType);
		this.setBottomBarState(false, 0, 0, 0, true);
	}

	/**
	 * Saves the draw type before acting, then calls the substrate listener directly with the
	 * current color so the substrate is redrawn at once, not only after the next pick.
	 */
	private void applySubstrateColor() {
		PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal())); 
		editorView.enterSubstrateMode();
		this.hideTextureGrid();
		this.showColorPicker(substrateFillColor, substrateColorAction);
		this.updateCategoriesLayout();
		substrateColorAction.onColorChanged(substrateFillColor);
		this.updateSubstrateSelection(R.id.substrate_fill_color);
		this.setBottomBarState(true, 50, R.id.menu_substrate_alpha, substratePercent, false);
	}

	/**
	 * The texture is applied after a 400 ms delay and only when the store returns it, so a missing
	 * texture leaves the editor unchanged.
	 */
	private void applySubstrateTexture() {		
		PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal())); 
		editorView.enterSubstrateMode();
		this.hideColorPicker();
				
		this.showTextureGrid(substrateTextureId);
		this.updateCategoriesLayout();

		this.editorView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (TextureStore.getInstance().getTexture(substrateTextureId) != null) {
					TextEditorController.this.applySubstrateShape();
					editorView.setDrawType(DrawType.IMAGE);	
					editorView.setTextureId(substrateTextureId);
					editorView.setSubstrateAlpha(substrateAlpha);					
					PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(substrateTextureId));
				}
			}
		}, 400);

		this.updateSubstrateSelection(R.id.substrate_fill_texture);
		this.setBottomBarState(true, 50, R.id.menu_substrate_alpha, substratePercent, false);
	}

	/**
	 * Collapses pageLayout to zero width in landscape or zero height in portrait, since blur has
	 * no picker or grid, and puts the blur radius on the scroll bar.
	 */
	private void applySubstrateBlur() {
		PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal())); 
		editorView.enterSubstrateMode();
		this.hideColorPicker();
		this.hideTextureGrid();

		RelativeLayout.LayoutParams params = null;
		if (PSApplication.isLandscape()) {
			params = new RelativeLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.configuration_component_layout);
		} else {
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
			params.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
		}
		pageLayout.setLayoutParams(params);
		
		this.updateSubstrateSelection(R.id.substrate_fill_blur);
		this.setBottomBarState(true, 50, R.id.menu_substrate_fill_blur, substratePercent, false);
	}

	/**
	 * Hides the main row of editor menu buttons.
	 */
	private void hideMenuButtons() {
		activity.findViewById(R.id.text_editor_menu_buttons_layout).setVisibility(View.GONE);
	}

	private void hideBorderMenu() {
		this.showMenuButtons();
		borderMenuButtons.setVisibility(View.GONE);
	}
	
	/**
	 * Leaving the substrate menu also leaves substrate mode and resets the bottom bar to the
	 * default buttons.
	 */
	private void hideSubstrateMenu() {
		substrateMenuButtons.setVisibility(View.GONE);
		editorView.exitSubstrateMode();
		this.setBottomBarState(false, 0, 0, 0, false);
	}

	/**
	 * Only IMAGE and COLOR have a panel to hide; blur already collapsed pageLayout when it was
	 * chosen.
	 */
	private void hideSubstrateCategories() {
		categoriesContainer.setVisibility(View.GONE);		
		substrateCategoriesLayout.setVisibility(View.GONE);
		categoriesFrame.setVisibility(View.GONE);
		setPageLayoutForMiniature();		
		switch (substrateDrawType) {		
		case IMAGE:
			this.hideTextureGrid();
			break;
		case COLOR:
			this.hideColorPicker();
			break;
		}		
		editorView.exitSubstrateMode();
		this.setBottomBarState(false, 0, 0, 0, false);		
	}

	private void hideTextureGrid() {
		miniatureGrid.setVisibility(View.GONE);		
	}

	/**
	 * Closing the shape list leaves substrate mode as hideSubstrateMenu does.
	 */
	private void hideShapeList() {
		horizontalListView.setVisibility(View.GONE);
		editorView.exitSubstrateMode();
		this.setBottomBarState(false, 0, 0, 0, false);		
	}

	private void hideColorPicker() {
		colorPickerPanel.setVisible(false);		
	}

	private void showMenuButtons() {
		activity.findViewById(R.id.text_editor_menu_buttons_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Returns the selected border menu button to its normal background and forgets it; the size
	 * button also gets its normal icon back.
	 */
	private void resetBorderButton() {
		if (selectedMenuButton != null) {
			selectedMenuButton.setBackgroundResource(R.color.component_background);
			if (selectedMenuButton.getId() == R.id.menu_border_size)
				selectedMenuButton.setImageResource(R.drawable.pf_border_normal);
			selectedMenuButton = null;
		}
	}

	/**
	 * Opens the shared color picker for the text fill, starting at the current fill color.
	 */
	private void applyFillColor() {
		this.showColorPicker(fillColor, fillColorAction);
	}

	
	/**
	 * Shows the main menu buttons and hides the color picker, without touching other panels.
	 */
	private void showDefaultMenu() {
		colorPickerPanel.setVisible(false);
		activity.findViewById(R.id.text_editor_menu_buttons_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the fill category panel and resizes pageLayout for it.
	 */
	private void showCategories() {
		categoriesContainer.setVisibility(View.VISIBLE);
		editorCategoriesLayout.setVisibility(View.VISIBLE);
		categoriesFrame.setVisibility(View.VISIBLE);
		this.updateCategoriesLayout();
	}

	/**
	 * Makes pageLayout half the screen width on the right in landscape, or miniatureRows
	 * miniatures tall above the bottom bar in portrait, e.g. 3 * 200 = 600 pixels. It also hides
	 * the main menu buttons.
	 */
	private void updateCategoriesLayout() {
		RelativeLayout.LayoutParams params = null;
		if (PSApplication.isLandscape()) {
			params = new RelativeLayout.LayoutParams(screenSize[0] / 2, LayoutParams.FILL_PARENT);			
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.bottom_bar_separator_layout);
		} else {
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, activity.getResources().getDimensionPixelSize(
					R.dimen.miniature_size)
					* miniatureRows);
			params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
		}
		pageLayout.setLayoutParams(params);
		hideMenuButtons();
	}

	/**
	 * Marks the fill texture while the fill categories are open and the substrate texture
	 * otherwise. textureAdapter must already exist, which showTextureGrid ensures.
	 */
	final void refreshTextureSelection() {
		int textureId = substrateTextureId;
		
		if (editorCategoriesLayout.getVisibility() == View.VISIBLE)
			textureId = selectedTextureId;
		textureAdapter.setSelectedId(textureId);
		textureAdapter.setSelectedPosition(textureAdapter.getPosition(textureId));
		textureAdapter.notifyDataSetChanged();
		postSubstrateRefresh();
	}

	/**
	 * Commits the editor before hiding the panels, then restores the miniature-sized page layout.
	 */
	private void hideCategories() {
		editorView.commitChanges();
		miniatureGrid.setVisibility(View.GONE);
		categoriesContainer.setVisibility(View.GONE);
		editorCategoriesLayout.setVisibility(View.GONE);
		categoriesFrame.setVisibility(View.GONE);
		setPageLayoutForMiniature();
	}

	/**
	 * Dispatches every menu, category and bottom bar button by view id. Apply and cancel check the
	 * open panels in a fixed order and close only the first one found.
	 */
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_font_style: {
			Intent intent = new Intent(activity, TextEditorFontSelectionActivity.class);
			intent.putExtra(textKey, editorView.getText());
			// Request code 33 marks the font selection result for the activity.
			activity.startActivityForResult(intent, 33);
		}
			break;
		case R.id.menu_align_vertical:
			editorView.alignCenterVertical();
			break;
		case R.id.menu_align_horizontal:
			editorView.alignCenterHorizontal();
			break;
		case R.id.menu_border:
			// A border with the same color as the fill cannot be seen, so it is replaced by a
			// contrast color and saved.
			if (borderColor == fillColor) {
				borderColor = ColorPickerLayout.getContrastColor(borderColor);
				PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(borderColor));
			}
			
			this.hideMenuButtons();
			borderMenuButtons.setVisibility(View.VISIBLE);
			// A zero size would draw no border, so opening the menu restarts at 50 percent.
			if (borderSizePercent == 0)
				borderSizePercent = 50;
			setBottomBarState(true, 50, R.id.menu_border_size, borderSizePercent, true);
			borderWidth = this.percentToScale(borderSizePercent);
			this.showBorderIcons();
			this.postBorderRefresh();
			break;
		case R.id.menu_fill:
			editorView.hideKeyboard();
			// With no fill texture the color category opens; otherwise the texture grid opens on
			// the current texture.
			if (selectedTextureId == -1) {
				this.selectCategoryButton(R.id.text_menu_category_color);
				showCategories();
				miniatureGrid.setVisibility(View.GONE);
					applyFillColor();
				this.setBottomBarState(true, 50, R.id.menu_fill_color, fillColorPercent, false);
			} else {
				this.selectCategoryButton(R.id.text_menu_category_texture);
				this.hideColorPicker();
				showTextureGrid(selectedTextureId);
				showCategories();
				this.setBottomBarState(true, 50, R.id.menu_fill_texture, texturePercent, false);
			}
			break;
		case R.id.text_menu_category_texture:			
			this.hideColorPicker();
			this.selectCategoryButton(v.getId());
			this.showTextureGrid(selectedTextureId);
			this.showCategories();
			this.setBottomBarState(true, 50, R.id.menu_fill_texture, texturePercent, false);
			break;
		case R.id.text_menu_category_color:
			this.selectCategoryButton(v.getId());
			miniatureGrid.setVisibility(View.GONE);
				applyFillColor();
			this.setBottomBarState(true, 50, R.id.menu_fill_color, fillColorPercent, false);
			break;
		// Both rotation buttons start a rotation and set a fixed angle, 0 or 90 degrees.
		case R.id.menu_zero_angle:
			editorView.beginRotation();
			editorView.setAngle(0f);
			editorView.invalidate();
			break;
		case R.id.menu_straight_angle:			
			editorView.beginRotation();
			editorView.setAngle(90f);
			editorView.invalidate();
			break;
		// Border color picking hides the border buttons and puts transparency on the scroll bar.
		case R.id.menu_border_color:
			this.showColorPicker(borderColor, borderColorAction);
			this.resetBorderButton();
			activity.findViewById(R.id.menu_border_color).setVisibility(View.GONE);
			activity.findViewById(R.id.menu_border_size).setVisibility(View.GONE);
			this.setBottomBarState(true, 50, R.id.menu_border_transparency, borderTransparencyPercent, false);
			editorView.hideKeyboard();
			break;
		case R.id.menu_border_size:
			this.setBottomBarState(true, 50, R.id.menu_border_size, borderSizePercent, true);
			break;
		// Apply closes the innermost open panel. In the border menu it first closes the color
		// picker if open, otherwise marks the current size as applied and closes the menu. With
		// nothing open it hides the keyboard and passes a back press to the activity.
		case R.id.bottom_bar_apply_button:
			if (editorCategoriesLayout.getVisibility() == View.VISIBLE) {
				editorView.commitChanges();
				this.hideCategories();
				this.showDefaultMenu();
				this.setBottomBarState(false, 0, 0, 0, false);
			} else if (borderMenuButtons.getVisibility() == View.VISIBLE) {
				if (colorPickerPanel.isVisible()) {
					editorView.commitChanges();
					colorPickerPanel.setVisible(false);
					this.setBottomBarState(true, 50, R.id.menu_border_size, borderSizePercent, true);				
					this.showBorderIcons();
				} else {
					savedBorderSize = borderSizePercent;
					
					borderMenuButtons.setVisibility(View.GONE);
					this.resetBorderButton();
					this.hideBorderMenu();
					this.showDefaultMenu();
					this.setBottomBarState(false, 0, 0, 0, false);
					borderPending = true;
				}
			} else if (substrateMenuButtons.getVisibility() == View.VISIBLE) {
				this.hideSubstrateMenu();
				this.showMenuButtons();
			} else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
				this.hideSubstrateCategories();
				this.showSubstrateMenu();
				editorView.commitChanges();
			} else if (horizontalListView.getVisibility() == View.VISIBLE) {
				this.hideShapeList();
				this.showSubstrateMenu();
			} else {
				editorView.hideKeyboard();
				activity.onBackPressed();
			}
			break;
		// Cancel clears borderPending and redraws with the current border fields, or removes the
		// substrate shape by setting NONE. Every path ends with the main menu shown and no border
		// button selected.
		case R.id.bottom_bar_cross_button:
			if (borderMenuButtons.getVisibility() == View.VISIBLE) {
				borderPending = false;
				this.postBorderRefresh();
				
				if (colorPickerPanel.isVisible())
					colorPickerPanel.setVisible(false);
				this.setBottomBarState(false, 0, 0, 0, false);
				this.hideBorderMenu();		
			} else if (substrateMenuButtons.getVisibility() == View.VISIBLE) {
				editorView.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
				this.hideSubstrateMenu();
			} else if (horizontalListView.getVisibility() == View.VISIBLE) {
				editorView.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
				this.hideShapeList();
				this.showMenuButtons();
				this.setBottomBarState(false, 0, 0, 0, false);
			}
			this.resetBorderButton();
			this.showDefaultMenu();
			break;
		// The dialog entries map by index to LEFT, CENTER and RIGHT, so the order of the
		// font_alignment string array must match.
		case R.id.menu_font_alignment:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.font_alignment));
			builder.setItems(activity.getResources().getStringArray(R.array.font_alignment),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								TextEditorController.this.editorView.setTextAlign(Paint.Align.LEFT);
								break;
							case 1:
								TextEditorController.this.editorView.setTextAlign(Paint.Align.CENTER);
								break;
							case 2:
								TextEditorController.this.editorView.setTextAlign(Paint.Align.RIGHT);
								break;
							}
						}
					});
			alignmentDialog = builder.create();
			alignmentDialog.show();
			break;
		case R.id.menu_substrate: {
			this.hideMenuButtons();
			this.showSubstrateMenu();
			break;
		}			
		// hideSubstrateMenu leaves substrate mode, so it is entered again before the fill
		// categories open on the saved draw type.
		case R.id.menu_substrate_fill: {
				this.hideSubstrateMenu();
				
				editorView.enterSubstrateMode();
				categoriesContainer.setVisibility(View.VISIBLE);
				substrateCategoriesLayout.setVisibility(View.VISIBLE);
				categoriesFrame.setVisibility(View.VISIBLE);
				this.setBottomBarState(false, 0, 0, 0, false);				
				switch (substrateDrawType) {
					case COLOR:
						this.applySubstrateColor();
						break;
					case IMAGE:
						this.applySubstrateTexture();
						break;
					case BLUR:
						this.applySubstrateBlur();
						break;
				}		
			}
			break;
		// Opens the shape list in substrate mode with the saved shape selected and Cancel on the
		// bar.
		case R.id.menu_substrate_shape: {
				this.hideSubstrateMenu();
				editorView.enterSubstrateMode();
				shapeAdapter.setSelectedId(substrateShapeType);

				this.horizontalListView.setVisibility(View.VISIBLE);

				this.selectShape(substrateShapeType);
				this.setBottomBarState(false, 0, 0, 0, true);
			}
			break;
		// Each substrate fill button sets the draw type first, because the apply methods save the
		// ordinal of the current type.
		case R.id.substrate_fill_color:
			substrateDrawType = DrawType.COLOR;
			this.applySubstrateColor();
			break;
		case R.id.substrate_fill_texture:
			substrateDrawType = DrawType.IMAGE;
			this.applySubstrateTexture();			
			break;
		case R.id.substrate_fill_blur:
			substrateDrawType = DrawType.BLUR;
			this.applySubstrateBlur();
			break;
		}
	}

	// shape, texture selection
	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		// Grid items wrap their content in a LinearLayout whose first child carries the texture
		// id; shape list items carry the shape id directly. A tap on the already selected texture
		// closes the categories, while a new texture is applied through PSApplication.execute and
		// the selection is refreshed both at once and again from the callback.
		if (parent instanceof GridView) {
			textureAdapter.setSelectedPosition(position);
			v = ((LinearLayout) v).getChildAt(0);
		}		
		if (editorCategoriesLayout.getVisibility() == View.VISIBLE || substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
			if (v.getId() == R.id.more_textures) {
				Intent i = new Intent(activity, AddOnsSwipeyTabsActivity.class);
				// Pack type 300 and request code 300 open the add-on screen for more textures.
				i.putExtra("packtype", 300);
				activity.startActivityForResult(i, 300);
			} else if (selectedTextureId == v.getId() && editorCategoriesLayout.getVisibility() == View.VISIBLE
					|| substrateTextureId == v.getId() && substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
				this.hideCategories();
				this.showDefaultMenu();				
				this.hideSubstrateCategories();				
			} else {
				final View selectedView = v;
				if (editorCategoriesLayout.getVisibility() == View.VISIBLE) {
					Callback listener = new Callback() {
						@Override
						public void onComplete() {
							selectedTextureId = selectedView.getId();
							TextEditorController.this.applySubstrateShape();
							editorView.setDrawType(DrawType.IMAGE);
							editorView.setTextureId(selectedTextureId);
							editorView.setSubstrateAlpha(substrateAlpha);
							PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(substrateTextureId));
							TextEditorController.this.refreshTextureSelection();							
						}
					};					
					TextureStore.getInstance().getTexture(selectedView.getId()).getPackId();
					PSApplication.execute(listener);				
				} else {
					Callback listener = new Callback() {
						@Override
						public void onComplete() {
							substrateTextureId = selectedView.getId();
							TextEditorController.this.applySubstrateShape();
							editorView.setDrawType(DrawType.IMAGE);
							editorView.setTextureId(substrateTextureId);
							editorView.setSubstrateAlpha(substrateAlpha);
							PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(substrateTextureId));
							TextEditorController.this.refreshTextureSelection();
						}
					};
					TextureStore.getInstance().getTexture(selectedView.getId()).getPackId();
					PSApplication.execute(listener);		
				}
				this.refreshTextureSelection();
			}
		} else if (horizontalListView.getVisibility() == View.VISIBLE) {
			// In the shape list the view id is the shape id, which becomes the saved substrate
			// shape.
			substrateShapeType = v.getId();
			this.selectShape(substrateShapeType);
		}
	}

	/**
	 * Back is left unhandled so the activity receives it. ACTION_MULTIPLE delivers a whole string
	 * at once; single keys act on key up, so key down events return false.
	 */
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return result;
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			editorView.appendText(event.getCharacters());
			result = true;
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			result = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				break;
			case KeyEvent.KEYCODE_DEL:
				// Deleting may leave one line, so the alignment button is hidden unless text is
				// still multiline.
				editorView.deleteChars(1);
				if (!editorView.isMultiline())
					this.setAlignmentButtonVisible(false);
				break;
			case KeyEvent.KEYCODE_ENTER:
				// A new line makes the text multiline, so the alignment button is shown.
				editorView.appendText("\n");
				if (editorView.isMultiline())
					this.setAlignmentButtonVisible(true);
				break;
			default:
				// Keys that print nothing, such as the arrows, give 0 and add no character.
				char c = (char) event.getUnicodeChar();
				if (c != 0)
					editorView.appendText(String.valueOf(c));
				break;
			}
		}
		return result;
	}

	/**
	 * Looks the button up on first use. The menu weight sum is 6 with the button and 5 without, so
	 * the other buttons share the row evenly either way.
	 */
	public final void setAlignmentButtonVisible(boolean visible) {
		if (fontAlignmentButton == null)
			fontAlignmentButton = (ImageView) activity.findViewById(R.id.menu_font_alignment);
		if (visible && fontAlignmentButton != null) {
			LinearLayout menu = (LinearLayout) activity.findViewById(R.id.text_editor_menu_buttons_layout);
			fontAlignmentButton.setVisibility(View.VISIBLE);
			menu.setWeightSum(6);
			menu.invalidate();
		} else if (!visible && fontAlignmentButton != null) {
			LinearLayout menu = (LinearLayout) activity.findViewById(R.id.text_editor_menu_buttons_layout);
			menu.setWeightSum(5);
			fontAlignmentButton.setVisibility(View.GONE);
			menu.invalidate();
		}
	}

	/**
	 * A new border color also restores the last applied size; if that size gives zero width, 50
	 * percent is used instead so the color stays visible.
	 */
	private ColorChangeListener borderColorAction = new ColorChangeListener() {
		public final void onColorChanged(int color) {
			borderColor = color;
			borderSizePercent = savedBorderSize;
			borderWidth = TextEditorController.this.percentToScale(borderSizePercent);
			borderWidth = borderWidth == 0 ? TextEditorController.this.percentToScale(50) : borderWidth;
			TextEditorController.this.postBorderRefresh();
			PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(borderColor));
		}
	};
	
	/**
	 * Replaces fontList with the font store list; the constructor needs it before it picks the
	 * saved font.
	 */
	protected final void loadFontList() {		
		fontList = FontStore.getInstance().getFonts();
	}

	/**
	 * The index is not checked here; callers must pass a position inside fontList.
	 */
	public final void selectFont(int fontIndex) {
		editorView.setTypeface(((CustomFont) fontList.elementAt(fontIndex)).getTypeface());
	}

	/**
	 * Recomputes fillAlpha from the current percent, e.g. 80 * 2.55 = 204, applies the fill,
	 * redraws the border over it and saves the new color.
	 */
	private ColorChangeListener fillColorAction = new ColorChangeListener() {
		public final void onColorChanged(int color) {
			fillColor = color;
			fillAlpha = (int) (fillColorPercent * 2.55f);
			TextEditorController.this.setAlignmentButtonVisible(false);
			editorView.setTextColor(mixAlphaColor(fillAlpha, fillColor));
			TextEditorController.this.postBorderRefresh();
			PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FILL_COLOR", String.valueOf(fillColor));
		}
	};

	/**
	 * Choosing a color switches the substrate to COLOR and clears any blur before the background
	 * color is set.
	 */
	private ColorChangeListener substrateColorAction = new ColorChangeListener() {
		public final void onColorChanged(int color) {
			substrateFillColor = color;
			editorView.setBlurRadius(0);
			editorView.setDrawType(DrawType.COLOR);
			editorView.setBackgroundColor(substrateFillColor);
			TextEditorController.this.postSubstrateRefresh();
			PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(substrateFillColor));
		}
	};

	/**
	 * Unregisters the update receivers, so the closed screen is not kept alive by them.
	 */
	public final void unregisterReceivers() {
		// Only texturesReceiver is checked because both receivers are created together in the
		// constructor.
		if (texturesReceiver != null) {
			PSApplication.getInstance().getApplicationContext().unregisterReceiver(texturesReceiver);
			PSApplication.getInstance().getApplicationContext().unregisterReceiver(shapesReceiver);
		}
	}

	/**
	 * Makes the editor view visible again.
	 */
	public final void showEditor() {
		editorView.setVisibility(View.VISIBLE);
	}

	public final boolean isEditorVisible() {
		return (editorView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Same close order as handleBackPress; returns true only when nothing else was open, after the
	 * editor is hidden and reset, and false whenever one level was closed instead.
	 */
	public final boolean consumeBackPress() {
		boolean consumed = false;
		if (editorCategoriesLayout.getVisibility() == View.VISIBLE) {
			editorView.commitChanges();
			this.hideCategories();
			this.showDefaultMenu();
			this.setBottomBarState(false, 0, 0, 0, false);			
		} else if (borderMenuButtons.getVisibility() == View.VISIBLE) {
			if (colorPickerPanel.isVisible()) {
				editorView.commitChanges();
				colorPickerPanel.setVisible(false);
				this.setBottomBarState(true, 50, R.id.menu_border_size, borderSizePercent, true);				
				this.showBorderIcons();
			} else {
				// Drops border sizes that were not applied; width is recomputed only while
				// borderPending is set, and the border is redrawn either way.
				borderSizePercent = savedBorderSize;
				if (borderPending) {
					borderWidth = this.percentToScale(borderSizePercent);
					this.postBorderRefresh();
				} else
					this.postBorderRefresh();
				this.showDefaultMenu();
				this.setBottomBarState(false, 0, 0, 0, false);
				this.resetBorderButton();
				borderMenuButtons.setVisibility(View.GONE);
			}
		} else if (substrateMenuButtons.getVisibility() == View.VISIBLE) {
			this.hideSubstrateMenu();
			this.showMenuButtons();
			this.resetBorderButton();
		} else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
			this.hideSubstrateCategories();
			this.showSubstrateMenu();
			editorView.commitChanges();
		} else if (horizontalListView.getVisibility() == View.VISIBLE) {
			this.hideShapeList();
			this.showSubstrateMenu();
		} else if (colorPickerPanel.isVisible()) {
			colorPickerPanel.getColorPicker().cancel();
			editorView.commitChanges();
			editorView.invalidate();
			this.showDefaultMenu();
			this.setBottomBarState(false, 0, 0, 0, false);
		} else if (editorView != null && editorView.isEditing()) {
			editorView.stopEditing();
			this.setAlignmentButtonVisible(false);
		} else {
			editorView.setVisibility(View.GONE);
			colorPickerPanel.setVisible(false);
			activity.findViewById(R.id.text_editor_menu_buttons_layout).setVisibility(View.GONE);
			editorView.reset();
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Closes the innermost open panel in the same order as consumeBackPress, but with nothing open
	 * it hides the keyboard and passes the back press to the activity.
	 */
	public final void handleBackPress() {
		if (editorCategoriesLayout.getVisibility() == View.VISIBLE) {
			editorView.commitChanges();
			this.hideCategories();
			this.showDefaultMenu();
			this.setBottomBarState(false, 0, 0, 0, false);
		} else if (borderMenuButtons.getVisibility() == View.VISIBLE) {
			if (colorPickerPanel.isVisible()) {
				editorView.commitChanges();
				colorPickerPanel.setVisible(false);
				this.setBottomBarState(true, 50, R.id.menu_border_size, borderSizePercent, true);				
				this.showBorderIcons();
			} else {
				borderSizePercent = savedBorderSize;
				if (borderPending) {
					borderWidth = this.percentToScale(borderSizePercent);
					this.postBorderRefresh();
				} else
					this.postBorderRefresh();
				this.showDefaultMenu();
				this.setBottomBarState(false, 0, 0, 0, false);
				this.resetBorderButton();
				borderMenuButtons.setVisibility(View.GONE);
			}
		} else if (substrateMenuButtons.getVisibility() == View.VISIBLE) {
			this.hideSubstrateMenu();
			this.showMenuButtons();
			this.resetBorderButton();
		} else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
			this.hideSubstrateCategories();
			this.showSubstrateMenu();
			editorView.commitChanges();
		} else if (horizontalListView.getVisibility() == View.VISIBLE) {
			this.hideShapeList();
			this.showSubstrateMenu();
		} else if (colorPickerPanel.isVisible()) {
			colorPickerPanel.getColorPicker().cancel();
			editorView.commitChanges();
			editorView.invalidate();
			this.showDefaultMenu();
			this.setBottomBarState(false, 0, 0, 0, false);
		} else if (editorView != null && editorView.isEditing()) {
			editorView.stopEditing();
			this.setAlignmentButtonVisible(false);
		} else {
			editorView.hideKeyboard();
			activity.onBackPressed();
		}
	}

	/**
	 * Maps each bar by id. Percent bars add 50 to the progress, so 0 gives 50 percent and 50 gives
	 * 100; alpha bars then multiply by 2.55, e.g. 75 percent gives 191. The blur bar uses the raw
	 * progress as radius. Every change ends with a substrate redraw.
	 */
	@Override
	public final void onScrollBarChanged(CustomScrollBar scrollBar) {
		if (scrollBar.getId() == R.id.menu_border_size) {
			borderSizePercent = scrollBar.getProgress() + 50;
			borderWidth = this.percentToScale(borderSizePercent);
			this.postBorderRefresh();
			this.postEditorRefresh();
		} else if (scrollBar.getId() == R.id.menu_border_transparency) {
			borderTransparencyPercent = scrollBar.getProgress() + 50;
			borderAlpha = (int) (borderTransparencyPercent * 2.55f);			
			this.postBorderRefresh();
			this.postEditorRefresh();
		} else if (scrollBar.getId() == R.id.menu_fill_texture) {
			texturePercent = scrollBar.getProgress() + 50;
			textureAlpha = texturePercent;
			editorView.setTextureAlpha(textureAlpha);
		} else if (scrollBar.getId() == R.id.menu_fill_color) {
			fillColorPercent = scrollBar.getProgress() + 50;
			fillAlpha = (int) (fillColorPercent * 2.55f);
			editorView.setTextColor(mixAlphaColor(fillAlpha, fillColor));
		} else if (scrollBar.getId() == R.id.menu_substrate_alpha) {
			substratePercent = scrollBar.getProgress() + 50;
			substrateAlpha = (int) (substratePercent * 2.55f);			
			editorView.setSubstrateAlpha(substrateAlpha);
		} else if (scrollBar.getId() == R.id.menu_substrate_fill_blur) {
			blurRadius = scrollBar.getProgress();
			editorView.setDrawType(DrawType.BLUR);
			editorView.setBlurRadius(blurRadius);
		}		
		this.postSubstrateRefresh();
	}

	/**
	 * Closes the fill categories, or the color picker inside the border menu, without committing
	 * editor changes.
	 */
	public final void closeActiveMenu() {
		if (editorCategoriesLayout.getVisibility() == View.VISIBLE) {
			this.hideCategories();
			this.showDefaultMenu();
			this.setBottomBarState(false, 0, 0, 0, false);
		} else if (borderMenuButtons.getVisibility() == View.VISIBLE) {
			if (colorPickerPanel.isVisible()) {
				colorPickerPanel.setVisible(false);
				this.setBottomBarState(false, 0, 0, 0, false);
			}
		}
	}

	/**
	 * Nothing to do when a drag starts; only changes are handled.
	 */
	@Override
	public final void onScrollBarStarted(CustomScrollBar scrollBar) {
	}

	/**
	 * Shows the border color and size buttons only while the border menu is visible, since picking
	 * a border color hides them.
	 */
	public final void showBorderIcons() {
		if (borderMenuButtons != null && borderMenuButtons.getVisibility() == View.VISIBLE) {
			activity.findViewById(R.id.menu_border_color).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.menu_border_size).setVisibility(View.VISIBLE);
		}
	}
}
