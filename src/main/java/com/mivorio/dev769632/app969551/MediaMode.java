/*
 * Names the two ways a remote track is delivered to the player.
 */
package com.mivorio.dev769632.app969551;

/**
 * How remote tracks reach the player: streamed while playing, or downloaded into the audio cache
 * first.
 */
public enum MediaMode {
	STREAM,
	DOWNLOAD
}
