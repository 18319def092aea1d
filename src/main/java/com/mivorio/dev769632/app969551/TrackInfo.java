/*
 * Holds the listener counts, status, bitrate and song title read from one status page as final
 * public fields. Only code in this package can build one. A single shared instance, with every
 * number 0 and an empty title, marks the absence of details.
 */
package com.mivorio.dev769632.app969551;

/**
 * What a Shoutcast server's status page (7.html) tells about a live stream. The screens compare
 * against empty() by reference: it stands for "no stream details".
 */
public final class TrackInfo {

	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	TrackInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so callers of getSongTitle never need a null check.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The one empty instance.
	 */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * Never null; empty when the server names no song.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
