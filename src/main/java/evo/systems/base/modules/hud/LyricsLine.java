/*
 * Splits one lyric line into per-code-point glyphs with measured x offsets and word spans, then
 * draws it each frame with a staggered enter or exit animation, a sweep that brightens glyphs as
 * playback advances, and an accent capsule that tracks the current word. layout builds the fixed
 * geometry once. draw first calls advanceCapsule, which changes the capsule fields, so each
 * instance carries animation state from frame to frame. It then paints the capsule and the glyphs
 * inside a clip that it pushes and later pops. EMPTY is shared, but draw returns before touching
 * its state because it has no glyphs.
 */
package evo.systems.base.modules.hud;

import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.SizedFont;
import evo.util.color.Color;

import java.util.Arrays;

import net.minecraft.util.Mth;

final class LyricsLine {

    /**
     * Its font is null, so matches returns false for it with any non-null font.
     */
    static final LyricsLine EMPTY =
            new LyricsLine(null, "", new String[0], new float[0], new float[0], new int[0], new float[0], new float[0], 0f);

    private static final int NO_WORD = -1;
    private static final float HALF = 0.5F;
    private static final float FULL = 1.0F;
    private static final float VISIBLE_EPSILON = 0.01F;
    private static final float SWEEP_SOFTNESS = 12.0F;
    private static final float DIM_ALPHA = 0.36F;
    private static final float CAPSULE_PAD_X = 3.0F;
    private static final float CAPSULE_PAD_Y = 1.5F;
    private static final float CAPSULE_LEAD_MS = 55.0F;
    private static final float CAPSULE_TRAIL_MS = 150.0F;
    private static final float CAPSULE_FADE_IN_MS = 90.0F;
    private static final float CAPSULE_FADE_OUT_MS = 260.0F;
    private static final float CAPSULE_TOP_LIGHTEN = 0.2F;
    private static final float CAPSULE_SHADOW_SOFTNESS = 5.0F;
    private static final float CAPSULE_SHADOW_ALPHA = 0.45F;
    private static final float CAPSULE_PROGRESS_ALPHA = 0.18F;
    private static final float CAPSULE_COVER_SOFTNESS = 2.0F;
    private static final float CAPSULE_UNSUNG_TEXT = 0.78F;
    private static final float LIGHT_ACCENT_LUMA = 0.62F;
    private static final float LUMA_RED = 0.299F;
    private static final float LUMA_GREEN = 0.587F;
    private static final float LUMA_BLUE = 0.114F;
    private static final float CHANNEL_MAX = 255.0F;
    private static final int DARK_TEXT_RGB = -15461864;
    private static final float ENTER_TRAVEL = 8.0F;
    private static final float LEAVE_TRAVEL = 7.0F;
    private static final float STAGGER_SPAN = 0.45F;
    private static final float BACK_TENSION = 1.3F;
    private static final float EDGE_FADE = 9.0F;
    private static final float CLIP_BLEED = 2.0F;
    private static final float NO_FADE = 0.0F;
    /**
     * Caps the frame delta so that after a long gap the capsule moves at most one 100 ms step:
     * approach(100, 55) is about 0.84 of the remaining distance.
     */
    private static final long MAX_FRAME_MS = 100L;

    private final SizedFont font;
    private final String text;
    /**
     * All per-glyph arrays are indexed by code point. offsets hold each glyph's left x, and
     * centers hold the midpoint between its left and right advance.
     */
    private final String[] glyphs;
    private final float[] offsets;
    private final float[] centers;
    /**
     * Holds a word index for each glyph, or NO_WORD for whitespace. wordLefts and wordRights are
     * indexed by that word number.
     */
    private final int[] wordOf;
    private final float[] wordLefts;
    private final float[] wordRights;
    private final float width;

    /**
     * Capsule edges are in line-local x, before scroll is applied, and they ease toward the active
     * word's padded span.
     */
    private float capsuleLeft;
    private float capsuleRight;
    private float capsuleAlpha;
    private boolean capsulePlaced;
    /**
     * Zero means no frame has been drawn yet, so the first advanceCapsule uses a delta of 0.
     */
    private long lastFrameAt;

    private LyricsLine(
            SizedFont font, String text, String[] glyphs,
            float[] offsets, float[] centers, int[] wordOf,
            float[] wordLefts, float[] wordRights, float width
    ) {
        this.font = font;
        this.text = text;
        this.glyphs = glyphs;
        this.offsets = offsets;
        this.centers = centers;
        this.wordOf = wordOf;
        this.wordLefts = wordLefts;
        this.wordRights = wordRights;
        this.width = width;
    }

