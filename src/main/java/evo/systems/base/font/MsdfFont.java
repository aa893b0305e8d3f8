/*
 * Draws and measures text with a multi-channel signed distance field glyph atlas, and caches one
 * SizedFont per requested size. The Builder reads glyph and kerning data from JSON, looks up the
 * atlas texture, and indexes glyphs by codepoint and kerning pairs by left then right character.
 * getWidth and the three applyGlyphs overloads walk text the same way. Each maps small-capital
 * letters to plain capitals and drops every '§' together with the character after it. Spaces
 * advance by a fixed fraction of the size, and kerning is applied before each known glyph.
 * Characters with no glyph are skipped without moving the pen.
 */
package evo.systems.base.font;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.CornerColors;
import evo.util.MinecraftAccess;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import lombok.Getter;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Instances are immutable apart from the size cache, so one font can be shared by every SizedFont
 * that wraps it.
 */
public final class MsdfFont implements MinecraftAccess {

  @Getter
  private final String name;
  @Getter
  private final Identifier atlasIdentifier;
  private final AbstractTexture texture;
  @Getter
  private final FontData.AtlasData atlas;
  @Getter
  private final FontData.MetricsData metrics;
  private final Int2ObjectMap<Glyph> glyphs;
  /**
   * Outer key is the left (previous) character, inner key the right character, and values are in
   * units of font size. Space is a valid left key because the walkers record ' ' as the previous
   * character.
   */
  private final Int2ObjectMap<Int2FloatMap> kernings;

  /**
   * Copy-on-write map: readers use whichever map reference they see without locking, and
   * createFont swaps in a full new map. A reader therefore never sees a half-filled table.
   */
  private volatile Int2ObjectMap<SizedFont> sizedFonts = new Int2ObjectOpenHashMap<>();

  private MsdfFont(
      String name,
      Identifier atlasIdentifier,
      AbstractTexture texture,
      FontData.AtlasData atlas,
      FontData.MetricsData metrics,
      Int2ObjectMap<Glyph> glyphs,
      Int2ObjectMap<Int2FloatMap> kernings) {

    this.name = name;
    this.atlasIdentifier = atlasIdentifier;
    this.texture = texture;
    this.atlas = atlas;
    this.metrics = metrics;
    this.glyphs = glyphs;
    this.kernings = kernings;
  }

  /**
   * Spaces and '§' are always reported as supported because the walkers handle them without a
   * glyph. Everything else is mapped the same way as in applyGlyphs before the glyph table is
   * checked.
   */
  public boolean supports(char ch) {
    if (ch == ' ' || ch == '§') return true;

    char c = ch == 'ᴀ' ? 'А' : processChar(ch);
    return glyphs.containsKey((int) c);
  }

  /**
   * Draws text with one color, starting at originX. After each glyph the pen moves by the advance
   * returned from glyph.apply plus alpha and widthOffset. These extra terms differ from the fixed
   * 0.05 * size gap used by getWidth.
   */
  public void applyGlyphs(
      Matrix4f pose,
      VertexConsumer consumer,
      String text,
      float size,
      float alpha,
      float widthOffset,
      float originX,
      float lineY,
      float weight,
      int color) {

    int previousChar = -1;
    boolean skipNext = false;
    for (int index = 0; index < text.length(); index++) {
      char raw = text.charAt(index);
      char ch = raw == 'ᴀ' ? 'А' : processChar(raw);
      // The skip check runs before the '§' check, so in "§§x" the second '§' is eaten as the code
      // character and 'x' is drawn.
      if (skipNext) {
        skipNext = false;
        continue;
      }
      if (ch == '§') {
        skipNext = true;
        continue;
      }
      if (ch == ' ') {
        // For example, at size 10 a space advances the pen by 3.5.
        originX += size * 0.35f;
        previousChar = ' ';
      } else {
        Glyph glyph = glyphs.get(ch);
        if (glyph != null) {
          // When previousChar is still -1 there is never an entry, so the first glyph of the
          // string gets no kerning.
          Int2FloatMap kerning = kernings.get(previousChar);
          if (kerning != null) {
            float adjust = kerning.getOrDefault(ch, 0.0f);
            originX += adjust * size;
          }
          originX += glyph.apply(pose, consumer, size, originX, lineY, weight, color) + alpha + widthOffset;
          previousChar = ch;
        }
      }
    }
  }

