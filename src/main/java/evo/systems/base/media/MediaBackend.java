/*
 * Contract for polling media state, sending transport commands, loading artwork and closing.
 */
package evo.systems.base.media;

public interface MediaBackend {

	MediaSnapshot poll();

	void dispatch(MediaCommand command);

	byte[] loadArtwork(MediaSnapshot snapshot);

	void close();
}
