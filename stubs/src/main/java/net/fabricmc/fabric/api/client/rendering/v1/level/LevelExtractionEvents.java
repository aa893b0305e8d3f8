// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents: fired by the stand-in host each frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelExtractionEvents {
    public static final Event<EndExtraction> END_EXTRACTION = Event.create(EndExtraction.class, handlers -> () -> {
        for (EndExtraction handler : handlers) handler.endExtraction();
    });

    private LevelExtractionEvents() {
    }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction();
    }
}
