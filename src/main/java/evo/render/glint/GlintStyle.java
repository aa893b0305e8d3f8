/*
 * Builds the procedural textures and the per-frame texture matrices for a set of glint looks. Each
 * constant supplies shade, which writes one texel colour into a reused float[3] from normalized
 * coordinates and the caller's GlintColors, and animate, which fills a matrix with scroll,
 * rotation and scale for a time value. paint samples shade over a square grid and packs the
 * results into ints. matrix wraps animate in a fresh Matrix4f. The static helpers set, scale, mix
 * and cover are shared by every style, so changing one changes all of them.
 */
package evo.render.glint;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public enum GlintStyle {
   RAINBOW("Rainbow", 0.22F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         // The hue input u + 0.25 * v shears the colour bands, so the pattern runs diagonally
         // rather than in vertical stripes.
         GlintNoise.hue(u + v * 0.25F, rgb);
         float streaks = GlintNoise.streaks(u, v);
         GlintStyle.scale(rgb, GlintStyle.cover(streaks, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, time * 0.16F, time * 0.05F, (float)Math.PI / 18F, scale);
      }
   },
   SOLID("Solid", 1.0F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         GlintStyle.set(rgb, colors.primaryRed(), colors.primaryGreen(), colors.primaryBlue());
         float streaks = GlintNoise.streaks(u, v);
         GlintStyle.scale(rgb, GlintStyle.cover(streaks, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, time * 0.073F, time * 0.267F, (float)Math.PI / 18F, scale);
      }
   },
   GRADIENT("Gradient", 0.45F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         float phase = (float)Math.PI * 2.0F * (u + v * 0.25F);
         float blend = GlintNoise.wave(phase);
         GlintStyle.mix(colors, blend, rgb);
         float streaks = GlintNoise.streaks(u, v);
         GlintStyle.scale(rgb, GlintStyle.cover(streaks, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, time * 0.073F, time * 0.267F, (float)Math.PI / 18F, scale);
      }
   },
   PULSE("Pulse", 0.7F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         float phase = (float)Math.PI * 2.0F * u;
         float wave = GlintNoise.wave(phase);
         // Squaring the wave narrows its bright peaks, and the 0.15 offset keeps troughs from
         // going fully dark; for wave 0.5 this gives 0.15 + 0.85 * 0.25 = 0.3625.
         float pulse = 0.15F + 0.85F * GlintNoise.pow(wave, 2.0F);
         GlintStyle.set(rgb, colors.primaryRed(), colors.primaryGreen(), colors.primaryBlue());
         float streaks = GlintNoise.streaks(u, v);
         GlintStyle.scale(rgb, GlintStyle.cover(pulse * streaks, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         // The zoom factor swings between 0.78 and 1.22 times scale as the sine runs from -1 to 1,
         // so the pattern breathes while it scrolls at the same rate as SOLID.
         GlintStyle.transform(matrix, time * 0.073F, time * 0.267F, (float)Math.PI / 18F, scale * (1.0F + 0.22F * Mth.sin(time * 1.6F)));
      }
   },
   FIRE("Fire", 0.5F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         float noise = GlintNoise.fbm(u, v, 5, 3, 7);
         // Noise below 0.3 gives zero heat, and noise at or above about 0.717 saturates to 1;
         // noise 0.5 gives (0.2) * 2.4 = 0.48.
         float heat = Mth.clamp((noise - 0.3F) * 2.4F, 0.0F, 1.0F);
         float blend = GlintNoise.smoothstep(heat);
         GlintStyle.mix(colors, blend, rgb);
         // The ember term is added equally to all three channels, which lifts the hottest areas
         // toward white; the clamps below keep each channel within [0, 1] after the addition.
         float ember = GlintNoise.pow(heat, 6.0F) * 0.65F;
         float body = 0.45F + 0.55F * heat;
         rgb[0] = Mth.clamp(rgb[0] * body + ember, 0.0F, 1.0F);
         rgb[1] = Mth.clamp(rgb[1] * body + ember, 0.0F, 1.0F);
         rgb[2] = Mth.clamp(rgb[2] * body + ember, 0.0F, 1.0F);
         // The 0.35 floor keeps the fire visible even where the streak term is zero.
         float streaks = 0.35F + 0.65F * GlintNoise.streaks(u, v);
         GlintStyle.scale(rgb, GlintStyle.cover(streaks, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         float sway = 0.05F * Mth.sin(time * 0.7F);
         // The negative V offset makes the pattern climb, and wrap in transform keeps the growing
         // offset within [0, 1).
         float rise = -time * 0.45F;
         GlintStyle.transform(matrix, sway, rise, 0.0F, scale);
      }
   },
   GALAXY("Galaxy", 0.45F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         float noise = GlintNoise.fbm(u, v, 5, 3, 21);
         // Same threshold-and-contrast shape as FIRE, with a lower threshold of 0.28, so density
         // reaches 1 at about 0.697.
         float density = Mth.clamp((noise - 0.28F) * 2.4F, 0.0F, 1.0F);
         float core = GlintNoise.pow(density, 3.0F);
         GlintStyle.mix(colors, core, rgb);
         float stars = GlintNoise.sparkles(u, v, 12, 0.22F, 0.35F, 21);
         float body = 0.3F + 0.7F * density;
         rgb[0] = Mth.clamp(rgb[0] * body + stars, 0.0F, 1.0F);
         rgb[1] = Mth.clamp(rgb[1] * body + stars, 0.0F, 1.0F);
         rgb[2] = Mth.clamp(rgb[2] * body + stars, 0.0F, 1.0F);
         float streaks = 0.4F + 0.6F * GlintNoise.streaks(u, v);
         GlintStyle.scale(rgb, GlintStyle.cover(streaks, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         // Rotation starts at pi/18 and keeps growing with time, so this style slowly spins as
         // well as drifting.
         GlintStyle.transform(matrix, time * 0.02F, time * 0.015F, (float)Math.PI / 18F + time * 0.035F, scale);
      }
   },
   HOLOGRAM("Hologram", 0.5F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         // Sixteen scan cycles run across the V range, so each texture gets 16 horizontal
         // scanlines.
         float scanPhase = (float)Math.PI * 2.0F * 16.0F * v;
         float scanWave = GlintNoise.wave(scanPhase);
         float scan = GlintNoise.pow(scanWave, 2.0F);
         float shiftPhase = (float)Math.PI * 2.0F * (v * 0.6F + u * 0.15F);
         float blend = GlintNoise.wave(shiftPhase);
         GlintStyle.mix(colors, blend, rgb);
         float streaks = GlintNoise.streaks(u, v);
         // Where scan peaks, the streak term can be boosted up to 1.15 times, so the clamp caps
         // the sheen at 1.
         float sheen = Mth.clamp(streaks * (0.35F + 0.8F * scan), 0.0F, 1.0F);
         GlintStyle.scale(rgb, GlintStyle.cover(sheen, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, time * 0.04F, time * 0.7F, 0.0F, scale);
      }
   },
   GLITCH("Glitch", 0.35F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         // The texture is split into a 16 by 16 grid of cells; u = 0.5 falls in cell 8.
         int cellX = Mth.floor(u * 16.0F);
         int cellY = Mth.floor(v * 16.0F);
         float gap = GlintNoise.hash(cellX, cellY, 16, 11);
         // Gap cells return black before cover is applied, so they stay black whatever the
         // coverage.
         if (gap > 0.45F) {
            GlintStyle.set(rgb, 0.0F, 0.0F, 0.0F);
         } else {
            float tone = GlintNoise.hash(cellX, cellY, 16, 988);
            if (tone > 0.25F) {
               GlintStyle.mix(colors, tone, rgb);
            } else {
               GlintStyle.set(rgb, 1.0F, 1.0F, 1.0F);
            }

            // The hash uses only cellY, so every cell in a row shares the same brightness factor.
            float row = GlintNoise.hash(0, cellY, 16, 624);
            float block = 0.4F + 0.6F * row;
            GlintStyle.scale(rgb, GlintStyle.cover(block, colors));
         }
      }

      void animate(Matrix4f matrix, float time, float scale) {
         // Flooring time * 7 makes the offsets jump to new hashed values seven times per time unit
         // instead of sliding; time 1.0 gives step 7.
         int step = Mth.floor(time * 7.0F);
         float offsetU = GlintNoise.hash(step, 0, 64, 11);
         float offsetV = GlintNoise.hash(0, step, 64, 624);
         GlintStyle.transform(matrix, offsetU, offsetV, 0.0F, scale);
      }
   },
   SPARKLE("Sparkle", 0.6F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         float sparkles = GlintNoise.sparkles(u, v, 14, 0.3F, 0.55F, 5);
         // Lerping from 1.0 toward the primary colour by 0.55 pulls the tint toward white: a
         // primary channel of 0 becomes 0.45, and 1 stays 1.
         GlintStyle.set(rgb, Mth.lerp(0.55F, 1.0F, colors.primaryRed()), Mth.lerp(0.55F, 1.0F, colors.primaryGreen()), Mth.lerp(0.55F, 1.0F, colors.primaryBlue()));
         float streaks = GlintNoise.streaks(u, v);
         float intensity = Mth.clamp(sparkles + streaks * 0.25F, 0.0F, 1.0F);
         GlintStyle.scale(rgb, GlintStyle.cover(intensity, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, time * 0.11F, time * 0.07F, (float)Math.PI / 18F + time * 0.14F, scale);
      }
   },
   AURORA("Aurora", 0.3F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         // Two wave periods span the U range, and the cosine term bends them by up to 0.22 as v
         // changes, which gives curved ribbons.
         float position = 2.0F * u + 0.22F * Mth.cos((float)Math.PI * 2.0F * v);
         float phase = (float)Math.PI * 2.0F * position;
         float wave = GlintNoise.wave(phase);
         // mix below uses the raw wave, but brightness uses this sharper ribbon term, so colour
         // changes smoothly while light is confined to the ribbon centres.
         float ribbon = GlintNoise.pow(wave, 4.0F);
         GlintStyle.mix(colors, wave, rgb);
         float streaks = GlintNoise.streaks(u, v);
         float intensity = Mth.clamp(ribbon * (0.5F + 0.7F * streaks), 0.0F, 1.0F);
         GlintStyle.scale(rgb, GlintStyle.cover(intensity, colors));
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, time * 0.05F, time * 0.12F, (float)Math.PI / 36F, scale);
      }
   },
   HIDDEN("Hidden", 1.0F) {
      void shade(float u, float v, GlintColors colors, float[] rgb) {
         // Black leads pack to produce opaque black, whatever the strength.
         GlintStyle.set(rgb, 0.0F, 0.0F, 0.0F);
      }

      void animate(Matrix4f matrix, float time, float scale) {
         GlintStyle.transform(matrix, 0.0F, 0.0F, 0.0F, scale);
      }
   };

   private static final float DEFAULT_ROTATION = (float)Math.PI / 18F;
   private static final float VANILLA_DRIFT_U = 0.073F;
   private static final float VANILLA_DRIFT_V = 0.267F;
   private static final float RAINBOW_SKEW = 0.25F;
   private static final float RAINBOW_DRIFT_U = 0.16F;
   private static final float RAINBOW_DRIFT_V = 0.05F;
   private static final float GRADIENT_SKEW = 0.25F;
   private static final float PULSE_FLOOR = 0.15F;
   private static final float PULSE_SHARPNESS = 2.0F;
   private static final float PULSE_ZOOM = 0.22F;
   private static final float PULSE_RATE = 1.6F;
   private static final int FIRE_OCTAVES = 5;
   private static final int FIRE_BASE_FREQUENCY = 3;
   private static final int FIRE_SEED = 7;
   private static final float FIRE_THRESHOLD = 0.3F;
   private static final float FIRE_CONTRAST = 2.4F;
   private static final float FIRE_BODY_FLOOR = 0.45F;
   private static final float FIRE_EMBER_GAIN = 0.65F;
   private static final float FIRE_EMBER_SHARPNESS = 6.0F;
   private static final float FIRE_STREAK_FLOOR = 0.35F;
   private static final float FIRE_RISE = 0.45F;
   private static final float FIRE_SWAY = 0.05F;
   private static final float FIRE_SWAY_RATE = 0.7F;
   private static final int GALAXY_OCTAVES = 5;
   private static final int GALAXY_BASE_FREQUENCY = 3;
   private static final int GALAXY_SEED = 21;
   private static final float GALAXY_THRESHOLD = 0.28F;
   private static final float GALAXY_CONTRAST = 2.4F;
   private static final float GALAXY_BODY_FLOOR = 0.3F;
   private static final float GALAXY_CORE_SHARPNESS = 3.0F;
   private static final int GALAXY_STAR_CELLS = 12;
   private static final float GALAXY_STAR_RADIUS = 0.22F;
   private static final float GALAXY_STAR_DENSITY = 0.35F;
   private static final float GALAXY_STREAK_FLOOR = 0.4F;
   private static final float GALAXY_DRIFT_U = 0.02F;
   private static final float GALAXY_DRIFT_V = 0.015F;
   private static final float GALAXY_SPIN = 0.035F;
   private static final float HOLOGRAM_SCAN_FREQUENCY = 16.0F;
   private static final float HOLOGRAM_SCAN_SHARPNESS = 2.0F;
   private static final float HOLOGRAM_SHIFT_V = 0.6F;
   private static final float HOLOGRAM_SHIFT_U = 0.15F;
   private static final float HOLOGRAM_SHEEN_FLOOR = 0.35F;
   private static final float HOLOGRAM_SHEEN_GAIN = 0.8F;
   private static final float HOLOGRAM_DRIFT_U = 0.04F;
   private static final float HOLOGRAM_DRIFT_V = 0.7F;
   private static final int GLITCH_CELLS = 16;
   private static final int GLITCH_SEED = 11;
   private static final int GLITCH_COLOR_SALT = 977;
   private static final int GLITCH_ROW_SALT = 613;
   private static final float GLITCH_DENSITY = 0.45F;
   private static final float GLITCH_HIGHLIGHT_CHANCE = 0.25F;
   private static final float GLITCH_BLOCK_FLOOR = 0.4F;
   private static final float GLITCH_STEPS_PER_SECOND = 7.0F;
   private static final int GLITCH_STEP_PERIOD = 64;
   private static final int SPARKLE_CELLS = 14;
   private static final int SPARKLE_SEED = 5;
   private static final float SPARKLE_RADIUS = 0.3F;
   private static final float SPARKLE_DENSITY = 0.55F;
   private static final float SPARKLE_TINT_MIX = 0.55F;
   private static final float SPARKLE_STREAK_MIX = 0.25F;
   private static final float SPARKLE_DRIFT_U = 0.11F;
   private static final float SPARKLE_DRIFT_V = 0.07F;
   private static final float SPARKLE_SPIN = 0.14F;
   private static final float AURORA_RIBBONS = 2.0F;
   private static final float AURORA_WAVE_DEPTH = 0.22F;
   private static final float AURORA_RIBBON_SHARPNESS = 4.0F;
   private static final float AURORA_STREAK_FLOOR = 0.5F;
   private static final float AURORA_STREAK_GAIN = 0.7F;
   private static final float AURORA_DRIFT_U = 0.05F;
   private static final float AURORA_DRIFT_V = 0.12F;
   private static final float AURORA_ROTATION = (float)Math.PI / 36F;
   private final String displayName;
   private final float itemScale;
   /**
    * Cached once because values() returns a new array on each call; byName and names iterate it in
    * declaration order.
    */
   private static final GlintStyle[] VALUES = values();

   private GlintStyle(String displayName, float itemScale) {
      this.displayName = displayName;
      this.itemScale = itemScale;
   }

   public String displayName() {
      return this.displayName;
   }

   public float itemScale() {
      return this.itemScale;
   }

   public boolean isHidden() {
      return this == HIDDEN;
   }

   /**
    * Matches the shade code: only RAINBOW and HIDDEN never read the primary colour.
    */
   public boolean usesPrimary() {
      return this != RAINBOW && this != HIDDEN;
   }

   /**
    * Lists exactly the styles whose shade calls mix and therefore reads the secondary colour.
    */
   public boolean usesSecondary() {
      switch(this) {
      case GRADIENT:
      case FIRE:
      case GALAXY:
      case HOLOGRAM:
      case GLITCH:
      case AURORA:
         return true;
      default:
         return false;
      }
   }

   abstract void shade(float u, float v, GlintColors colors, float[] rgb);

   abstract void animate(Matrix4f matrix, float time, float scale);

   /**
    * pixels is row-major and needs at least size * size entries; coordinates step by 1 / size from
    * 0 toward but never reaching 1, so size 4 samples 0, 0.25, 0.5 and 0.75. A size of 0 writes
    * nothing.
    */
   public void paint(int[] pixels, int size, GlintColors colors) {
      float step = 1.0F / (float)size;
      // One buffer is reused for every texel, so each shade must write all three channels before
      // scaling them.
      float[] rgb = new float[3];

      for(int y = 0; y < size; ++y) {
         float v = (float)y * step;
         int rowOffset = y * size;

         for(int x = 0; x < size; ++x) {
            float u = (float)x * step;
            this.shade(u, v, colors, rgb);
            pixels[rowOffset + x] = pack(rgb, colors.strength());
         }
      }

   }

   /**
    * A new matrix is made for each call, and transform replaces its contents through translation,
    * so nothing carries over between frames.
    */
   public Matrix4f matrix(float time, float scale) {
      Matrix4f matrix = new Matrix4f();
      this.animate(matrix, time, scale);
      return matrix;
   }

   /**
    * Matching ignores case against the display name; an unknown name or null falls back to
    * RAINBOW, because equalsIgnoreCase returns false for null.
    */
   public static GlintStyle byName(String name) {
      for(GlintStyle style : VALUES) {
         if (style.displayName.equalsIgnoreCase(name)) {
            return style;
         }
      }

      return RAINBOW;
   }

   public static String[] names() {
      String[] names = new String[VALUES.length];

      for(int i = 0; i < VALUES.length; ++i) {
         names[i] = VALUES[i].displayName;
      }

      return names;
   }

   // Offsets are wrapped into [0, 1) so the texture scroll repeats seamlessly.
   static void transform(Matrix4f matrix, float offsetU, float offsetV, float rotation, float scale) {
      // translation resets the matrix before rotateZ and scale multiply onto it, so a texel is
      // scaled, then rotated, then offset. U is negated, so positive drift scrolls the opposite
      // way to V.
      matrix.translation(-wrap(offsetU), wrap(offsetV), 0.0F);
      matrix.rotateZ(rotation).scale(scale);
   }

   private static float wrap(float value) {
      // Subtracting the floor keeps the fractional part even for negative input: -1.3 becomes 0.7
      // and 2.4 becomes 0.4.
      return value - (float)Mth.floor(value);
   }

   static void set(float[] rgb, float red, float green, float blue) {
      rgb[0] = red;
      rgb[1] = green;
      rgb[2] = blue;
   }

   static void scale(float[] rgb, float factor) {
      rgb[0] *= factor;
      rgb[1] *= factor;
      rgb[2] *= factor;
   }

   /**
    * Blend 0 gives the secondary colour and blend 1 gives the primary; with blend 0.25, secondary
    * red 0 and primary red 1, the result is 0.25.
    */
   static void mix(GlintColors colors, float blend, float[] rgb) {
      set(rgb, Mth.lerp(blend, colors.secondaryRed(), colors.primaryRed()), Mth.lerp(blend, colors.secondaryGreen(), colors.primaryGreen()), Mth.lerp(blend, colors.secondaryBlue(), colors.primaryBlue()));
   }

   static float cover(float intensity, GlintColors colors) {
      // Remaps intensity so that 0 yields the coverage value and 1 yields full brightness;
      // coverage 0.2 with intensity 0.5 gives 0.2 + 0.8 * 0.5 = 0.6.
      return colors.coverage() + (1.0F - colors.coverage()) * intensity;
   }

   // Packs as opaque ABGR with red in the lowest byte.
   private static int pack(float[] rgb, float strength) {
      // Strength is applied here after shading, so it scales every style uniformly, and the clamp
      // in channel absorbs any overshoot.
      int red = channel(rgb[0] * strength);
      int green = channel(rgb[1] * strength);
      int blue = channel(rgb[2] * strength);
      return -16777216 | blue << 16 | green << 8 | red;
   }

   private static int channel(float value) {
      // Clamping before scaling limits the result to 0 through 255, and rounding maps 0.5 to
      // 127.5, which becomes 128.
      return Math.round(Mth.clamp(value, 0.0F, 1.0F) * 255.0F);
   }

}
