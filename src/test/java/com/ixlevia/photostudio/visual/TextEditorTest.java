/*
 * Robolectric tests that drive the text editor as a user would. Each test judges the outcome by
 * the saved settings, by which views are visible and by the pixels of the editor's rendered
 * bitmap. Every test calls open() first, which writes a 200 × 100 grey picture, launches the
 * editor on it and types Hi. The helpers tap, key, item and drag act on views and then run the
 * main looper, so posted work is done before any assertion. Screens the editor starts are built by
 * hand, and their results are delivered with receiveResult.
 */
package com.ixlevia.photostudio.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.editpic.shop.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.core.Settings;
import com.ixlevia.photostudio.utils.IntentActions;
import com.ixlevia.photostudio.utils.PackHelper;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.picframes.visual.components.frames.ColorPickerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorTest {
	/**
	 * A fresh folder for each test holds the picture and the result file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ActivityController<TextEditorActivity> screen;
	private TextEditorActivity activity;
	private File result;

	/**
	 * Values written here before open() are the ones the activity picks up at start-up, as
	 * restoresSavedChoicesAndResetsBadOnes relies on.
	 */
	private Settings settings() {
		return PSApplication.getInstance().getSettings();
	}

	private void open() throws Exception {
		File picture = new File(folder.getRoot(), "picture.png");
		// A uniform grey picture means any pixel of another colour comes from the editor's
		// drawing.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		result = new File(folder.getRoot(), "result.png");
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(picture)).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(result));
		screen = Robolectric.buildActivity(TextEditorActivity.class, intent).setup();
		activity = screen.get();
		idle();
		// Every test starts with the text Hi, which later checks build on, such as the font
		// screen's text extra and Hiyo.
		type("Hi");
	}

	private static void idle() {
		// Runs main-looper tasks that are due within one second of fake time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void type(String text) {
		// getEvents turns each character into key down and key up events for the activity.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			activity.dispatchKeyEvent(key);
		idle();
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).isShown();
	}

	private void tap(int id) {
		// performClick runs the listener even when the view is hidden, so tests check visibility
		// separately with shown().
		view(id).performClick();
		idle();
	}

	private static void item(AdapterView list, int position) {
		// Builds the item's view from the adapter and clicks it with the adapter's id, as a tap on
		// the list would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	private ColorPickerLayout picker() {
		ViewGroup root = (ViewGroup) view(R.id.root_layout);
		// Finds the picker by position: it must be the first child of the last child of
		// root_layout.
		return (ColorPickerLayout) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
	}

	/** Drags the bottom bar's scroll bar with this id to progress. */
	private void drag(int id, int progress) {
		View bar = ((ViewGroup) view(R.id.configuration_component_layout)).findViewById(id);
		// Treats progress 50 as the full track. On a 300-pixel track with no padding, 25 lands at
		// x = 150. The bar gets a press and a release at that x, with no move in between.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / 50f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x, 5, 0));
		idle();
	}

	private static ListView list(Activity screen) {
		// The font and add-ons screens both show a ListView as the first child of their content
		// view.
		return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private Bitmap drawn() {
		// Returns the editor's rendered bitmap; tests compare successive ones with sameAs.
		return ((TextEditorComponent) view(R.id.text_editor_view)).getResult();
	}

	private int count(int color) {
		Bitmap bitmap = drawn();
		int found = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				found += bitmap.getPixel(x, y) == color ? 1 : 0;
		return found;
	}

	@Test
	public void opensOnThePictureWithTheMenuAndTheBottomBar() throws Exception {
		open();
		assertTrue(shown(R.id.text_editor_menu_buttons_layout) && shown(R.id.menu_shadow));
		assertFalse(shown(R.id.menu_font_alignment));
		// The bar's children must come in this order, with an unnamed child at index 4 just before
		// apply.
		int[] bar = {R.id.menu_zero_angle, R.id.menu_straight_angle, R.id.menu_align_vertical, R.id.menu_align_horizontal, View.NO_ID,
				R.id.bottom_bar_apply_button};
		ViewGroup bottomBar = (ViewGroup) view(R.id.configuration_component_layout);
		assertEquals(bar.length, bottomBar.getChildCount());
		for (int i = 0; i < bar.length; i++)
			assertEquals(bar[i], bottomBar.getChildAt(i).getId());
		// The rendered bitmap keeps the picture's width of 200, and the default drawing contains
		// pure white pixels.
		assertEquals(200, drawn().getWidth());
		assertTrue(count(Color.WHITE) > 0);
	}

	@Test
	public void restoresSavedChoicesAndResetsBadOnes() throws Exception {
		// With pack 2 removed, the saved texture 4 is reset to -1 and the textured draw type to 0.
		// Font 99 is reset to 0, while the red fill is kept and leaves no white in the drawing.
		PackHelper.getInstance().setPackRemoved(2, true);
		settings().setValue("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", "4");
		settings().setValue("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", "1");
		settings().setValue("TEXT_EDITOR_FONT", "99");
		settings().setValue("TEXT_EDITOR_FILL_COLOR", String.valueOf(Color.RED));
		open();
		assertEquals("-1", String.valueOf(settings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")));
		assertEquals(0, settings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"));
		assertEquals(0, settings().getInt("TEXT_EDITOR_FONT"));
		// Unset colours are filled in: the border colour gets a value that isValidColor accepts,
		// as colourRules shows, and the substrate fill becomes black.
		assertEquals(-44204, settings().getInt("TEXT_EDITOR_BORDER_COLOR"));
		assertEquals(Color.BLACK, settings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
		assertTrue(count(Color.RED) > 0);
		assertEquals(0, count(Color.WHITE));
	}

	@Test
	public void keysEditTheTextAndBackGoesToTheActivity() throws Exception {
		open();
		// Enter starts a second line, which shows the alignment button; deleting the line break
		// hides it again.
		key(KeyEvent.KEYCODE_ENTER);
		assertTrue(shown(R.id.menu_font_alignment));
		key(KeyEvent.KEYCODE_DEL);
		assertFalse(shown(R.id.menu_font_alignment));
		// A multi-character key event appends its characters to the text.
		activity.dispatchKeyEvent(new KeyEvent(0, "yo", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		assertEquals("Hiyo", ((TextEditorComponent) view(R.id.text_editor_view)).getText());
		// With no panel open, back finishes the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFontPickedOnTheFontScreenIsAppliedAndSaved() throws Exception {
		open();
		Bitmap before = drawn();
		tap(R.id.menu_font_style);
		// The font screen is started for result with request code 33 and the current text. Picking
		// item 2 there finishes that screen, and once its result is delivered the editor saves
		// font 2 and redraws.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(33, started.requestCode);
		assertEquals("Hi", started.intent.getStringExtra("text"));
		Activity fonts = Robolectric.buildActivity(TextEditorFontSelectionActivity.class, started.intent).setup().get();
		item(list(fonts), 2);
		assertTrue(fonts.isFinishing());
		shadowOf(activity).receiveResult(started.intent, shadowOf(fonts).getResultCode(), shadowOf(fonts).getResultIntent());
		idle();
		assertEquals(2, settings().getInt("TEXT_EDITOR_FONT"));
		assertFalse(before.sameAs(drawn()));
	}

	@Test
	public void theAlignmentDialogAlignsTheLines() throws Exception {
		open();
		// Two lines are needed so that left and right alignment produce different pictures.
		key(KeyEvent.KEYCODE_ENTER);
		type("there");
		tap(R.id.menu_font_alignment);
		// Alignment is chosen in an alert dialog, where items 0 and 2 give different drawings.
		item(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
		Bitmap left = drawn();
		tap(R.id.menu_font_alignment);
		item(ShadowAlertDialog.getLatestAlertDialog().getListView(), 2);
		assertFalse(left.sameAs(drawn()));
	}

	@Test
	public void rotatesAndCentresTheText() throws Exception {
		open();
		Bitmap start = drawn();
		// A straight angle changes the drawing, and zero angle restores it exactly.
		tap(R.id.menu_straight_angle);
		assertFalse(start.sameAs(drawn()));
		tap(R.id.menu_zero_angle);
		assertTrue(start.sameAs(drawn()));
		View editor = view(R.id.text_editor_view);
		// A drag from (100, 100) to (150, 130) moves the text away from its starting place.
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 150, 130, 0));
		editor.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 150, 130, 0));
		assertFalse(start.sameAs(drawn()));
		// Vertical alignment alone does not restore the starting picture, but adding horizontal
		// alignment does, so the text starts centred both ways.
		tap(R.id.menu_align_vertical);
		assertFalse(start.sameAs(drawn()));
		tap(R.id.menu_align_horizontal);
		assertTrue(start.sameAs(drawn()));
	}

	@Test
	public void aPickedFillColourColoursTheTextAndTheBarSetsItsAlpha() throws Exception {
		open();
		tap(R.id.menu_fill);
		assertTrue(picker().isShown());
		// Item 2 picks COLORS[2], which is both saved and drawn; dragging the fill bar to 0 then
		// leaves no pixel of that exact colour.
		item(picker(), 2);
		assertEquals(0xFFF44336, settings().getInt("TEXT_EDITOR_FILL_COLOR"));
		assertTrue(count(0xFFF44336) > 0);
		drag(R.id.menu_fill_color, 0);
		assertEquals(0, count(0xFFF44336));
	}

	@Test
	public void aPickedTextureIsDrawnAndMoreOpensTheAddOns() throws Exception {
		open();
		tap(R.id.menu_fill);
		tap(R.id.text_menu_category_texture);
		GridView grid = (GridView) view(R.id.grid_view);
		// Seven cells: the six textures of both packs plus a last cell. Tapping that last cell,
		// index 6, starts the add-ons screen with request code 300 and pack type 300.
		assertEquals(7, grid.getCount());
		Bitmap plain = drawn();
		item(grid, 1);
		Bitmap textured = drawn();
		assertFalse(plain.sameAs(textured));
		// The texture bar changes an already textured drawing.
		drag(R.id.menu_fill_texture, 0);
		assertFalse(textured.sameAs(drawn()));
		item(grid, 6);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(300, started.requestCode);
		assertEquals(300, started.intent.getIntExtra("packtype", 0));
	}

	@Test
	public void removingAPackOnTheAddOnsScreenTakesItOutOfTheGrid() throws Exception {
		open();
		tap(R.id.menu_fill);
		tap(R.id.text_menu_category_texture);
		// The add-ons screen is built by hand while the editor's grid stays open, and it lists
		// both packs.
		Activity addOns = Robolectric.buildActivity(AddOnsSwipeyTabsActivity.class, new Intent().putExtra("packtype", 300)).setup().get();
		ListView packs = list(addOns);
		assertEquals(2, packs.getCount());
		// Item 0 toggles pack 1. Once it is removed, the grid drops to 4 cells, pack 2's three
		// plus the last cell; a second tap brings back all 7.
		item(packs, 0);
		assertTrue(PackHelper.getInstance().isPackRemoved(1));
		assertEquals(4, ((GridView) view(R.id.grid_view)).getCount());
		item(packs, 0);
		assertEquals(7, ((GridView) view(R.id.grid_view)).getCount());
	}

	@Test
	public void theBorderMenuSetsTheOutlineAndItsColour() throws Exception {
		// A white border colour saved beforehand is replaced by black as soon as the border menu
		// opens.
		settings().setValue("TEXT_EDITOR_BORDER_COLOR", String.valueOf(Color.WHITE));
		open();
		Bitmap plain = drawn();
		tap(R.id.menu_border);
		assertEquals(Color.BLACK, settings().getInt("TEXT_EDITOR_BORDER_COLOR"));
		assertTrue(shown(R.id.bottom_bar_cross_button) && shown(R.id.menu_border_color));
		Bitmap outlined = drawn();
		assertFalse(plain.sameAs(outlined));
		// Both a size of 25 and a picked colour change the drawing; while the picker is open, the
		// border colour button is hidden.
		drag(R.id.menu_border_size, 25);
		Bitmap wide = drawn();
		assertFalse(outlined.sameAs(wide));
		tap(R.id.menu_border_color);
		assertTrue(picker().isShown());
		assertFalse(shown(R.id.menu_border_color));
		item(picker(), 2);
		assertEquals(0xFFF44336, settings().getInt("TEXT_EDITOR_BORDER_COLOR"));
		Bitmap red = drawn();
		drag(R.id.menu_border_transparency, 0);
		assertFalse(red.sameAs(drawn()));
		// Apply closes only the picker; the cross then returns to the main menu.
		tap(R.id.bottom_bar_apply_button);
		assertFalse(picker().isShown());
		assertTrue(shown(R.id.menu_border_color));
		tap(R.id.bottom_bar_cross_button);
		assertTrue(shown(R.id.menu_fill) && !shown(R.id.text_border_menu_buttons_layout));
	}

	@Test
	public void aPickedShapeIsDrawnAndSavedAndCancelRemovesIt() throws Exception {
		open();
		Bitmap plain = drawn();
		tap(R.id.menu_substrate);
		tap(R.id.menu_substrate_shape);
		// Shape 1 from the horizontal list is saved and drawn in the default black substrate fill.
		item((AdapterView) view(R.id.horizontal_list_view), 1);
		assertEquals(1, settings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE"));
		assertTrue(count(Color.BLACK) > 0);
		// The cross removes the shape, giving back the exact plain drawing, and closes the list.
		tap(R.id.bottom_bar_cross_button);
		assertTrue(plain.sameAs(drawn()));
		assertFalse(shown(R.id.horizontal_list_view));
	}

	@Test
	public void theSubstrateFillsWithColourTextureOrBlur() throws Exception {
		open();
		tap(R.id.menu_substrate);
		tap(R.id.menu_substrate_fill);
		// Substrate fill item 6 saves COLORS[6] and draws it.
		item(picker(), 6);
		assertEquals(0xFF2196F3, settings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
		Bitmap coloured = drawn();
		assertTrue(count(0xFF2196F3) > 0);
		// Blur sets draw type 2, and at blur 20 no pixel of the exact colour remains; picking
		// colour fill again gives back the exact coloured drawing.
		tap(R.id.substrate_fill_blur);
		assertEquals(2, settings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"));
		drag(R.id.menu_substrate_fill_blur, 20);
		assertEquals(0, count(0xFF2196F3));
		tap(R.id.substrate_fill_color);
		assertTrue(coloured.sameAs(drawn()));
		// Texture fill sets draw type 1 and texture id 1, and none of the colour is left; the
		// alpha bar then changes the textured drawing.
		tap(R.id.substrate_fill_texture);
		assertEquals(1, settings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE"));
		assertEquals(1, settings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID"));
		assertEquals(0, count(0xFF2196F3));
		Bitmap textured = drawn();
		drag(R.id.menu_substrate_alpha, 0);
		assertFalse(textured.sameAs(drawn()));
	}

	@Test
	public void theShadowButtonTogglesTheShadow() throws Exception {
		open();
		Bitmap plain = drawn();
		tap(R.id.menu_shadow);
		assertFalse(plain.sameAs(drawn()));
		// A second tap gives back the exact plain drawing.
		tap(R.id.menu_shadow);
		assertTrue(plain.sameAs(drawn()));
	}

	@Test
	public void backClosesAPanelAndApplyHandsBackThePictureWithTheText() throws Exception {
		open();
		tap(R.id.menu_fill);
		// Back first closes the open fill panel, without finishing the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing() || shown(R.id.text_editor_categories));
		// Apply finishes with RESULT_OK and the output URI. The saved file keeps the picture's
		// width, and its centre pixel differs from its grey corner, so the text was drawn into it.
		tap(R.id.bottom_bar_apply_button);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(result), shadowOf(activity).getResultIntent().getData());
		Bitmap saved = BitmapFactory.decodeFile(result.getPath());
		assertTrue(saved.getWidth() == 200 && saved.getPixel(100, 50) != saved.getPixel(0, 0));
	}

	@Test
	public void hostCallsClosePanelsOneByOneThenTheEditor() throws Exception {
		open();
		tap(R.id.menu_border);
		tap(R.id.menu_border_color);
		// Each consumeBackPress closes one level and returns false: first the picker, then the
		// border menu. With only the main menu left, it hides the editor and returns true.
		assertFalse(activity.controller.consumeBackPress());
		assertTrue(shown(R.id.menu_border_color) && !picker().isShown());
		assertFalse(activity.controller.consumeBackPress());
		assertTrue(shown(R.id.menu_fill));
		assertTrue(activity.controller.consumeBackPress());
		assertFalse(activity.controller.isEditorVisible());
		// showEditor brings the editor back, and closeActiveMenu closes both the fill panel and
		// its picker in a single call.
		activity.controller.showEditor();
		assertTrue(activity.controller.isEditorVisible());
		tap(R.id.menu_fill);
		activity.controller.closeActiveMenu();
		assertFalse(shown(R.id.text_editor_categories) || picker().isShown());
		activity.controller.setAlignmentButtonVisible(true);
		assertTrue(shown(R.id.menu_font_alignment));
	}

	@Test
	public void broadcastsChangeWhatTheEditorShows() throws Exception {
		open();
		Bitmap plain = drawn();
		// A shapes broadcast reaches the receiver's non-texture branch and changes the picture.
		activity.sendBroadcast(new Intent(IntentActions.ACTION_SHAPES_CHANGED));
		idle();
		assertFalse(plain.sameAs(drawn()));
		tap(R.id.menu_substrate);
		tap(R.id.menu_substrate_fill);
		tap(R.id.substrate_fill_texture);
		// With the substrate texture grid open, removing pack 1 and broadcasting a textures change
		// shrinks the grid to 4 cells.
		PackHelper.getInstance().setPackRemoved(1, true);
		activity.sendBroadcast(new Intent(IntentActions.ACTION_TEXTURES_CHANGED));
		idle();
		assertEquals(4, ((GridView) view(R.id.grid_view)).getCount());
		// After the activity is destroyed, no receiver for the shapes action remains on the
		// application.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(PSApplication.getInstance()).getReceiversForIntent(new Intent(IntentActions.ACTION_SHAPES_CHANGED)).isEmpty());
	}

	@Test
	public void colourRules() {
		// Zero, being fully transparent, fails the check; the value an unset border colour gets
		// passes it.
		assertFalse(ColorPickerLayout.isValidColor(0));
		assertTrue(ColorPickerLayout.isValidColor(-44204));
		// Each contrast colour differs from its input, including the greys near the threshold.
		for (int color : new int[] {Color.WHITE, Color.BLACK, Color.GRAY, 0xFF808080, Color.YELLOW, Color.BLUE})
			assertNotEquals(color, ColorPickerLayout.getContrastColor(color));
		// A bare picker with no screen around it; the listener records the last colour it is told.
		ColorPickerLayout picker = new ColorPickerLayout(PSApplication.getInstance());
		final int[] told = new int[1];
		picker.setColorListener(color -> told[0] = color);
		picker.setSelectedColor(Color.RED);
		// Item 6 reports COLORS[6], and cancel reports red, the colour that was set before the
		// tap.
		item(picker, 6);
		assertEquals(0xFF2196F3, told[0]);
		picker.cancel();
		assertEquals(Color.RED, told[0]);
	}
}