    /**
     * For "ab c" this gives 4 glyphs and 2 words: wordLefts is [0, width("ab ")] and wordRights is
     * [width("ab"), width("ab c")]. The word arrays are sized to the glyph count and trimmed to
     * the word count at the end.
     */
    static LyricsLine layout(SizedFont font, String text) {
        if (text.isEmpty()) return EMPTY;

        int count = text.codePointCount(0, text.length());
        String[] glyphs = new String[count];
        float[] offsets = new float[count];
        float[] centers = new float[count];
        int[] wordOf = new int[count];
        float[] wordLefts = new float[count];
        float[] wordRights = new float[count];

        int words = 0;
        boolean inWord = false;
        float previousAdvance = 0f;
        int charIndex = 0;
        for (int i = 0; i < count; i++) {
            int cp = text.codePointAt(charIndex);
            int nextIndex = text.offsetByCodePoints(charIndex, 1);

            // Measure the whole prefix so kerning between glyphs is respected
            float advance = font.width(text.substring(0, nextIndex));
            glyphs[i] = text.substring(charIndex, nextIndex);
            offsets[i] = previousAdvance;
            centers[i] = (previousAdvance + advance) * HALF;

            if (Character.isWhitespace(cp)) {
                wordOf[i] = NO_WORD;
                inWord = false;
            } else {
                if (!inWord) {
                    wordLefts[words] = previousAdvance;
                    words++;
                    inWord = true;
                }
                wordOf[i] = words - 1;
                // Overwritten on each non-space glyph, so it ends at the advance of the word's
                // last glyph.
                wordRights[words - 1] = advance;
            }

            previousAdvance = advance;
            charIndex = nextIndex;
        }

        return new LyricsLine(
                font, text, glyphs, offsets, centers, wordOf,
                Arrays.copyOf(wordLefts, words), Arrays.copyOf(wordRights, words), font.width(text)
        );
    }

    boolean matches(SizedFont font, String text) {
        return this.font == font && this.text.equals(text);
    }

    boolean isEmpty() {
        return glyphs.length == 0;
    }

    String text() {
        return text;
    }

    float width() {
        return width;
    }

    /**
     * Returns the x of the sweep within the line; for example, progress 0.5 on a width of 120
     * gives 60.
     */
    float sweepFocus(float playbackProgress) {
        return width * playbackProgress;
    }

