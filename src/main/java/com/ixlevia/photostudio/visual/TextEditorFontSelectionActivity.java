/*
 * Builds a ListView over FontStore's fonts whose adapter rewrites each row after the base adapter
 * fills it. Each row shows the "text" extra, or the font name when that extra is null or empty, in
 * the font's typeface. A tap returns RESULT_OK with the row position under FONT_INDEX and
 * finishes.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.utils.FontStore;

import java.util.Vector;

/**
 * Lists the fonts, each row showing the editor's text (or the font's name) in that font. A tap
 * hands back the font's index.
 */
public class TextEditorFontSelectionActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Package-private, so TextEditorActivity reads the result under the same key.
	 */
	static final String FONT_INDEX = "font";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String text = getIntent().getStringExtra("text");
		final Vector fonts = FontStore.getInstance().getFonts();
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_1, fonts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				CustomFont font = (CustomFont) fonts.get(position);
				row.setText(text == null || text.isEmpty() ? font.getName() : text);
				row.setTypeface(font.getTypeface());
				return row;
			}
		});
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is the FontStore index, since the rows keep getFonts order.
		setResult(RESULT_OK, new Intent().putExtra(FONT_INDEX, position));
		finish();
	}
}
