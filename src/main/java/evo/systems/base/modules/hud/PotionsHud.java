/*
 * Lists the player's active potion effects under a header showing the row count. Each render
 * matches active effects to cached rows keyed by effect type and amplifier. Rows whose effect
 * ended are marked absent and shrink away through their spring before being removed. Panel width
 * follows the widest present row through a spring, and the whole panel scales toward nothing when
 * no rows exist and chat is closed. Rows cache their translated name and formatted duration,
 * rebuilding them only when the language or the whole second changes.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class PotionsHud extends HudElement {

    private static final String TITLE = "Potions";
    private static final String POTION_ICON = "o";
    private static final float ROW_HEIGHT = 18.0f;
    private static final float PROGRESS_ALPHA = 0.75f;
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Sentinel no real seconds value matches, so the first durationText call always formats.
     */
    private static final int UNSET_DURATION = Integer.MIN_VALUE;
    private static final String TEXTURE_NAMESPACE = "evolution";
    private static final String TEXTURE_PREFIX = "textures/mob_effect/";
    private static final String TEXTURE_SUFFIX = ".png";
    private static final Color ICON_SHADOW = new Color(0, 0, 0, 160);

    /**
     * Starts at 100 wide and eases toward each frame's natural width.
     */
    private final Spring animationWidth = Spring.layout(MotionRole.MEDIUM, 100);
    private final Spring animationScale = Spring.layout(MotionRole.MEDIUM, 0);
    private final List<PotionModule> modules = new ArrayList<>();
    /**
     * -1 never equals a list size, so the first countText call always builds the text.
     */
    private int cachedCount = -1;
    private String cachedCountText = "";

    /**
     * Runs from 0 to 1 and is used as the panel's scale about its centre.
     */
    private final Spring animationVisible = Spring.layout(MotionRole.MEDIUM, (float) 0);

    public PotionsHud(String key, float x, float y, float width, float height, float offsetX, float offsetY, Align alignment) {
        super(key, x, y, width, height, offsetX, offsetY, alignment);
    }

    @Override
    public void render(EvoGraphics g) {
        // Without a player nothing is drawn and the rows are left untouched.
        if (mc.player == null) return;

        // Every row is marked absent first, then rows still active are re-marked. Swapping in the
        // current instance makes duration reads reflect this tick.
        for (PotionModule m : modules) m.present = false;
        for (MobEffectInstance mei : mc.player.getActiveEffectsMap().values()) {
            PotionModule mod = moduleFor(mei);
            if (mod == null) modules.add(new PotionModule(mei));
            else {
                mod.effect = mei;
                mod.present = true;
            }
        }
        // Only rows whose spring has reached exactly zero are dropped. New rows start at 0.01, so
        // they survive until rendered.
        modules.removeIf(PotionModule::isDelete);

        boolean empty = modules.isEmpty();
        animationScale.update(empty ? 1 : 0);

        float renderX = this.x;
        float renderY = this.y;

        // Row heights are animated, so a fading row shrinks the panel gradually rather than at
        // once.
        float renderHeight = 0.0f;
        for (PotionModule mod : modules) {
            renderHeight += mod.getHeight();
        }
        renderHeight += HudStyle.headerHeight();

        String count = countText(modules.size());
        float naturalWidth = HudStyle.headerWidth(POTION_ICON, TITLE, count);
        // Only present rows count, so a row that is fading out doesn't hold the panel wide.
        for (PotionModule mod : modules) if (mod.present) naturalWidth = Math.max(naturalWidth, mod.updateWidth());

        float renderWidth = animationWidth.update(naturalWidth);

        width = renderWidth;
        height = renderHeight;

        g.pushMatrix();

        // The panel stays shown while chat is open even with no effects.
        animationVisible.update((mc.gui.screen() instanceof ChatScreen) || !modules.isEmpty());

        // Translate to the centre, scale, then translate back, so the panel grows and shrinks
        // about its middle.
        g.pose().translate(renderX + renderWidth / 2f, renderY + renderHeight / 2f);
        g.pose().scale(this.animationVisible.value(), this.animationVisible.value());
        g.pose().translate(-(renderX + renderWidth / 2f), -(renderY + renderHeight / 2f));

        HudStyle.surface(g, renderX, renderY, renderWidth, renderHeight,
                RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE);
        HudStyle.header(g, POTION_ICON, TITLE, count, renderX, renderY, renderWidth);

        if (animationVisible.value() > 0) {
            float mY = renderY + HudStyle.headerHeight();
            int mi = 0;
            for (PotionModule module : modules) {
                // Render advances the row's spring, and the height read afterwards places the next
                // row.
                module.render(g, renderX, mY, renderWidth, mi);
                mY += module.getHeight();
                mi++;
            }
        }

        g.popMatrix();
    }

    /**
     * Matches on effect identity and amplifier, so the same effect at another level gets its own
     * row.
     */
    private PotionModule moduleFor(MobEffectInstance mei) {
        MobEffect mobEffect = mei.getEffect().value();
        int amp = mei.getAmplifier();
        for (PotionModule module : modules) if (module.type == mobEffect && module.amplifier == amp) return module;
        return null;
    }

    private String countText(int count) {
        if (count != cachedCount) {
            cachedCount = count;
            cachedCountText = String.valueOf(count);
        }
        return cachedCountText;
    }

    private class PotionModule {

        /**
         * Starts slightly above zero so isDelete is false until the row has animated.
         */
        private final Spring animation = Spring.layout(MotionRole.FAST, 0.01f);

        private final MobEffect type;
        private final int amplifier;
        private final String amplifierText;
        private final Identifier texture;
        private final int initialDuration;

        private MobEffectInstance effect;
        private boolean present = true;

        private Language nameLanguage;
        private String name;
        private int durationSeconds = UNSET_DURATION;
        private String durationText;

        public PotionModule(MobEffectInstance effect) {
            this.effect = effect;

            type = effect.getEffect().value();
            amplifier = effect.getAmplifier();
            // Amplifiers are zero-based, so amplifier 0 displays as "1".
            amplifierText = String.valueOf(amplifier + 1);
            // Built from the registry key's path, e.g. a path "speed" gives
            // evolution:textures/mob_effect/speed.png.
            texture = Identifier.fromNamespaceAndPath(
                    TEXTURE_NAMESPACE,
                    TEXTURE_PREFIX + BuiltInRegistries.MOB_EFFECT.getKey(type).getPath() + TEXTURE_SUFFIX);
            // The duration seen when the row is created becomes the full bar. The floor of 1 keeps
            // remainingFraction from dividing by zero.
            initialDuration = Math.max(1, effect.getDuration());
        }

        private float remainingFraction() {
            // Capped at 1 for when the duration rises above its starting value. For example, 300
            // ticks left of 600 gives 0.5.
            if (effect.isInfiniteDuration()) return 1.0f;
            return Math.min(1.0f, (float) effect.getDuration() / initialDuration);
        }

        private String name() {
            Language language = Language.getInstance();
            // Compared by reference, so the name is re-translated only after the language instance
            // changes.
            if (language != nameLanguage) {
                nameLanguage = language;
                name = I18n.get(type.getDescriptionId());
            }
            return name;
        }

        private String durationText() {
            if (effect.isInfiniteDuration()) return "\u221E";
            // Ticks become whole seconds, e.g. 1250 ticks gives 62 s, shown as "01:02".
            int seconds = effect.getDuration() / TICKS_PER_SECOND;
            if (seconds != durationSeconds) {
                durationSeconds = seconds;
                durationText = formatDuration(seconds);
            }
            return durationText;
        }

        /**
         * Mirrors render's layout: icon column, name, 5 gap, amplifier, 12 gap, duration, then
         * padding. Change both together.
         */
        public float updateWidth() {
            SizedFont font = Fonts.MEDIUM.getFont(6);
            return ROW_HEIGHT
                    + font.width(name()) + 5.0f
                    + font.width(amplifierText) + 12.0f
                    + font.width(durationText()) + HudStyle.pad();
        }

        public float getHeight() {
            return ROW_HEIGHT * this.animation.value();
        }

        public void render(EvoGraphics g, float x, float rowY, float width, int index) {
            animation.update(present ? 1.0f : 0.0f);

            Theme currentTheme = Evolution.getInstance().getThemeManager().getCurrentTheme();
            SizedFont font = Fonts.MEDIUM.getFont(6);

            g.pushMatrix();

            g.pose().translate(x + width / 2f, rowY + ROW_HEIGHT / 2f);
            g.pose().scale(animation.value(), animation.value());
            g.pose().translate(-(x + width / 2f), -(rowY + ROW_HEIGHT / 2f));

            boolean lastRow = index == modules.size() - 1;
            // Rows alternate shading by even index, and the last row is drawn 16 tall instead of
            // 18.
            HudStyle.listRow(g, x, rowY, width, lastRow ? 16.0f : ROW_HEIGHT, index % 2 == 0, lastRow);

            float iconSize = 10.0f;
            // A darkened copy offset by 0.6 is drawn first, so the real icon sits over its shadow.
            ShapeRenderer.drawRoundedTexture(g.pose(), texture, x + (ROW_HEIGHT - iconSize) / 2f + 0.6f, rowY + (ROW_HEIGHT - iconSize) / 2f + 0.6f, iconSize, iconSize, CornerRadii.ZERO, ICON_SHADOW);
            ShapeRenderer.drawRoundedTexture(g.pose(), texture, x + (ROW_HEIGHT - iconSize) / 2f, rowY + (ROW_HEIGHT - iconSize) / 2f, iconSize, iconSize, CornerRadii.ZERO, Color.WHITE);

            String effectName = name();

            float textX = x + ROW_HEIGHT;
            g.drawText(font, effectName, textX, rowY + (ROW_HEIGHT - font.height()) / 2f, currentTheme.getWhite());

            float amplifierX = textX + font.width(effectName) + 5.0f;
            g.drawText(font, amplifierText, amplifierX, rowY + (ROW_HEIGHT - font.height()) / 2f, currentTheme.getWhite());

            String durationText = durationText();
            // Right-aligned to the padding, but never closer than 12 to the amplifier when the
            // panel is narrow.
            float durationX = Math.max(
                    x + width - HudStyle.pad() - font.width(durationText),
                    amplifierX + font.width(amplifierText) + 12.0f);
            g.drawText(font, durationText, durationX, rowY + (ROW_HEIGHT - font.height()) / 2f, currentTheme.getColor());

            float barWidth = width - HudStyle.pad() * 2;
            HudStyle.progress(
                    g,
                    x + HudStyle.pad(),
                    rowY + ROW_HEIGHT - HudStyle.progressHeight() - 1f,
                    barWidth,
                    remainingFraction(),
                    currentTheme.getColor().mulAlpha(PROGRESS_ALPHA));

            g.popMatrix();
        }

        public boolean isDelete() {
            // True only at exactly zero, so removal relies on the spring settling fully at 0.
            return animation.value() == 0.0f;
        }
    }

    /**
     * Minutes are not capped at 59 or 99, so 6000 s gives "100:00".
     */
    private static String formatDuration(int duration) {
        int minutes = duration / 60;
        int seconds = duration % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
