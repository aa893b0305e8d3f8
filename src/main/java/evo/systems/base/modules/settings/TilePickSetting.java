/*
 * A mode setting whose options are drawn as tiles by a supplied painter, in one of two kinds
 * chosen by factory. select makes an ordinary choice that saves and loads like its ModeSetting
 * parent. action turns each tile into a button that hands its option to a Consumer, with a
 * Predicate deciding which tiles look active; such settings skip saving, loading and modification
 * tracking. Tile height, minimum width and look are held for the code that draws the tiles.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import evo.render.RenderContext;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class TilePickSetting extends ModeSetting {
    private final TileLook look;
    private final TilePainter painter;
    private final Consumer<String> action;
    private final Predicate<String> activity;
    private final float tileHeight;
    private final float minTileWidth;

    /**
     * Reached only through the factories; select passes null for both action and activity.
     */
    private TilePickSetting(String name, TileLook look, float tileHeight, float minTileWidth,
                            TilePainter painter, Consumer<String> action, Predicate<String> activity,
                            String... options) {
        super(name, options);
        this.look = look;
        this.painter = painter;
        this.action = action;
        this.activity = activity;
        this.tileHeight = tileHeight;
        this.minTileWidth = minTileWidth;
    }

    public static TilePickSetting select(String name, TileLook look, float tileHeight, float minTileWidth,
                                         TilePainter painter, String... options) {
        return new TilePickSetting(name, look, tileHeight, minTileWidth, painter, null, null, options);
    }

    public static TilePickSetting action(String name, TileLook look, float tileHeight, float minTileWidth,
                                         TilePainter painter, Consumer<String> action, Predicate<String> activity,
                                         String... options) {
        return new TilePickSetting(name, look, tileHeight, minTileWidth, painter, action, activity, options);
    }

    /** Option acts as a button. Such tiles never take part in config. */
    public boolean isAction() {
        return action != null;
    }

    public boolean isActive(String option) {
        if (isAction()) {
            // For action tiles, a missing predicate means no tile is ever active.
            return activity != null && activity.test(option);
        }
        return is(option);
    }

    /**
     * Returns the first option in list order that isActive accepts, or null when none does.
     */
    public String activeValue() {
        for (ModeSetting.Value value : getValues()) {
            if (isActive(value.getName())) return value.getName();
        }
        return null;
    }

    public void pick(String option) {
        // In action mode a pick runs the consumer and leaves the selected mode unchanged.
        if (action != null) {
            action.accept(option);
            return;
        }

        set(option);
    }

    public void paint(RenderContext render, String option, float x, float y, float w, float h, float scroll, float dt, float time) {
        painter.paint(render, option, x, y, w, h, scroll, dt, time);
    }

    public TileLook look() {
        return look;
    }

    public float tileHeight() {
        return tileHeight;
    }

    public float minTileWidth() {
        return minTileWidth;
    }

    @Override
    public void save(JsonObject object) {
        // Action settings write nothing, so their options never reach the config.
        if (!isAction()) super.save(object);
    }

    @Override
    public void load(JsonObject object) {
        if (!isAction()) super.load(object);
    }

    @Override
    public boolean isModified() {
        return !isAction() && super.isModified();
    }

    public enum TileLook {
        CARD,
        SWATCH
    }

    @FunctionalInterface
    public interface TilePainter {
        void paint(RenderContext render, String option, float x, float y, float w, float h, float scroll, float dt, float time);
    }
}
