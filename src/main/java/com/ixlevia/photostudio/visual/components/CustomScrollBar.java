/*
 * A SeekBar that listens to itself and forwards the start of a touch and each user-made progress
 * change to the listener it was built with. The end of a drag is not reported.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.widget.SeekBar;

/**
 * A scroll bar that reports the user's drags to a ScrollBarListener.
 */
public class CustomScrollBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	private final ScrollBarListener listener;

	public CustomScrollBar(Context context, int max, int progress, ScrollBarListener listener) {
		super(context);
		setMax(max);
		// Set in the constructor before the self-listener exists, and not fromUser anyway, so the
		// initial progress is never reported.
		setProgress(progress);
		this.listener = listener;
		setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser)
			listener.onScrollBarChanged(this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		listener.onScrollBarStarted(this);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
