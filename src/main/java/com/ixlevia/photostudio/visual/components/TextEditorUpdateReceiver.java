/*
 * Keeps an open text editor in step with app broadcasts. A textures-changed action redraws the
 * texture grid and its selection, but only while that grid is visible. Every other action
 * re-applies the substrate shape and posts a refresh.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.editpic.shop.R;
import com.ixlevia.photostudio.utils.IntentActions;

/**
 * Keeps an open text editor in step with texture and shape changes made elsewhere in the app.
 */
public class TextEditorUpdateReceiver extends BroadcastReceiver {
	private final TextEditorController controller;

	public TextEditorUpdateReceiver(TextEditorController controller) {
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (IntentActions.ACTION_TEXTURES_CHANGED.equals(intent.getAction())) {
			// The open grid, fill or substrate, shows the packs as they now are and marks the
			// texture of whichever is open.
			if (controller.activity.findViewById(R.id.grid_view).getVisibility() == View.VISIBLE) {
				controller.showTextureGrid(-1);
				controller.refreshTextureSelection();
			}
		} else {
			// Any action other than textures-changed lands here, so whatever filter the receiver
			// is registered with decides which actions reach this branch.
			controller.applySubstrateShape();
			controller.postSubstrateRefresh();
		}
	}
}
