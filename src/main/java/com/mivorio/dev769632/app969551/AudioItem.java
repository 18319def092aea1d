/*
 * Describes one playlist track and its kind, and is parcelled to move between components.
 * TrackType.parse decides the kind from a name or, failing that, from whether the uri contains
 * "://". isCacheable and matches build on that kind, and AudioService compares items with same to
 * decide between resuming and reloading.
 */
package com.mivorio.dev769632.app969551;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is relative to the playlist's asset folder for an asset and
 * absolute for anything fetched over the network.
 */
public class AudioItem implements Parcelable {

	/**
	 * How a track is reached. Feeds and playlist files are not played themselves: the expander
	 * replaces them with the tracks they list.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE_STREAM, M3U;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isExpandable() {
			return this == M3U;
		}

		/**
		 * Unknown or empty names count as an asset when the uri is relative, else as remote.
		 */
		public static TrackType parse(String name, String uri) {
			if (name != null) {
				for (TrackType type : values()) {
					// The name is trimmed and compared without case: " m3u " gives M3U.
					if (type.name().equalsIgnoreCase(name.trim())) {
						return type;
					}
				}
			}
			// Example: no name and the uri "music/a.mp3" gives ASSET; any uri containing "://"
			// gives REMOTE.
			return isAbsolute(uri) ? REMOTE : ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// trackType is never null after construction, which writeToParcel relies on.
		this.trackType = trackType != null ? trackType : TrackType.parse(null, uri);
	}

	/**
	 * The one empty item, which matches no real track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	static boolean isAbsolute(String uri) {
		// Only the "://" separator counts; a path like "sounds/a.mp3" is relative.
		return uri != null && uri.contains("://");
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isRemote() {
		// Every kind but ASSET, including LIVE_STREAM and M3U.
		return !isAsset();
	}

	/**
	 * Only remote files can be downloaded into the cache; a live stream never ends.
	 */
	public boolean isCacheable() {
		return isRemote() && !trackType.isLiveStream() && !trackType.isExpandable();
	}

	/**
	 * Two items match when they play the same uri as the same kind of track.
	 */
	public boolean matches(AudioItem other) {
		// A null uri matches nothing, not even itself through matches; same still treats one
		// instance as equal to itself.
		return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in a fixed order that createFromParcel reads back in the same order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The null type lets the constructor guess one from the uri; the stored name replaces
			// it below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws on a name that is not one of the constants.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
