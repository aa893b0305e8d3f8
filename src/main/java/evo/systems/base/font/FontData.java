/*
 * The JSON layout of an MSDF font's data file, read by MsdfFont.Builder through Gson: the atlas
 * image size and distance range in pixels, the font metrics in em units, one entry per glyph with
 * its advance and its plane (em) and atlas (pixel) bounds, and the kerning pairs.
 */
package evo.systems.base.font;

import java.util.List;

public record FontData(AtlasData atlas, MetricsData metrics, List<GlyphData> glyphs, List<KerningData> kernings) {

    public record AtlasData(float range, float size, float width, float height) {
    }

    public record MetricsData(float emSize, float lineHeight, float ascender, float descender) {
    }

    public record GlyphData(int unicode, float advance, BoundsData planeBounds, BoundsData atlasBounds) {
    }

    public record BoundsData(float left, float bottom, float right, float top) {
    }

    public record KerningData(int leftChar, int rightChar, float advance) {
    }
}
