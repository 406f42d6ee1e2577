/*
 * Implemented through EditorMenuListener; each call passes the bar itself, so one listener can
 * tell bars apart by id.
 */
package com.ixlevia.photostudio.visual.components;

/**
 * Told when a drag on a scroll bar starts and each time it moves the bar.
 */
public interface ScrollBarListener {
	void onScrollBarChanged(CustomScrollBar scrollBar);

	void onScrollBarStarted(CustomScrollBar scrollBar);
}