  /**
   * Gradient variant: each glyph is tinted left to right by sampling the provider at its left and
   * right edges. Both positions are normalized by the total width from getWidth, so the fraction
   * runs from about 0 at the start of the text to about 1 at its end.
   */
  public void applyGlyphs(
      Matrix4f pose,
      VertexConsumer consumer,
      String text,
      float size,
      float alpha,
      float widthOffset,
      float originX,
      float lineY,
      float weight,
      ColorProvider provider) {

    float total = getWidth(text, size);
    // Empty or glyphless text has width 0. In that case invWidth is 0, every sample becomes
    // colorAt(0), and no division by zero happens.
    float invWidth = total > 0.0f ? 1.0f / total : 0.0f;
    float startX = originX;

    int previousChar = -1;
    boolean skipNext = false;
    for (int index = 0; index < text.length(); index++) {
      char raw = text.charAt(index);
      char ch = raw == 'ᴀ' ? 'А' : processChar(raw);
      if (skipNext) {
        skipNext = false;
        continue;
      }
      if (ch == '§') {
        skipNext = true;
        continue;
      }
      if (ch == ' ') {
        originX += size * 0.35f;
        previousChar = ' ';
      } else {
        Glyph glyph = glyphs.get(ch);
        if (glyph != null) {
          Int2FloatMap kerning = kernings.get(previousChar);
          if (kerning != null) {
            float adjust = kerning.getOrDefault(ch, 0.0f);
            originX += adjust * size;
          }
          float advance = glyph.getWidth(size);
          // Example: total 100, startX 0, a glyph at originX 40 with advance 10 samples the
          // provider at 0.4 and 0.5.
          int left = provider.colorAt(((originX - startX) * invWidth));
          int right = provider.colorAt(((originX + advance - startX) * invWidth));
          originX += glyph.apply(pose, consumer, size, originX, lineY, weight, left, right) + alpha + widthOffset;
          previousChar = ch;
        }
      }
    }
  }

  /**
   * Corner-color variant. Unlike the other walkers it maps characters with processChar alone,
   * without the extra single-character substitution.
   */
  public void applyGlyphs(
      Matrix4f pose,
      VertexConsumer consumer,
      String text,
      float size,
      float alpha,
      float widthOffset,
      float originX,
      float lineY,
      float weight,
      CornerColors colors) {

    int previousChar = -1;
    boolean skipNext = false;
    for (int index = 0; index < text.length(); index++) {
      char ch = processChar(text.charAt(index));
      if (skipNext) {
        skipNext = false;
        continue;
      }
      if (ch == '§') {
        skipNext = true;
        continue;
      }
      if (ch == ' ') {
        originX += size * 0.35f;
        previousChar = ' ';
      } else {
        Glyph glyph = glyphs.get(ch);
        if (glyph != null) {
          Int2FloatMap kerning = kernings.get(previousChar);
          if (kerning != null) {
            float adjust = kerning.getOrDefault(ch, 0.0f);
            originX += adjust * size;
          }
          originX += glyph.apply(pose, consumer, size, originX, lineY, weight, colors) + alpha + widthOffset;
          previousChar = ch;
        }
      }
    }
  }

  /**
   * Returns null when the font has no glyph for the mapped character.
   */
  public Glyph glyph(char rawCh) {
    char ch = rawCh == 'ᴀ' ? 'А' : processChar(rawCh);
    return glyphs.get(ch);
  }

  /**
   * Sums, in order, 0.35 * size per space, kerning * size, and glyph width plus 0.05 * size for
   * each known glyph. Example at size 10 for "A B" with no kerning: width(A) + 0.5 + 3.5 +
   * width(B) + 0.5.
   */
  public float getWidth(String text, float size) {
    int previousChar = -1;
    float width = 0.0f;
    boolean skipNext = false;
    for (int index = 0; index < text.length(); index++) {
      char raw = text.charAt(index);
      char ch = raw == 'ᴀ' ? 'А' : processChar(raw);
      if (skipNext) {
        skipNext = false;
        continue;
      }
      if (ch == '§') {
        skipNext = true;
        continue;
      }
      if (ch == ' ') {
        width += size * 0.35f;
        previousChar = ' ';
      } else {
        Glyph glyph = glyphs.get(ch);
        if (glyph != null) {
          Int2FloatMap kerning = kernings.get(previousChar);
          if (kerning != null) {
            float adjust = kerning.getOrDefault(ch, 0.0f);
            width += adjust * size;
          }
          width += glyph.getWidth(size) + 0.05f * size;
          previousChar = ch;
        }
      }
    }
    return width;
  }

  /**
   * Formatting in the Component is ignored apart from whatever text getString yields.
   */
  public float getTextWidth(Component text, float size) {
    return getWidth(text.getString(), size);
  }

