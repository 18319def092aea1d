/*
 * Repeats a given tick on the main looper every INTERVAL_MILLIS while running. start posts the
 * first tick one interval later, and each tick re-posts the loop. stop clears the flag and drops
 * the pending post, so no further tick runs.
 */
package com.mivorio.dev769632.app969551;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread about every half second between start and stop. Starting a
 * running blinker changes nothing.
 */
public class Blinker {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
