// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: the stages of a level frame, fired by the stand-in host.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<StartMain> START_MAIN = Event.create(StartMain.class, handlers -> context -> {
        for (StartMain handler : handlers) handler.startMain(context);
    });
    public static final Event<AfterOpaqueTerrain> AFTER_OPAQUE_TERRAIN = Event.create(AfterOpaqueTerrain.class, handlers -> context -> {
        for (AfterOpaqueTerrain handler : handlers) handler.afterOpaqueTerrain(context);
    });
    public static final Event<CollectSubmits> COLLECT_SUBMITS = Event.create(CollectSubmits.class, handlers -> context -> {
        for (CollectSubmits handler : handlers) handler.collectSubmits(context);
    });
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = Event.create(AfterTranslucentTerrain.class, handlers -> context -> {
        for (AfterTranslucentTerrain handler : handlers) handler.afterTranslucentTerrain(context);
    });
    public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = Event.create(AfterTranslucentFeatures.class, handlers -> context -> {
        for (AfterTranslucentFeatures handler : handlers) handler.afterTranslucentFeatures(context);
    });
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = Event.create(BeforeBlockOutline.class, handlers -> (context, outline) -> {
        boolean draw = true;
        for (BeforeBlockOutline handler : handlers) draw &= handler.beforeBlockOutline(context, outline);
        return draw;
    });
    public static final Event<EndMain> END_MAIN = Event.create(EndMain.class, handlers -> context -> {
        for (EndMain handler : handlers) handler.endMain(context);
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void startMain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterOpaqueTerrain {
        void afterOpaqueTerrain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucentFeatures {
        void afterTranslucentFeatures(LevelRenderContext context);
    }

    /** Returns false to cancel the vanilla outline. outline is the host's outline state, or null. */
    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(LevelRenderContext context, Object outline);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
