/*
 * Feeds a SizeListener a counting (position, step) pair through a Handler bound to the looper of
 * the thread that builds the ticker. start and restart schedule the first tick after 100 ms, each
 * tick reports and reschedules itself every 300 ms, and stop cancels pending ticks and pauses.
 */
package com.ixlevia.photostudio.utils;

import android.os.Handler;

import com.ixlevia.photostudio.visual.components.SizeListener;

public final class AnimationTicker implements Runnable {
	private boolean paused = false;
	private int position;
	private int step;
	private int cycleLength  = -1;
	private int restartValue = -1;
	private SizeListener listener;
	private Handler handler = new Handler();
	
	public final void stop() {
		position = 0;
		handler.removeCallbacksAndMessages(null);
		paused = true;
	}
	
	/**
	 * n is the cycle length and m the step to fall back to, and wrapping needs both above zero.
	 * For example, start(0, 4, 2) reports (0,0) (1,1) (2,2) (3,3) (0,2) (1,3) (2,2).
	 */
	public final void start(int position, int n, int m) {
		step = 0;
		this.position = position;
		cycleLength   = n;
		restartValue  = m;
		handler.postDelayed(this, 100);
		paused = false;
	}

	public final void setListener(SizeListener listener) {
		this.listener = listener;
	}
	
	public final void restart() {
		position = 0;
		step = 0;
		handler.postDelayed(this, 100);
		paused = false;
	}
	
	@Override
	public final void run() {
		if (!paused) {
			// with a cycle set, the position wraps around and the step falls back to the restart value
			if (cycleLength > 0 && restartValue > 0) {
				position = position % cycleLength;
				if (step >= cycleLength) {
					step = restartValue;
				}
			}
			// There is no null check here, so setListener must be called before the first tick
			// runs.
			listener.onSizeChanged(position, step);
			step++;
			position++;
			handler.postDelayed(this, 300);
		}
	}
}
