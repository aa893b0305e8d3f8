/*
 * Owns the trainer's models; Evolution.init creates it once.
 */
package evo.systems.base.training;

public class DeepLearningManager {

    private final AimModel aimModel = new AimModel("aim");
}
