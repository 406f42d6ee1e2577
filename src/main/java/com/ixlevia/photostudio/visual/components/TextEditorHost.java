package com.ixlevia.photostudio.visual.components;

/**
 * The activity that hosts the text editor.
 */
public interface TextEditorHost {
	/**
	 * Called once the editor view holds the picture: the host gives it the key focus.
	 */
	void onTextEditorInit();
}
