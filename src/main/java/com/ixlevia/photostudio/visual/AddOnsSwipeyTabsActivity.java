/*
 * Gathers the distinct pack ids of all textures into packs and lists one row per pack with its
 * removed state. A tap flips that pack's flag through PackHelper, rebuilds the rows and broadcasts
 * ACTION_TEXTURES_CHANGED.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixlevia.photostudio.utils.IntentActions;
import com.ixlevia.photostudio.utils.PackHelper;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.data.TextureStore;

import java.util.Vector;

/**
 * The add-on packs of the "packtype" extra (300: the texture packs, which ship with the app). A
 * tap removes an installed pack or adds a removed one, and tells the open editor.
 */
public class AddOnsSwipeyTabsActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Pack ids in first-seen order without duplicates; row i always describes packs.get(i).
	 */
	private final Vector<Integer> packs = new Vector<Integer>();
	private ArrayAdapter<String> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any other packtype leaves packs empty, so the list shows no rows.
		if (getIntent().getIntExtra("packtype", 0) == 300)
			for (Object texture : TextureStore.getInstance().getTextures(false))
				if (!packs.contains(((Texture) texture).getPackId()))
					packs.add(((Texture) texture).getPackId());
		rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		showPacks();
		ListView list = new ListView(this);
		list.setAdapter(rows);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	private void showPacks() {
		rows.clear();
		for (int pack : packs)
			rows.add("Texture pack " + pack + (PackHelper.getInstance().isPackRemoved(pack) ? ": removed, tap to add" : ": installed, tap to remove"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int pack = packs.get(position);
		// Writes the negation of the current flag, so each tap toggles it.
		PackHelper.getInstance().setPackRemoved(pack, !PackHelper.getInstance().isPackRemoved(pack));
		showPacks();
		// Sent after the new flag is stored, so a receiver that reads PackHelper sees it.
		sendBroadcast(new Intent(IntentActions.ACTION_TEXTURES_CHANGED));
	}
}
