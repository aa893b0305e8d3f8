/*
 * The speech models offered in the settings, with the label shown there and the model file they
 * are downloaded to. byLabel maps a label back and falls back to the smallest model.
 */
package evo.systems.base.media.whisper;

public enum WhisperModel {
    BASE("Base", "ggml-base-q5_1.bin"),
    SMALL("Small", "ggml-small-q5_1.bin");

    private final String label;
    private final String fileName;

    WhisperModel(String label, String fileName) {
        this.label = label;
        this.fileName = fileName;
    }

    public String label() {
        return label;
    }

    public String fileName() {
        return fileName;
    }

    public static WhisperModel byLabel(String label) {
        for (WhisperModel model : values()) {
            if (model.label.equals(label)) {
                return model;
            }
        }
        return BASE;
    }
}