    void draw(
            EvoGraphics graphics, float originX, float originY, float clipWidth,
            float scroll, float playbackProgress, float transitionAge,
            boolean exiting, boolean highlightEnabled,
            Color textColor, Color accentColor, float fade, long now
    ) {
        // When it returns here, lastFrameAt stays old, and the next visible frame's delta is
        // capped by MAX_FRAME_MS.
        if (isEmpty() || fade <= VISIBLE_EPSILON) return;

        // Passing NO_WORD while exiting or when highlighting is off makes the capsule fade instead
        // of track.
        advanceCapsule(
                highlightEnabled && !exiting ? activeWord(playbackProgress) : NO_WORD,
                now
        );

        // Example: width 200, clip 150, scroll 70 gives overflow 50 and offset 50. The left fade
        // is min(50, 9) = 9 and the right fade is min(0, 9) = 0, so each edge fades only while
        // text is hidden past it.
        float overflow = Math.max(NO_FADE, width - clipWidth);
        float offset = Mth.clamp(scroll, NO_FADE, overflow);
        // The vertical margin of 8 + 2 = 10 lets glyphs rise or drop by their travel without being
        // clipped.
        float inset = Math.max(ENTER_TRAVEL, LEAVE_TRAVEL) + CLIP_BLEED;
        float fadeLo = Math.min(offset, EDGE_FADE);

        // The left edge is widened by the bleed and the capsule padding, so a capsule on the first
        // word, which starts at -3, is not cut off.
        graphics.pushClipEdges(
                originX - CLIP_BLEED - CAPSULE_PAD_X, originY - inset,
                originX + clipWidth, originY + font.height() + inset,
                NO_FADE, NO_FADE, fadeLo + CLIP_BLEED, Math.min(overflow - offset, EDGE_FADE)
        );

        float base = originX - offset;
        // Running past the width by SWEEP_SOFTNESS means that at progress 1 even the last glyph
        // center is more than 12 behind the edge, so it is fully revealed.
        float revealEdge = playbackProgress * (width + SWEEP_SOFTNESS);
        int accentRgb = accentColor.getRGB();
        int frame = textColor.getRGB();
        // While exiting, 1 - age is used, so the capsule fades out as the transition proceeds.
        float show = highlightEnabled
                ? capsuleAlpha * smoothstep(exiting ? FULL - transitionAge : transitionAge)
                : NO_FADE;

        if (show > VISIBLE_EPSILON) {
            drawCapsule(graphics, base, originY, font.height(), playbackProgress, accentColor, frame, show * fade);
        }

        int surface = Color.getRGBWithAlpha(frame, DIM_ALPHA);
        // When the accent's brightness is above 0.62, text over the capsule uses DARK_TEXT_RGB
        // instead of the frame color.
        int capsuleStroke = luma(accentRgb) > LIGHT_ACCENT_LUMA ? DARK_TEXT_RGB : frame;
        int overRim = Color.getRGBWithAlpha(capsuleStroke, CAPSULE_UNSUNG_TEXT);

        int glyphCount = glyphs.length;
        // endBatch sits in finally, so the batch is closed even if a draw call throws.
        FontRenderer.beginBatch();
        try {
            for (int i = 0; i < glyphCount; i++) {
                float phase = staggered(transitionAge, i, glyphCount);

                float rise, opacity;
                if (exiting) {
                    float eased = smoothstep(phase);
                    opacity = FULL - eased;
                    rise = -LEAVE_TRAVEL * eased;
                } else {
                    opacity = smoothstep(phase);
                    // backOut overshoots past 1, so rise turns briefly negative; at phase 0.8,
                    // backOut is about 1.034 and rise is about -0.27.
                    rise = ENTER_TRAVEL * (FULL - backOut(phase));
                }
                if (opacity <= VISIBLE_EPSILON) continue;

                // Example: revealEdge 36 and center 30 give 6 / 12 = 0.5, and smoothstep(0.5) =
                // 0.5, which is halfway between dim and full.
                float reveal = highlightEnabled
                        ? smoothstep((revealEdge - centers[i]) / SWEEP_SOFTNESS)
                        : FULL;
                int glyphColor = Color.mixRGB(surface, frame, reveal, FULL);

                float shown = show * coverage(centers[i]);
                if (shown > VISIBLE_EPSILON) {
                    // Under the capsule, unsung glyphs blend toward the stroke at 0.78 alpha and
                    // sung glyphs toward the full stroke, in proportion to capsule coverage.
                    glyphColor = Color.mixRGB(glyphColor, Color.mixRGB(overRim, capsuleStroke, reveal, FULL), shown, FULL);
                }

                graphics.drawText(
                        font, glyphs[i], base + offsets[i], originY + rise,
                        Color.getRGBWithAlpha(glyphColor, fade * opacity)
                );
            }
        } finally {
            FontRenderer.endBatch();
        }

        graphics.popClip();
    }

    private int activeWord(float playbackProgress) {
        // Returns NO_WORD at exactly 0 and at 1, so the capsule fades at the line's start and end.
        if (playbackProgress <= NO_FADE || playbackProgress >= FULL || wordLefts.length == 0) {
            return NO_WORD;
        }
        float focus = playbackProgress * width;
        int word = NO_WORD;
        // Keeps the last word whose left edge is not past focus, relying on wordLefts being
        // ascending. For lefts [0, 40, 90] and focus 55 the result is 1, and a focus in the gap
        // between words keeps the previous word.
        for (int i = 0; i < wordLefts.length && !(wordLefts[i] > focus); i++) word = i;
        return word;
    }

    private void advanceCapsule(int activeWord, long now) {
        // A backward clock gives a delta of 0, so nothing moves that frame.
        long dt = lastFrameAt == 0L ? 0L : Math.min(MAX_FRAME_MS, Math.max(0L, now - lastFrameAt));
        lastFrameAt = now;

        if (activeWord == NO_WORD) {
            // This is exponential decay, so alpha shrinks toward 0 but never reaches it exactly.
            capsuleAlpha -= capsuleAlpha * approach(dt, CAPSULE_FADE_OUT_MS);
            return;
        }

        float targetLeft = wordLefts[activeWord] - CAPSULE_PAD_X;
        float targetRight = wordRights[activeWord] + CAPSULE_PAD_X;

        // A hidden capsule snaps to the new word instead of sliding over from where it last faded
        // out.
        if (capsulePlaced && capsuleAlpha > VISIBLE_EPSILON) {
            // The leading edge moves quickly, the trailing edge follows more slowly
            boolean grow = targetLeft + targetRight >= capsuleLeft + capsuleRight;
            float lead = approach(dt, CAPSULE_LEAD_MS);
            float trail = approach(dt, CAPSULE_TRAIL_MS);
            capsuleLeft += (targetLeft - capsuleLeft) * (grow ? trail : lead);
            capsuleRight += (targetRight - capsuleRight) * (grow ? lead : trail);
        } else {
            capsuleLeft = targetLeft;
            capsuleRight = targetRight;
            capsulePlaced = true;
        }
        capsuleAlpha += (FULL - capsuleAlpha) * approach(dt, CAPSULE_FADE_IN_MS);
    }

