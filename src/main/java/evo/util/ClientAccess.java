/*
 * Gives client-side helpers such as rotation modes the client instance as mc and the client's
 * rotation manager. The manager is read on first use, which comes after Evolution.init made it.
 */
package evo.util;

import evo.Evolution;
import evo.systems.base.rotation.RotationManager;

public interface ClientAccess extends MinecraftAccess {
    RotationManager rotationManager = Evolution.getInstance().getRotationManager();
}
