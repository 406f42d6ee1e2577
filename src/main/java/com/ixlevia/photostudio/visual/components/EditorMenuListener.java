package com.ixlevia.photostudio.visual.components;

import android.view.View;

/**
 * The one listener that an editor's menu controls hand their taps and drags to.
 */
public interface EditorMenuListener extends View.OnClickListener, ScrollBarListener {
}
