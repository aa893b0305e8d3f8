/*
 * Draws a voice-chat panel that lists up to MAX_ROWS speakers reported by VoiceTracker. Each
 * frame, render refills the shared visible list first. It then sizes the panel from the wider of
 * the header and the widest row, and draws a header followed by one row per speaker: head, name,
 * optional detail text and a level meter. The visible list drives the show/hide spring, the panel
 * width and height, the row striping and the speaker count in the status label, so it must be
 * collected before any of these are read. rowWidth and renderRow work out whispering and detail
 * text the same way, so the measured width matches the drawn layout.
 */
package evo.systems.base.modules.hud;

import com.mojang.authlib.GameProfile;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.media.voice.VoiceSpeaker;
import evo.systems.media.voice.VoiceTracker;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class VoiceChatHud extends HudElement {

    private static final String TITLE = "Voice Chat";
    private static final String HEADER_ICON = "u";
    private static final String CHEVRON_ICON = "M";
    private static final String LOCAL_FALLBACK_NAME = "You";
    private static final String UNKNOWN_NAME = "Unknown";
    private static final String WHISPER_LABEL = "whisper";
    private static final String MUTED_LABEL = "Muted";
    private static final String DEAFENED_LABEL = "Deafened";
    private static final String IDLE_LABEL = "Idle";
    private static final String DISTANCE_SUFFIX = "m";

    private static final float ROW_HEIGHT = 18f;
    private static final float HEADER_HEIGHT = 18f;
    private static final float EDGE_PAD = 8f;
    private static final float ICON_GAP = 4f;
    private static final float HEAD_SIZE = 9f;
    private static final float HEAD_RADIUS = 2f;
    private static final float METER_WIDTH = 30f;
    private static final float METER_HEIGHT = 3f;
    private static final float METER_GAP = 6f;
    private static final float PEAK_WIDTH = 1.5f;
    private static final float MIN_WIDTH = 96f;
    private static final float FONT_SIZE = 6f;
    private static final float TITLE_FONT_SIZE = 6f;
    private static final int ROW_STRIPE_ALPHA = 20;
    private static final float TRACK_ALPHA = 0.18f;
    private static final float WHISPER_ALPHA = 0.65f;
    /**
     * Caps the rows shown; when the local speaker is listed it takes one of these slots.
     */
    private static final int MAX_ROWS = 6;

    /**
     * Rounded distances above this give no detail text, so a distance label never has more than
     * three digits before the suffix.
     */
    private static final int DISTANCE_LABEL_LIMIT = 999;

    private final Spring visibility = Spring.layout(MotionRole.FAST, 0f);
    private final SmoothSize smoothing = new SmoothSize();
    private final NumberLabel speakerCountLabel = NumberLabel.integer();

    /**
     * Carries the smoothed width from frame to frame; it starts at 0 and is fed back into
     * smoothing.width every frame.
     */
    private float animWidth;
    /**
     * Reused every frame instead of reallocated; collectSpeakers clears and refills it.
     */
    private final List<VoiceSpeaker> visible = new ArrayList<>(MAX_ROWS);

    public VoiceChatHud(String name, float posX, float posY, float width, float height, float offsetX, float offsetY, Align align) {
        super(name, posX, posY, width, height, offsetX, offsetY, align);
    }

    @Override
    public void render(EvoGraphics g) {
        // Has to come first, because the visibility target, the widths, the height and the status
        // label all read the freshly collected list.
        collectSpeakers();

        smoothing.beginFrame();
        boolean chatOpen = mc.gui.screen() instanceof ChatScreen;
        // Keeps the panel shown while the chat screen is open, even when no one is listed.
        visibility.update(chatOpen || !visible.isEmpty());

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        SizedFont font = Fonts.MEDIUM.getFont(FONT_SIZE);
        SizedFont titleFont = Fonts.MEDIUM.getFont(TITLE_FONT_SIZE);
        SizedFont iconFont = Fonts.ICONS.getFont(FONT_SIZE);

        String statusLabel = statusLabel();
        // Mirrors the header drawing positions below. For example, with 6-wide icons, a 30-wide
        // title and a 20-wide status: 8+6+4+30+6+20+4+6+8 = 92, which is under MIN_WIDTH, so the
        // row width wins.
        float headerContent = EDGE_PAD + iconFont.width(HEADER_ICON) + ICON_GAP
            + titleFont.width(TITLE) + METER_GAP + font.width(statusLabel)
            + ICON_GAP + iconFont.width(CHEVRON_ICON) + EDGE_PAD;
        // Starting at MIN_WIDTH means a panel with no rows is still 96 wide.
        float rowsContent = MIN_WIDTH;
        for (int i = 0; i < visible.size(); i++) {
            rowsContent = Math.max(rowsContent, rowWidth(font, visible.get(i)));
        }
        animWidth = smoothing.width(animWidth, Math.max(headerContent, rowsContent));
        float w = animWidth;
        // Three speakers give 18 + 3*18 = 72.
        float h = HEADER_HEIGHT + ROW_HEIGHT * visible.size();

        float t = visibility.value();
        // The width smoothing has already advanced above this return, so it keeps tracking the
        // target even while the panel is hidden.
        if (t <= 0f) return;
        g.pushMatrix();
        // Translating, scaling and translating back scales about the panel centre. At t = 0.5, a
        // 100x72 panel draws as 50x36 around the same centre point.
        g.pose().translate(x + w / 2f, y + h / 2f);
        g.pose().scale(t, t);
        g.pose().translate(-(x + w / 2f), -(y + h / 2f));

        HudStyle.surface(g, x, y, w, h, RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE);
        g.drawText(iconFont, HEADER_ICON, x + EDGE_PAD, y + (HEADER_HEIGHT - iconFont.height()) / 2f, theme.getWhite());
        g.drawText(titleFont, TITLE, x + EDGE_PAD + iconFont.width(HEADER_ICON) + ICON_GAP, y + (HEADER_HEIGHT - titleFont.height()) / 2f, theme.getWhite());
        g.drawText(iconFont, CHEVRON_ICON, x + w - EDGE_PAD - iconFont.width(CHEVRON_ICON), y + (HEADER_HEIGHT - iconFont.height()) / 2f, theme.getWhiteGray());
        // Right-aligns the status text so it ends ICON_GAP before the chevron.
        g.drawText(font, statusLabel, x + w - EDGE_PAD - iconFont.width(CHEVRON_ICON) - ICON_GAP - font.width(statusLabel), y + (HEADER_HEIGHT - font.height()) / 2f, statusColor(theme));

        // This clip is popped before popMatrix, keeping the clip and matrix pushes properly
        // nested.
        g.clipTrailingDown(x, y, x + w, y + h, ClipStack.revealFade());
        float rowY = y + HEADER_HEIGHT;
        for (int i = 0; i < visible.size(); i++) {
            renderRow(g, theme, font, visible.get(i), rowY, w, i);
            rowY += ROW_HEIGHT;
        }
        g.popClip();
        g.popMatrix();
    }

    private void collectSpeakers() {
        // Clearing before the availability check leaves an empty list when the tracker is
        // unavailable, so the panel then shows only while chat is open.
        visible.clear();
        if (!VoiceTracker.isAvailable()) return;
        VoiceTracker.update();

        VoiceSpeaker local = VoiceTracker.getLocalSpeaker();
        // The local speaker always comes first. Any speaker whose visibility is still above zero
        // stays listed, so a fading row keeps drawing until it reaches zero.
        if (local.getVisibility() > 0f) visible.add(local);

        List<VoiceSpeaker> remote = VoiceTracker.getSpeakers();
        // Stops once MAX_ROWS rows are filled, so at most five remote speakers appear when the
        // local one is listed.
        for (int i = 0; i < remote.size() && visible.size() < MAX_ROWS; i++) {
            VoiceSpeaker speaker = remote.get(i);
            if (speaker.getVisibility() > 0f) visible.add(speaker);
        }
    }

    private void renderRow(EvoGraphics g, Theme theme, SizedFont font, VoiceSpeaker speaker, float rowTop, float width, int index) {
        float alpha = speaker.getVisibility();
        UUID speakerId = resolveId(speaker);
        // The local speaker passes null to the tracker query instead of its resolved player UUID.
        boolean whispering = speaker.isWhispering()
            || VoiceTracker.isWhispering(speaker.isLocal() ? null : speakerId);

        // Stripes rows 0, 2 and 4. A striped last row is 2 shorter and rounded only at the bottom,
        // so it stays inside the panel corners.
        if (index % 2 == 0) {
            boolean last = index == visible.size() - 1;
            Color stripe = theme.getColor().withAlpha(ROW_STRIPE_ALPHA).mulAlpha(alpha);
            g.drawSurface(SurfaceKind.ROW, x + 2f, rowTop, width - 4f, last ? ROW_HEIGHT - 2f : ROW_HEIGHT, last ? RadiusFactory.bottom(RadiusRole.CHIP) : CornerRadii.ZERO, stripe);
        }

        // The head sits one unit left of EDGE_PAD; rowWidth subtracts the same 1f so the measured
        // and drawn widths agree.
        float headX = x + EDGE_PAD - 1f;
        float headY = rowTop + (ROW_HEIGHT - HEAD_SIZE) / 2f;
        ShapeRenderer.drawPlayerHeadWithRoundedShader(g.pose(), skinOf(speakerId), headX, headY, HEAD_SIZE, RadiusFactory.uniform(HEAD_RADIUS), Color.WHITE.mulAlpha(alpha));

        Color nameColor = whispering ? theme.getWhiteGray() : theme.getWhite();
        nameColor = nameColor.mulAlpha(alpha);
        float nameX = headX + HEAD_SIZE + ICON_GAP;
        float nameY = rowTop + (ROW_HEIGHT - font.height()) / 2f;
        g.drawText(font, nameOf(speakerId, speaker), nameX, nameY, nameColor);

        // The meter is pinned to the right edge, and the detail text is right-aligned METER_GAP to
        // its left.
        float meterX = x + width - EDGE_PAD - METER_WIDTH;
        float meterY = rowTop + (ROW_HEIGHT - METER_HEIGHT) / 2f;
        renderMeter(g, theme, speaker, meterX, meterY, whispering, alpha);

        String detail = detailOf(speakerId, speaker, whispering);
        if (!detail.isEmpty()) {
            float detailX = meterX - METER_GAP - font.width(detail);
            g.drawText(font, detail, detailX, rowTop + (ROW_HEIGHT - font.height()) / 2f, theme.getWhiteGray().mulAlpha(alpha));
        }
    }

    private void renderMeter(EvoGraphics g, Theme theme, VoiceSpeaker speaker, float meterX, float meterY, boolean whispering, float alpha) {
        CornerRadii pill = RadiusFactory.pill(METER_HEIGHT);
        // The faint track always spans the full meter width; the fill and peak draw over it.
        g.drawSurface(SurfaceKind.CONTROL, meterX, meterY, METER_WIDTH, METER_HEIGHT, pill, theme.getWhiteGray().mulAlpha(TRACK_ALPHA * alpha));

        Color fill = theme.getColor().mulAlpha((whispering ? WHISPER_ALPHA : 1f) * alpha);
        // Levels are clamped to 1, so 0.5 fills 15 of 30. The fill is never narrower than
        // METER_HEIGHT, so a level of 0.05 (1.5 wide) still draws as a 3-wide pill.
        float level = METER_WIDTH * Math.min(1f, speaker.getLevel());
        if (level > 0f) {
            g.drawRoundedRect(meterX, meterY, Math.max(METER_HEIGHT, level), METER_HEIGHT, pill, fill);
        }

        float peak = Math.min(1f, speaker.getPeak());
        if (peak > 0f) {
            // Keeps the marker inside the track: a peak of 1 gives min(28.5, 30) = 28.5, so the
            // marker's right edge lands exactly on the meter end.
            float peakX = meterX + Math.min(METER_WIDTH - PEAK_WIDTH, METER_WIDTH * peak);
            g.drawRoundedRect(peakX, meterY, PEAK_WIDTH, METER_HEIGHT, pill, theme.getWhite().mulAlpha(alpha));
        }

    }

    private float rowWidth(SizedFont font, VoiceSpeaker speaker) {
        UUID speakerId = resolveId(speaker);
        boolean whispering = speaker.isWhispering()
            || VoiceTracker.isWhispering(speaker.isLocal() ? null : speakerId);
        String detail = detailOf(speakerId, speaker, whispering);
        float detailWidth = detail.isEmpty() ? 0f : METER_GAP + font.width(detail);
        // Sums the same spacing renderRow draws. A 40-wide name with a 12-wide "12m" gives
        // 7+9+4+40+(6+12)+6+30+8 = 122.
        return EDGE_PAD - 1f + HEAD_SIZE + ICON_GAP + font.width(nameOf(speakerId, speaker))
            + detailWidth + METER_GAP + METER_WIDTH + EDGE_PAD;
    }

    private UUID resolveId(VoiceSpeaker speaker) {
        // Returns null for the local speaker when mc.player is unset; the callers then fall back
        // to the default skin and the "You" name.
        if (speaker.isLocal()) return mc.player == null ? null : mc.player.getUUID();
        return speaker.getId();
    }

    /**
     * Looks the name up in connection player info first, then among level players, and falls back
     * to a fixed label when neither has it.
     */
    private String nameOf(UUID speakerId, VoiceSpeaker speaker) {
        if (speakerId == null) return speaker.isLocal() ? LOCAL_FALLBACK_NAME : UNKNOWN_NAME;

        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(speakerId);
            if (info != null) {
                GameProfile profile = info.getProfile();
                if (profile != null && profile.name() != null) return profile.name();
            }
        }

        Player player = mc.level == null ? null : mc.level.getPlayerByUUID(speakerId);
        if (player != null) return player.getGameProfile().name();

        return speaker.isLocal() ? LOCAL_FALLBACK_NAME : UNKNOWN_NAME;
    }

    private String detailOf(UUID speakerId, VoiceSpeaker speaker, boolean whispering) {
        if (whispering) return WHISPER_LABEL;
        // A distance is shown only for remote speakers found in the current level; whispering
        // overrides it for every speaker.
        if (speaker.isLocal() || speakerId == null || mc.player == null || mc.level == null) return "";

        Player player = mc.level.getPlayerByUUID(speakerId);
        if (player == null) return "";
        // Rounds the float distance, so 12.6 becomes "13m".
        int distance = Math.round(mc.player.distanceTo(player));
        if (distance > DISTANCE_LABEL_LIMIT) return "";
        return distance + DISTANCE_SUFFIX;
    }

    /**
     * Uses the same lookup order as nameOf, ending with the default skin when no id or skin is
     * found.
     */
    private Identifier skinOf(UUID speakerId) {
        if (speakerId != null) {
            if (mc.getConnection() != null) {
                PlayerInfo info = mc.getConnection().getPlayerInfo(speakerId);
                if (info != null && info.getSkin() != null) return info.getSkin().body().texturePath();
            }
            Player player = mc.level == null ? null : mc.level.getPlayerByUUID(speakerId);
            if (player instanceof AbstractClientPlayer client && client.getSkin() != null) {
                return client.getSkin().body().texturePath();
            }
        }
        return DefaultPlayerSkin.getDefaultSkin().body().texturePath();
    }

    private String statusLabel() {
        // Priority order: tracker unavailable, deafened, muted, group name, then the connected
        // count or idle. The header still reserves its gaps even when the status is empty.
        if (!VoiceTracker.isAvailable()) return VoiceTracker.isModPresent() ? IDLE_LABEL : "";
        if (VoiceTracker.isLocalDisabled()) return DEAFENED_LABEL;
        if (VoiceTracker.isLocalMuted()) return MUTED_LABEL;
        String group = VoiceTracker.getGroupName();
        if (group != null && !group.isEmpty()) return group;
        // Counts the listed rows, local included and capped at MAX_ROWS, rather than every speaker
        // the tracker knows.
        return VoiceTracker.isConnected() ? speakerCountLabel.of(visible.size()) : IDLE_LABEL;
    }

    private Color statusColor(Theme theme) {
        // Both the deafened and muted states turn the status red.
        if (VoiceTracker.isLocalDisabled() || VoiceTracker.isLocalMuted()) return Color.RED;
        return theme.getWhiteGray();
    }
}
