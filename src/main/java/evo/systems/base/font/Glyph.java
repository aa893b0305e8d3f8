/*
 * Holds one atlas glyph's normalized UV rectangle and em-unit metrics, computed once from FontData
 * in the constructor, and emits it as a four-vertex quad into a VertexConsumer. The three apply
 * overloads share the same geometry and differ only in how colors are assigned to the corners.
 * Each one transforms positions through vertex and a single shared scratch vector, and returns the
 * advance scaled by fontSize so callers can move the pen. The ink accessors expose the same
 * metrics scaled for layout.
 */
package evo.systems.base.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.render.CornerColors;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A single glyph extracted from the MSDF atlas.
 * UV coordinates and sizes are normalized/pre-computed for direct use at render time.
 */
public final class Glyph {

    /**
     * Scratch vector shared by every glyph; vertex overwrites it and reads it back at once, so it
     * carries no value between calls.
     */
    private static final Vector3f TRANSFORMED = new Vector3f();

    /**
     * The code point from the glyph data, returned by getCharCode.
     */
    private final int code;

    // UV boundaries (normalized to [0, 1])
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    // Advance width in atlas-scale units (em units)
    private final float advance;

    // Top position of the glyph ink area in atlas-scale units
    private final float topPosition;

    // Pre-computed glyph ink dimensions in atlas-scale units
    private final float width;
    private final float height;

    public Glyph(FontData.GlyphData data,
                 float atlasWidth,
                 float atlasHeight) {
        this.code = data.unicode();
        this.advance = data.advance();

        FontData.BoundsData ab = data.atlasBounds();
        if (ab != null) {
            // UVs are atlas pixels divided by the atlas size: left 64 and right 96 in a 256-wide
            // atlas give 0.25 and 0.375.
            this.minU = ab.left() / atlasWidth;
            this.maxU = ab.right() / atlasWidth;
            // V is flipped as 1 minus the ratio, so the atlas top edge maps to the smaller V: top
            // 500 and bottom 480 in a 512-high atlas give minV about 0.0234 and maxV 0.0625.
            this.minV = 1.0f - (ab.top() / atlasHeight);
            this.maxV = 1.0f - (ab.bottom() / atlasHeight);
        } else {
            // Glyphs without atlas bounds get an all-zero UV rectangle.
            this.minU = this.maxU = this.minV = this.maxV = 0.0f;
        }

        FontData.BoundsData pb = data.planeBounds();
        if (pb != null) {
            // Plane bounds are in em units, so width and height are multiplied by fontSize at draw
            // time.
            this.width = pb.right() - pb.left();
            this.height = pb.top() - pb.bottom();
            this.topPosition = pb.top();
        } else {
            // Without plane bounds the quad has zero size, but apply still returns the advance, so
            // the glyph only moves the pen.
            this.width = this.height = this.topPosition = 0.0f;
        }
    }

    /**
     * Apply this glyph to a {@link VertexConsumer} within a transformation context
     *
     * @param matrix          the transformation matrix
     * @param buffer          the vertexes consumer
     * @param fontSize        font size in pixels
     * @param worldX          the world x-coordinate of the glyph
     * @param topY            the Y coordinate of the glyph baseline
     * @param worldZ          the world z-coordinate of the glyph
     * @param color           the ARGB as int color of the glyph
     * @return the scaled advance width
     */
    public float apply(Matrix4f matrix,
                       VertexConsumer buffer,
                       float fontSize,
                       float worldX,
                       float topY,
                       float worldZ,
                       int color) {
        // topPosition is measured upward from the baseline, so subtracting it reaches the quad's
        // top in a Y-down space: topY 100, topPosition 0.7 and fontSize 20 put the top at 86, and
        // height 0.9 puts the bottom at 104.
        float localTopY = topY - (topPosition * fontSize);
        float scaledWidth = width * fontSize;
        float scaledHeight = height * fontSize;

        // Vertices go top-left, bottom-left, bottom-right, top-right, the same order in every
        // overload.
        vertex(buffer, matrix, worldX, localTopY, worldZ)
                .setUv(minU, minV).setColor(color);
        vertex(buffer, matrix, worldX, localTopY + scaledHeight, worldZ)
                .setUv(minU, maxV).setColor(color);
        vertex(buffer, matrix, worldX + scaledWidth, localTopY + scaledHeight, worldZ)
                .setUv(maxU, maxV).setColor(color);
        vertex(buffer, matrix, worldX + scaledWidth, localTopY, worldZ)
                .setUv(maxU, minV).setColor(color);

        // This is the pen advance, not the ink width: advance 0.55 at fontSize 20 moves the pen 11
        // units.
        return advance * fontSize;
    }

