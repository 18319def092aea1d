/*
 * Lets a player report whether it can currently perform a control; seeking is the only one.
 */
package com.mivorio.dev769632.app969551;

/**
 * The controls a player offers at a given moment. A player that is still preparing, or one
 * playing a live stream, cannot seek.
 */
public interface PlayerControls {
	enum Control {
		SEEK_TO
	}

	boolean supports(Control control);
}
