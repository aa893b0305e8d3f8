/*
 * Trainable model from float arrays to float arrays, built on a FloatTranslator.
 */
package evo.systems.base.training;

public class AimModel extends TrainableModel<float[], float[]> {

    public AimModel(String name) {
        super(name, new FloatTranslator(), 2L);
    }
}