    private float coverage(float glyphCenter) {
        // Uses the distance to the nearer capsule edge over 2 px: a center 1 px inside gives
        // smoothstep(0.5) = 0.5, and any center outside gives 0.
        return smoothstep(Math.min(glyphCenter - capsuleLeft, capsuleRight - glyphCenter) / CAPSULE_COVER_SOFTNESS);
    }

    private void drawCapsule(
            EvoGraphics graphics, float base, float originY, float lineHeight,
            float playbackProgress, Color accentColor, int frame, float show
    ) {
        // base already includes the scroll offset, so the capsule scrolls with the text.
        float x = base + capsuleLeft;
        float w = Math.max(NO_FADE, capsuleRight - capsuleLeft);
        float y = originY - CAPSULE_PAD_Y;
        float h = lineHeight + CAPSULE_PAD_Y * 2f;
        CornerRadii radius = RadiusFactory.pill(h);

        Color bottom = accentColor.mulAlpha(show);
        // The lighter gradient color is the accent moved 20 % toward the frame color.
        Color top = new Color(
                Color.mixRGB(accentColor.getRGB(), frame, CAPSULE_TOP_LIGHTEN, FULL)
        ).mulAlpha(show);

        ShapeRenderer.drawShadow(
                graphics.pose(), x, y, w, h, CAPSULE_SHADOW_SOFTNESS, radius,
                accentColor.mulAlpha(CAPSULE_SHADOW_ALPHA * show)
        );
        graphics.drawRoundedRect(x, y, w, h, radius, CornerColors.of(top, bottom, top, bottom));

        // Clamping to the capsule means the progress overlay fills only the sung part of the
        // current capsule, clipped at that x.
        float sungEdge = Mth.clamp(playbackProgress * width, capsuleLeft, capsuleRight);
        if (sungEdge - capsuleLeft > VISIBLE_EPSILON) {
            graphics.pushClipBounds(x, y, base + sungEdge, y + h);
            graphics.drawRoundedRect(x, y, w, h, radius, Color.getRGBWithAlpha(frame, CAPSULE_PROGRESS_ALPHA * show));
            graphics.popClip();
        }
    }

    /**
     * Gives the fraction of the remaining gap covered in dt with time constant tau; when dt equals
     * tau, that is about 0.632.
     */
    private static float approach(long dt, float tau) {
        return FULL - (float) Math.exp(-dt / tau);
    }

    /**
     * Weighted brightness of the RGB channels, in the range 0 to 1; alpha is ignored.
     */
    private static float luma(int rgb) {
        return (LUMA_RED * ((rgb >> 16) & 0xFF)
                + LUMA_GREEN * ((rgb >> 8) & 0xFF)
                + LUMA_BLUE * (rgb & 0xFF)) / CHANNEL_MAX;
    }

    private static float staggered(float transitionAge, int index, int glyphCount) {
        // Glyph start times are spread over 0 to 0.45, and each glyph animates over 0.55. With 5
        // glyphs, glyph 4 at age 0.8 gives 0.35 / 0.55 ≈ 0.64 and reaches 1 exactly at age 1.
        float offset = glyphCount > 1 ? STAGGER_SPAN * index / (glyphCount - 1) : NO_FADE;
        return Mth.clamp((transitionAge - offset) / (FULL - STAGGER_SPAN), NO_FADE, FULL);
    }

    private static float smoothstep(float value) {
        float t = Mth.clamp(value, NO_FADE, FULL);
        // Computes 3t² - 2t³ on the clamped input; for example, 0.25 maps to 0.15625.
        return t * t * (3f - 2f * t);
    }

    /**
     * A cubic ease that overshoots 1 before settling, with BACK_TENSION setting the size of the
     * overshoot; inputs outside 0 to 1 are pinned to the ends.
     */
    private static float backOut(float value) {
        if (value <= NO_FADE) return NO_FADE;
        if (value >= FULL) return FULL;
        float t = value - FULL;
        return t * t * ((BACK_TENSION + 1f) * t + BACK_TENSION) + FULL;
    }
}
