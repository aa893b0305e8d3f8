/*
 * Transport actions a backend dispatches; MediaKeys maps each to one virtual key.
 */
package evo.systems.base.media;

public enum MediaCommand {

	PREVIOUS,
	PLAY_PAUSE,
	NEXT
}
