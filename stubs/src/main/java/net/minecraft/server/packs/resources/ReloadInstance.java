// Stand-in for the host's net.minecraft.server.packs.resources.ReloadInstance: used by the host's part (its start's reload under the loading overlay), not by the mod (see README).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/** One running resource reload; the loading overlay polls it each frame. */
public interface ReloadInstance {
    CompletableFuture<?> done();

    /** The stand-in reports no steps between: nothing until the reload is done. */
    default float getActualProgress() {
        return isDone() ? 1.0F : 0.0F;
    }

    default boolean isDone() {
        return done().isDone();
    }

    /** Throws what failed the reload, if anything did. */
    default void checkExceptions() {
        if (done().isCompletedExceptionally()) done().join();
    }
}