  /**
   * Lock-free fast path. The key is the exact bit pattern of size, so 0.0f and -0.0f get separate
   * entries.
   */
  public SizedFont getFont(float size) {
    int bits = Float.floatToIntBits(size);
    SizedFont cached = sizedFonts.get(bits);
    if (cached != null) return cached;

    return createFont(bits, size);
  }

  /**
   * Re-checks under the lock so that two threads missing at the same time still end up sharing one
   * SizedFont.
   */
  private synchronized SizedFont createFont(int bits, float size) {
    SizedFont existing = sizedFonts.get(bits);
    if (existing != null) return existing;

    SizedFont font = new SizedFont(this, size);
    // Copying before inserting keeps the currently published map unchanged for readers that are
    // not holding the lock.
    Int2ObjectMap<SizedFont> updated = new Int2ObjectOpenHashMap<>(sizedFonts);
    updated.put(bits, font);
    sizedFonts = updated;
    return font;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private String name = "?";
    private Identifier dataIdentifer;
    private Identifier atlasIdentifier;

    private Builder() {}

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * The argument is a base name. Both the data and atlas paths are built under fonts/msdf/ with
     * their own extension added.
     */
    public Builder data(String identifer) {
      dataIdentifer = Evolution.id("fonts/msdf/" + identifer + ".json");
      return this;
    }

    public Builder atlas(String identifer) {
      atlasIdentifier = Evolution.id("fonts/msdf/" + identifer + ".png");
      return this;
    }

    public MsdfFont build() {
      // The texture is requested before the null check below, so a bad JSON file still reaches the
      // texture manager before the exception is thrown.
      FontData data = FontResourceLoader.fromJsonToInstance(dataIdentifer, FontData.class);
      AbstractTexture texture = mc.getTextureManager().getTexture(atlasIdentifier);

      if (data == null) {
        throw new RuntimeException(
            "Failed to read font data file: "
                + dataIdentifer.toString()
                + "; Are you sure this is json file? Try to check the correctness of its syntax.");
      }

      RenderSystem.queueFencedTask(() -> {});

      // Atlas dimensions are passed to every Glyph as floats.
      float width = data.atlas().width();
      float height = data.atlas().height();

      Int2ObjectOpenHashMap<Glyph> glyphs = new Int2ObjectOpenHashMap<>(data.glyphs().size());
      data.glyphs()
          .forEach(
              glyph -> {
                // put returns the previous value, so a non-null result means the codepoint
                // appeared twice and the build fails.
                if (glyphs.put(glyph.unicode(), new Glyph(glyph, width, height)) != null) {
                  throw new IllegalStateException(
                      "Duplicate glyph for codepoint "
                          + glyph.unicode()
                          + " in font data file: "
                          + dataIdentifer);
                }
              });

      Int2ObjectOpenHashMap<Int2FloatMap> kernings = new Int2ObjectOpenHashMap<>();
      data.kernings()
          .forEach(
              kerning -> {
                // Pairs are grouped by left character. A repeated left/right pair keeps the last
                // advance read.
                Int2FloatMap map = kernings.get(kerning.leftChar());
                if (map == null) {
                  map = new Int2FloatOpenHashMap();
                  kernings.put(kerning.leftChar(), map);
                }
                map.put(kerning.rightChar(), kerning.advance());
              });

      return new MsdfFont(name, atlasIdentifier, texture, data.atlas(), data.metrics(), glyphs, kernings);
    }
  }

  /**
   * Maps each listed small-capital character to its plain Latin capital so one set of glyphs
   * serves both. Any other character is returned unchanged.
   */
  private static char processChar(char ch) {
    return switch (ch) {
      case '\u1D00' -> 'A';
      case '\u0299' -> 'B';
      case '\u1D04' -> 'C';
      case '\u1D05' -> 'D';
      case '\u1D07' -> 'E';
      case '\uA730' -> 'F';
      case '\u0262' -> 'G';
      case '\u029C' -> 'H';
      case '\u026A' -> 'I';
      case '\u1D0A' -> 'J';
      case '\u1D0B' -> 'K';
      case '\u029F' -> 'L';
      case '\u1D0D' -> 'M';
      case '\u0274' -> 'N';
      case '\u1D0F' -> 'O';
      case '\u1D18' -> 'P';
      case '\u01EB', '\u02A0' -> 'Q';
      case '\u0280' -> 'R';
      case '\uA731' -> 'S';
      case '\u1D1B' -> 'T';
      case '\u1D1C' -> 'U';
      case '\u1D20' -> 'V';
      case '\u1D21' -> 'W';
      case '\u028F' -> 'Y';
      case '\u1D22' -> 'Z';
      default -> ch;
    };
  }
}
