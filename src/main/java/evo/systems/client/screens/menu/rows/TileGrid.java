/*
 * Stateless helpers used in order: perRow picks the column count, tileWidth sizes the cells, tileX
 * and tileY place each index row by row, and rows and height give the grid's total size.
 */
package evo.systems.client.screens.menu.rows;

/**
 * Pure geometry for the boxed mode settings: how many tiles per row and where
 * each one sits.
 *
 * <p>The column count is derived from the panel's own width rather than fixed.
 */
public final class TileGrid {

    public static final float GAP = 3f;

    private TileGrid() {
    }

    /**
     * The number of columns that fit {@code inner} pixels, honouring the
     * configured cap. Never below one: a panel too narrow for a single tile
     * still shows the setting.
     */
    public static int perRow(float inner, int columns, float minTileWidth) {
        int max = Math.max(1, columns);
        // Solving  inner = n * (tile + GAP) - GAP  for n.
        int fit = (int) Math.floor((inner + GAP) / (minTileWidth + GAP));
        return Math.max(1, Math.min(max, fit));
    }

    /** Tile width with the gaps removed, so {@code perRow} columns fill the row. */
    public static float tileWidth(float inner, int perRow) {
        // Example: 4 columns in 160 leave (160 - 3 * 3) / 4 = 37.75 each.
        return (inner - GAP * (perRow - 1)) / perRow;
    }

    public static int rows(int count, int perRow) {
        // Ceiling division: 5 tiles at 4 per row need 2 rows.
        return count <= 0 ? 0 : (count + perRow - 1) / perRow;
    }

    /** Total height of the grid, without a trailing gap. */
    public static float height(int rows, float tileHeight) {
        return rows <= 0 ? 0f : rows * tileHeight + GAP * (rows - 1);
    }

    public static float tileX(float left, int index, int perRow, float tileWidth) {
        // Indices fill left to right, then wrap to the next row.
        return left + (index % perRow) * (tileWidth + GAP);
    }

    public static float tileY(float top, int index, int perRow, float tileHeight) {
        return top + (index / perRow) * (tileHeight + GAP);
    }
}
