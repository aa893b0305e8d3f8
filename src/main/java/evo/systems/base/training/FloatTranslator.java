/*
 * Moves float arrays in and out of DJL: the input becomes a single NDArray, and the first output
 * array is read back as floats.
 */
package evo.systems.base.training;

import ai.djl.ndarray.NDList;
import ai.djl.translate.Translator;
import ai.djl.translate.TranslatorContext;

public class FloatTranslator implements Translator<float[], float[]> {

    @Override
    public NDList processInput(TranslatorContext ctx, float[] input) {
        return new NDList(ctx.getNDManager().create(input));
    }

    @Override
    public float[] processOutput(TranslatorContext ctx, NDList output) {
        return output.get(0).toFloatArray();
    }
}
