package evo.systems.base.media;

/**
 * Receives one buffer of audio samples.
 */
@FunctionalInterface
public interface PcmSink {

    /**
     * Accepts one buffer of samples.
     *
     * @param mono   the samples
     * @param length how many leading samples of {@code mono} are valid
     * @param rate   the frame rate those samples were captured at
     */
    void accept(float[] mono, int length, int rate);
}
