/*
 * Looks up a player's cape texture by scoreboard name in the shared CosmeticManager, gates drawing
 * on the global enabled flag and the player's visibility, and classifies the cosmos and holy capes
 * as shader capes.
 */
package evo.systems.cosmetic;

import evo.systems.cosmetic.animation.AnimationRegistry;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

public final class CapeResolver {

    private CapeResolver() {}

    public static Identifier resolve(AbstractClientPlayer player) {
        if (player == null) return null;
        AnimationRegistry.tick();
        return CosmeticManager.getInstance().getCape(player.getScoreboardName());
    }

    public static boolean shouldRender(AbstractClientPlayer player) {
        // The checks short-circuit left to right, so resolve and its AnimationRegistry.tick call
        // only run for a non-null, visible player while cosmetics are enabled.
        return CosmeticManager.getInstance().isEnabled()
                && player != null
                && !player.isInvisible()
                && resolve(player) != null;
    }

    public static boolean isShaderCape(Identifier cape) {
        return cape != null && (cape.equals(CapeCatalog.cosmosCape())
                || cape.equals(CapeCatalog.holyCape()));
    }

    public static boolean isHolyCape(Identifier cape) {
        return cape != null && cape.equals(CapeCatalog.holyCape());
    }
}
