/*
 * Carries a file's title, artist, album and year together as one immutable value; the constructor
 * stores each argument unchanged, nulls included.
 */
package com.mivorio.dev769632.app969551;

/**
 * The tags read from a file: any of them may be null when the file does not carry it.
 */
public final class TrackMetadata {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
