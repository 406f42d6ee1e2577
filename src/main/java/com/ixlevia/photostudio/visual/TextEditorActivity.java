/*
 * Loads the picture, builds the TextEditorController over it, and sends clicks from the bottom bar
 * and every menu control to that controller. The BACK key goes to controller.handleBackPress, and
 * onBackPressed writes the result and finishes. onDestroy unregisters the controller's receivers,
 * and onActivityResult applies a picked font index and saves it as TEXT_EDITOR_FONT.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.editpic.shop.R;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextEditorController;
import com.ixlevia.photostudio.visual.components.TextEditorHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hosts the text editor on the picture of its intent (a blank one when it has none). Leaving the
 * editor writes the picture with the text on it, as PNG, to the intent's EXTRA_OUTPUT Uri.
 */
public class TextEditorActivity extends Activity implements TextEditorHost {
	/**
	 * Every id must exist in the text_editor layout, or the loop in onCreate throws
	 * NullPointerException.
	 */
	private static final int[] MENU_CONTROLS = {R.id.menu_font_style, R.id.menu_fill, R.id.menu_border, R.id.menu_substrate,
			R.id.menu_font_alignment, R.id.menu_border_color, R.id.menu_border_size, R.id.menu_substrate_fill,
			R.id.menu_substrate_shape, R.id.text_menu_category_color, R.id.text_menu_category_texture,
			R.id.substrate_fill_color, R.id.substrate_fill_texture, R.id.substrate_fill_blur};
	TextEditorController controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_editor);
		controller = new TextEditorController(this, loadPicture(getIntent().getData()));
		((BottomBar) findViewById(R.id.configuration_component_layout)).setMenuListener(controller);
		for (int id : MENU_CONTROLS)
			findViewById(id).setOnClickListener(controller);
	}

	private Bitmap loadPicture(Uri picture) {
		if (picture == null) {
			DisplayMetrics screen = getResources().getDisplayMetrics();
			// With no Uri, the picture is a white bitmap as wide as the screen and half as tall: a
			// 1080 by 2340 screen gives 1080 by 1170.
			Bitmap blank = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels / 2, Bitmap.Config.ARGB_8888);
			blank.eraseColor(Color.WHITE);
			return blank;
		}
		try (InputStream in = getContentResolver().openInputStream(picture)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// An unreadable Uri ends onCreate with an exception.
			throw new IllegalArgumentException("cannot read " + picture, e);
		}
	}

	@Override
	public void onTextEditorInit() {
		findViewById(R.id.text_editor_view).requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK is taken over and consumed; other keys keep their default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		controller.handleBackPress();
		return true;
	}

	/**
	 * Leaves the editor, handing back the picture with the text on it.
	 */
	@Override
	public void onBackPressed() {
		// Without EXTRA_OUTPUT nothing is written, and the activity finishes with whatever result
		// was last set.
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output != null) {
			// getResult draws the layer on a full-size copy of the picture. PNG is lossless, so
			// the quality of 100 has no effect.
			try (OutputStream out = getContentResolver().openOutputStream(output)) {
				((TextEditorComponent) findViewById(R.id.text_editor_view)).getResult().compress(Bitmap.CompressFormat.PNG, 100, out);
				setResult(RESULT_OK, new Intent().setData(output));
			} catch (IOException e) {
				// A failed write reports RESULT_CANCELED, and finish still runs.
				setResult(RESULT_CANCELED);
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		controller.unregisterReceivers();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled font list leaves both the font and the saved setting unchanged. If the extra
		// is missing, index 0, the first FontStore family, is used.
		if (requestCode == 33 && resultCode == RESULT_OK) {
			int font = data.getIntExtra(TextEditorFontSelectionActivity.FONT_INDEX, 0);
			controller.selectFont(font);
			// Saved as a string, the form Settings.getInt parses back.
			PSApplication.getInstance().getSettings().setValue("TEXT_EDITOR_FONT", String.valueOf(font));
		}
	}
}
