/*
 * Turns a millisecond count into a clock-style duration, with US digits whatever the device
 * locale.
 */
package com.mivorio.dev769632.app969551;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. For example 0 gives
 * "0:00", 65000 gives "1:05" and 3725000 gives "1:02:05".
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Partial seconds are dropped, not rounded: 1999 gives 1 second, so "0:01".
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
