/*
 * A named model for the trainer: the DJL translator that moves its inputs and outputs in and out
 * of NDArrays, and the size of its output.
 */
package evo.systems.base.training;

import ai.djl.translate.Translator;

public abstract class TrainableModel<I, O> {

    protected final String name;
    protected final Translator<I, O> translator;
    protected final long outputSize;

    protected TrainableModel(String name, Translator<I, O> translator, long outputSize) {
        this.name = name;
        this.translator = translator;
        this.outputSize = outputSize;
    }
}
