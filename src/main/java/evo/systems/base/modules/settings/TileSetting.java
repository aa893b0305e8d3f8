/*
 * Describes a grid of tiles whose contents come from an external Library that counts, names,
 * paints, applies, shares, adds and removes tiles by index. The setting itself holds only layout
 * hints: tile height, minimum tile width and column count. save and load do nothing, so none of
 * the tile data is written or read through this class; any persistence is left to the Library.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import evo.render.RenderContext;

public class TileSetting extends Setting {
    private final Library library;
    private final float tileHeight;
    private final float minTileWidth;
    /**
     * Stored as given; no range check is done here.
     */
    private final int columns;

    public TileSetting(String name, float tileHeight, float minTileWidth, int columns, Library library) {
        super(name);
        this.library = library;
        this.tileHeight = tileHeight;
        this.minTileWidth = minTileWidth;
        this.columns = columns;
    }

    public int columns() {
        return columns;
    }

    public Library library() {
        return library;
    }

    public float tileHeight() {
        return tileHeight;
    }

    public float minTileWidth() {
        return minTileWidth;
    }

    @Override
    public void save(JsonObject object) {
    }

    @Override
    public void load(JsonObject object) {
    }

    /**
     * User-editable collection of tiles.
     */
    public interface Library {
        int size();

        String name(int index);

        boolean isActive(int index);

        boolean canAdd();

        String suggestedName();

        int maxNameLength();

        void apply(int index);

        void share(int index, ButtonGroupSetting.ActionContext context);

        void remove(int index);

        void add(String name);

        String addHint();

        String shareHint();

        String removeHint();

        void paint(RenderContext render, int index, float x, float y, float w, float h, float scroll, float dt, float time);
    }
}