    /**
     * Apply this glyph to a {@link VertexConsumer} within a transformation context with horizontal color
     * gradient: the left edge carries {@code leftColor} and the right edge {@code rightColor}
     *
     * @param matrix          the transformation matrix
     * @param buffer          the vertexes consumer
     * @param fontSize        font size in pixels
     * @param worldX          the world x-coordinate of the glyph
     * @param topY            the Y coordinate of the glyph baseline
     * @param worldZ          the world z-coordinate of the glyph
     * @param leftColor       the ARGB as int color at the left edge of the glyph
     * @param rightColor      the ARGB as int color at the right edge of the glyph
     * @return the scaled advance width
     */
    public float apply(Matrix4f matrix,
                       VertexConsumer buffer,
                       float fontSize,
                       float worldX,
                       float topY,
                       float worldZ,
                       int leftColor,
                       int rightColor) {
        float localTopY = topY - (topPosition * fontSize);
        float scaledWidth = width * fontSize;
        float scaledHeight = height * fontSize;

        // Both left vertices take leftColor and both right vertices take rightColor, so the
        // gradient runs only across the glyph, never down it.
        vertex(buffer, matrix, worldX, localTopY, worldZ)
                .setUv(minU, minV).setColor(leftColor);
        vertex(buffer, matrix, worldX, localTopY + scaledHeight, worldZ)
                .setUv(minU, maxV).setColor(leftColor);
        vertex(buffer, matrix, worldX + scaledWidth, localTopY + scaledHeight, worldZ)
                .setUv(maxU, maxV).setColor(rightColor);
        vertex(buffer, matrix, worldX + scaledWidth, localTopY, worldZ)
                .setUv(maxU, minV).setColor(rightColor);

        return advance * fontSize;
    }

    /**
     * Apply this glyph with four independent corner colors. The quad is emitted in the vertex order
     * top-left, bottom-left, bottom-right, top-right, same as the int overloads.
     */
    public float apply(Matrix4f matrix,
                       VertexConsumer buffer,
                       float fontSize,
                       float worldX,
                       float baselineY,
                       float worldZ,
                       CornerColors cornerColors) {
        float localTopY = baselineY - (topPosition * fontSize);
        float scaledWidth = width * fontSize;
        float scaledHeight = height * fontSize;

        // Each corner color is converted with getRGB per vertex, so the top and bottom of an edge
        // can differ, unlike in the two-color overload.
        vertex(buffer, matrix, worldX, localTopY, worldZ)
                .setUv(minU, minV)
                .setColor(cornerColors.getTopLeftColor().getRGB());
        vertex(buffer, matrix, worldX, localTopY + scaledHeight, worldZ)
                .setUv(minU, maxV)
                .setColor(cornerColors.getBottomLeftColor().getRGB());
        vertex(buffer, matrix, worldX + scaledWidth, localTopY + scaledHeight, worldZ)
                .setUv(maxU, maxV)
                .setColor(cornerColors.getBottomRightColor().getRGB());
        vertex(buffer, matrix, worldX + scaledWidth, localTopY, worldZ)
                .setUv(maxU, minV)
                .setColor(cornerColors.getTopRightColor().getRGB());

        return advance * fontSize;
    }

    /**
     * Transform a position vertex via transformation matrix.
     *
     * @param buffer     the vertexes consumer
     * @param matrix     the transformation matrix
     * @param worldX     the world x-coordinate of the glyph
     * @param worldY     the world y-coordinate of the glyph
     * @param worldZ     the world z-coordinate of the glyph
     * @return the vertexes consumer for chaining
     */
    private static VertexConsumer vertex(VertexConsumer buffer,
                                         Matrix4f matrix,
                                         float worldX,
                                         float worldY,
                                         float worldZ) {
        // Only the position is transformed; the caller chains UV and color onto the returned
        // consumer.
        matrix.transformPosition(worldX, worldY, worldZ, TRANSFORMED);
        return buffer.addVertex(TRANSFORMED.x, TRANSFORMED.y, TRANSFORMED.z);
    }

    public float getWidth(float fontSize) {
        // The same scaled advance that apply returns, for measuring without drawing.
        return advance * fontSize;
    }

    /**
     * Returns the width of the glyph ink at the given size (excluding the right-side bearing).
     */
    public float inkWidth(float fontSize) {
        return width * fontSize;
    }

    /**
     * Returns the height of the glyph ink at the given size.
     */
    public float inkHeight(float fontSize) {
        return height * fontSize;
    }

    /**
     * Returns the top offset of the glyph ink relative to the baseline at the given size.
     */
    public float inkTop(float fontSize) {
        return topPosition * fontSize;
    }

    public int getCharCode() {
        return code;
    }
}
