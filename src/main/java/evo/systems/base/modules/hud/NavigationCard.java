/*
 * Draws the navigation card for the tracked waypoint and a hover panel that lists the nearest
 * waypoints. update must run once per frame before layout and the draw calls. It either clears the
 * card or recomputes, in this order: the spring-smoothed bearing, the arrival crossfade, the
 * throttled distance text, the card identity, the accent colour and the cached row list. pillWidth
 * and drawPill read the bearing, crossfade and text that update stored. layout measures the rows
 * and fixes the panel rectangle, which drawPanel, rowIndexAt and handlePanelClick all reuse.
 */
package evo.systems.base.modules.hud;

import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.render.WaypointsModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointStore;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Owns the navigation island pill: the tracked waypoint, the animated bearing
 * arrow, the arrival fade, and the hover panel listing the nearest waypoints.
 */
public final class NavigationCard implements MinecraftAccess {

    private static final String CARD_KEY_PREFIX = "nav:";
    /**
     * Not read anywhere in this class.
     */
    private static final float SETTLED = 1f;
    private static final float VISIBLE_EPSILON = 0.01f;

    /**
     * Used throughout as a halving divisor for centring, not only for the pill.
     */
    private static final float PILL_DIVISOR = 2f;

    /** Floor on the navigation pill width; longer content still grows the pill. */
    private static final float MIN_PILL_WIDTH = 78f;
    /**
     * Caps the label's share of the pill width; drawPill also passes it as the scroll width, so
     * longer names scroll instead of widening the pill.
     */
    private static final float NAME_MAX_WIDTH = 44f;

    private static final float ARROW_BOX_SIZE = 11f;
    private static final float ARROW_LEG_LENGTH = 4.6f;
    private static final float ARROW_LEG_THICKNESS = 1.3f;
    /**
     * Each chevron leg is rotated this far either side of the arrow axis, so the two legs open 68°
     * apart.
     */
    private static final float ARROW_LEG_ANGLE_DEG = 34f;
    private static final float ARRIVAL_DOT_RADIUS = 2.2f;

    /**
     * {@link Math#atan2} measures from the +X axis, while a yaw of 0 faces +Z
     * ({@code atan2} = 90°). The bearing is shifted by this offset so it is
     * relative to the player's forward direction.
     */
    private static final double BEARING_YAW_OFFSET_DEG = 90.0;

    /**
     * The arrow crossfades to the dot between these two horizontal distances, in blocks.
     */
    private static final double ARRIVAL_FADE_START_BLOCKS = 3.0;
    private static final double ARRIVAL_FADE_END_BLOCKS = 1.25;

    /** Minimum interval between rebuilds of the distance text. */
    private static final long DISTANCE_REFRESH_MS = 180L;
    /**
     * Below this many metres the distance gets one decimal place; at or above it, whole metres.
     */
    private static final double DISTANCE_DECIMAL_THRESHOLD = 10.0;
    private static final long DISTANCE_DECIMAL_SCALE = 10L;
    private static final String DISTANCE_UNIT_SUFFIX = "m";
    private static final String DECIMAL_SEPARATOR = ".";
    private static final String EMPTY_GLYPH = "";
    private static final String INITIAL_DISTANCE_TEXT = "0m"; // "0" + unit suffix

    /** Rows are rebuilt after the player moves this far horizontally — a squared threshold avoids a sqrt. */
    private static final double REBUILD_DISTANCE_THRESHOLD_SQ = 4.0 * 4.0;
    /**
     * Only the closest rows are kept, so the panel height stays bounded.
     */
    private static final int MAX_VISIBLE_ROWS = 5;

    private static final String INITIAL_DIMENSION = "";

    private static final float PANEL_MIN_WIDTH = 148f;
    private static final float PANEL_MAX_WIDTH = 206f;
    private static final float PANEL_PAD = 9f;
    private static final float PANEL_ROW_INSET = 3f;
    private static final float PANEL_ROW_HEIGHT = 20f;
    private static final float PANEL_ROW_GAP = 2f;
    private static final float PANEL_ROW_RADIUS = 7f;
    private static final float PANEL_DOT_SIZE = 6f;
    private static final float PANEL_DOT_GAP = 6f;
    private static final float PANEL_ICON_GAP = 5f;
    private static final float PANEL_NAME_META_GAP = 6f;
    private static final float PANEL_HOVER_ALPHA = 0.14f;
    private static final float PANEL_TRACKED_WASH_ALPHA = 0.24f;
    private static final float PANEL_META_ALPHA = 0.55f;

    /**
     * A snapshot taken when the rows are built; distance and tracked state are not refreshed until
     * the next rebuild.
     */
    private record NavRow(Waypoint waypoint, double distance, boolean tracked) {}

    private static final Comparator<NavRow> ROW_DISTANCE_COMPARATOR = Comparator.comparingDouble(NavRow::distance);

    /**
     * Holds the bearing in unwrapped degrees, so its target can drift past ±180 while the arrow
     * turns continuously.
     */
    private final Spring bearingSpring = Spring.transform(MotionRole.MEDIUM, 0f);
    /**
     * Stays true after clearActive, so a card that reappears animates from the last bearing
     * instead of jumping.
     */
    private boolean bearingPrimed;
    private float bearingDeg;
    /**
     * 0 shows only the chevron, 1 only the arrival dot; values in between crossfade the two.
     */
    private float arrivalBlend;

    private Color accentColor = Color.WHITE;
    // Rebuilt at most every DISTANCE_REFRESH_MS.
    private String distanceText = INITIAL_DISTANCE_TEXT;
    /**
     * Starts at 0, so the first update with any realistic clock value formats the text at once.
     */
    private long lastDistanceUpdateAt;

    /**
     * Null whenever navigation is inactive; hasPanel and drawPill both treat null as nothing to
     * show.
     */
    private IslandCard card;

    // Rebuilt only when the store version or dimension changes, or the
    // player has moved far enough since the last build.
    private final List<Waypoint> scratch = new ArrayList<>();
    private final List<NavRow> rows = new ArrayList<>();
    private boolean rowsBuilt;
    /**
     * Together with rowsBuilt, this makes sure the first refreshRows call always builds the rows.
     */
    private int lastRowsVersion = Integer.MIN_VALUE;
    private String lastRowsDimension = INITIAL_DIMENSION;
    private double lastRowsX;
    private double lastRowsZ;

    private float panelX;
    private float panelY;
    private float panelWidth;
    private float panelHeight;

    public IslandCard card() {
        return card;
    }

    public void update(long now) {
        var module = WaypointsModule.INSTANCE;
        // Any missing precondition drops the card and the cached rows, so nothing stale is drawn
        // when navigation returns.
        if (module == null || !module.isEnabled() || !module.showsNavigation() || mc.player == null || mc.level == null) {
            clearActive();
            return;
        }
        var store = WaypointStore.getInstance();
        var tracked = store.trackedWaypoint();
        if (tracked == null) {
            clearActive();
            return;
        }

        // Uses the interpolated position and yaw so the arrow moves smoothly between ticks.
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        var eye = mc.player.getPosition(partialTick);
        float yawDeg = mc.player.getViewYRot(partialTick);

        var target = tracked.center();
        double dx = target.x - eye.x;
        double dz = target.z - eye.z;
        // Arrival uses only the horizontal distance, so standing directly above or below the
        // target still counts as arrived; the text uses the waypoint's own distanceTo.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        updateBearing(dx, dz, yawDeg);
        updateArrival(horizontalDistance);
        updateDistanceText(tracked.distanceTo(eye), now);
        updateCard(tracked);
        this.accentColor = new Color(tracked.color());
        refreshRows(eye, store.currentDimension());
    }

    private void clearActive() {
        card = null;
        rowsBuilt = false;
        rows.clear();
    }

    private void updateCard(Waypoint tracked) {
        String icon = tracked.icon().getGlyph();
        String key = CARD_KEY_PREFIX + tracked.id();
        // Keeps the same IslandCard instance while key, name and glyph match, and replaces it only
        // when one of them changes.
        if (card != null && card.key().equals(key) && card.label().equals(tracked.name()) && card.glyph().equals(icon)) {
            return;
        }
        card = IslandCard.navigation(key, tracked.name(), icon);
    }

    private void updateBearing(double dx, double dz, float yawDeg) {
        // Example: a target straight along +Z has dx=0, dz=1, so atan2 gives 90° and the world
        // bearing is 0; with a yaw of 0 the relative bearing is 0 and the arrow points up.
        double worldBearing = Mth.wrapDegrees(Math.toDegrees(Math.atan2(dz, dx)) - BEARING_YAW_OFFSET_DEG);
        float relative = (float) Mth.wrapDegrees(worldBearing - yawDeg);
        if (!bearingPrimed) {
            // The first frame snaps to the bearing so the arrow does not sweep in from 0.
            bearingSpring.jumpTo(relative);
            bearingPrimed = true;
        } else {
            // Chase the bearing along its shortest wrapped path so the arrow
            // never swings the long way around when crossing ±180°.
            float delta = Mth.wrapDegrees(relative - bearingSpring.target());
            // Example: the target is at 170 and the new relative bearing is -170; delta wraps to
            // +20, so the target becomes 190 rather than swinging back 340°.
            bearingSpring.animateTo(bearingSpring.target() + delta);
        }
        bearingDeg = bearingSpring.update();
    }

    private void updateArrival(double distance) {
        // Linear ramp clamped to 0..1. At 3 blocks or more it gives 0; at 1.25 or less it gives 1;
        // at 2.125 it gives (3-2.125)/1.75 = 0.5.
        arrivalBlend = Mth.clamp((float) ((ARRIVAL_FADE_START_BLOCKS - distance) / (ARRIVAL_FADE_START_BLOCKS - ARRIVAL_FADE_END_BLOCKS)), 0f, 1f);
    }

    private void updateDistanceText(double distance, long now) {
        // Throttles the text so the digits do not flicker every frame; a clock that goes backwards
        // also skips the update, because the difference goes negative.
        if (now - lastDistanceUpdateAt < DISTANCE_REFRESH_MS) {
            return;
        }
        lastDistanceUpdateAt = now;
        distanceText = formatDistance(distance);
    }

    private static String formatDistance(double distance) {
        if (distance < DISTANCE_DECIMAL_THRESHOLD) {
            // Rounds to tenths with integer maths instead of String.format. Example: 3.46 gives 35
            // tenths, which prints "3.5m".
            long tenths = Math.round(distance * DISTANCE_DECIMAL_SCALE);
            long whole = tenths / DISTANCE_DECIMAL_SCALE;
            long fraction = tenths % DISTANCE_DECIMAL_SCALE;
            // Catches rounding up to ten. Example: 9.96 gives 100 tenths, whole is 10, so it falls
            // through and prints "10m" rather than "10.0m".
            if (whole < DISTANCE_DECIMAL_THRESHOLD) {
                return whole + DECIMAL_SEPARATOR + fraction + DISTANCE_UNIT_SUFFIX;
            }
        }
        return Math.round(distance) + DISTANCE_UNIT_SUFFIX;
    }

    private void refreshRows(Vec3 eye, String dimension) {
        var store = WaypointStore.getInstance();
        int version = store.version();
        // Squared horizontal movement since the last build, compared with 16, so a rebuild follows
        // about 4 blocks of travel.
        double moved = (eye.x - lastRowsX) * (eye.x - lastRowsX) + (eye.z - lastRowsZ) * (eye.z - lastRowsZ);
        boolean stale = !dimension.equals(lastRowsDimension)
                || version != lastRowsVersion
                || moved >= REBUILD_DISTANCE_THRESHOLD_SQ;
        // The rows and their distances stay frozen until the dimension changes, the store version
        // changes or the player moves past the threshold.
        if (rowsBuilt && !stale) {
            return;
        }
        rowsBuilt = true;
        lastRowsVersion = version;
        lastRowsDimension = dimension;
        lastRowsX = eye.x;
        lastRowsZ = eye.z;
        var module = WaypointsModule.INSTANCE;
        boolean includeFriends = module != null && module.showsFriendWaypoints();
        // scratch is a reused buffer, so no new list is allocated on each rebuild.
        store.collectVisible(dimension, includeFriends, scratch);
        rows.clear();
        for (int i = 0; i < scratch.size(); i++) {
            var waypoint = scratch.get(i);
            rows.add(new NavRow(waypoint, waypoint.distanceTo(eye), store.isTracked(waypoint.id())));
        }
        // Sorts in ascending order, so after the trim only the five nearest waypoints remain, with
        // the closest first.
        rows.sort(ROW_DISTANCE_COMPARATOR);
        if (rows.size() > MAX_VISIBLE_ROWS) {
            rows.subList(MAX_VISIBLE_ROWS, rows.size()).clear();
        }
    }

    // region hover panel
    public boolean hasPanel() {
        // Needs both an active card and at least one row.
        return card != null && !rows.isEmpty();
    }

    public void layout(float centerX, float y, float reservedWidth) {
        var labelFont = HudMetrics.font(TextRole.LABEL);
        var microFont = HudMetrics.font(TextRole.MICRO);
        var iconFont = HudStyle.iconFont();
        float widest = 0f;
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            float name = labelFont.width(row.waypoint().name());
            float distance = microFont.width(formatDistance(row.distance()));
            // The row width measures the dot, icon, name, gap and distance text, which is the same
            // sequence drawPanel lays out.
            widest = Math.max(widest, PANEL_DOT_SIZE + PANEL_DOT_GAP + iconFont.width(row.waypoint().icon().getGlyph()) + PANEL_ICON_GAP + name + PANEL_NAME_META_GAP + distance);
        }
        // Adds padding on both sides, then clamps to 148..206, so very long names are squeezed and
        // then scroll in drawPanel.
        panelWidth = Mth.clamp(PANEL_PAD * 2f + widest, PANEL_MIN_WIDTH, PANEL_MAX_WIDTH);
        int visible = Math.max(1, rows.size());
        // Example: 5 rows give 18 + 5·20 + 4·2 = 126. An empty list is still laid out as one row.
        panelHeight = PANEL_PAD * 2f + visible * PANEL_ROW_HEIGHT + Math.max(0, visible - 1) * PANEL_ROW_GAP;
        // The panel is centred horizontally on the caller's centre and hangs from y.
        panelX = centerX - panelWidth / PILL_DIVISOR;
        panelY = y;
    }

    public float panelWidth() {
        return panelWidth;
    }

    public float panelHeight() {
        return panelHeight;
    }

    public float panelX() {
        return panelX;
    }

    public float panelY() {
        return panelY;
    }

    public Color accent() {
        return accentColor;
    }
    // endregion

    // region pill
    public float pillWidth(IslandCard card, SizedFont labelFont, float padding, float gap) {
        var iconFont = HudStyle.iconFont();
        var distanceFont = HudMetrics.font(TextRole.NUMERIC);
        // A null glyph measures and draws as nothing, so the card still lays out.
        String glyph = card.glyph() == null ? EMPTY_GLYPH : card.glyph();
        float labelWidth = Math.min(labelFont.width(card.label()), NAME_MAX_WIDTH);
        // Matches drawPill's order: icon, label, arrow box and distance, with gap spacing and
        // padding at both ends.
        float natural = padding + iconFont.width(glyph) + gap + labelWidth + gap
                + ARROW_BOX_SIZE + gap + distanceFont.width(distanceText) + padding;
        // Never narrower than MIN_PILL_WIDTH, even with a short name and distance.
        return Math.max(MIN_PILL_WIDTH, natural);
    }

    public void drawPill(EvoGraphics graphics, Theme theme, IslandCard card, float x, float y, float width, float height,
            float padding, float gap, float alpha, float mediumOffsetY, float contentScale) {
        if (card == null || alpha <= VISIBLE_EPSILON) {
            return;
        }
        var iconFont = HudStyle.iconFont();
        var labelFont = HudMetrics.font(TextRole.LABEL);
        var distanceFont = HudMetrics.font(TextRole.NUMERIC);
        var textColor = theme.getWhite();
        float centerY = y + height / PILL_DIVISOR;
        // The content scales about its left edge and vertical centre, like the island's other cards.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + padding, centerY);
        graphics.pose().scale(contentScale, contentScale);
        graphics.pose().translate(-(x + padding), -centerY);

        String glyph = card.glyph() == null ? EMPTY_GLYPH : card.glyph();
        // The icon and name are laid out left to right from the left padding; the distance and
        // arrow are laid out right to left from the right edge.
        float cursor = x + padding;
        graphics.drawText(iconFont, glyph, cursor, centerY - iconFont.height() / PILL_DIVISOR, accentColor.mulAlpha(alpha));
        cursor += iconFont.width(glyph) + gap;

        // mediumOffsetY moves only the text rows, not the icon or the arrow.
        float nameTop = y + (height - labelFont.height()) / PILL_DIVISOR + mediumOffsetY;
        graphics.drawScrollingText(labelFont, card.label(), cursor, nameTop, NAME_MAX_WIDTH, textColor.mulAlpha(alpha));

        float arrowRight = x + width - padding;
        // The distance is right-aligned against the padding, so its left edge moves as the text
        // width changes.
        float distanceLeft = arrowRight - distanceFont.width(distanceText);
        float distanceTop = y + (height - distanceFont.height()) / PILL_DIVISOR + mediumOffsetY;
        graphics.drawText(distanceFont, distanceText, distanceLeft, distanceTop, textColor.mulAlpha(alpha));

        // The arrow box sits one gap left of the distance; its centre is half of ARROW_BOX_SIZE
        // further left.
        drawArrow(graphics, distanceLeft - gap - ARROW_BOX_SIZE / PILL_DIVISOR, centerY, alpha);
        graphics.pose().popMatrix();
    }

    private void drawArrow(EvoGraphics graphics, float centerX, float centerY, float alpha) {
        // The chevron and dot alphas add up to the card alpha, so the crossfade never
        // over-brightens.
        float chevronAlpha = (1f - arrivalBlend) * alpha;
        float dotAlpha = arrivalBlend * alpha;
        // Every push has a matching pop, including the nested chevron rotation, so the caller's
        // transform is restored.
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY);

        if (chevronAlpha > VISIBLE_EPSILON) {
            graphics.pose().pushMatrix();
            graphics.pose().rotate((float) Math.toRadians(bearingDeg));
            // Nudge the chevron forward (-Y) so it reads as a directional
            // arrow rather than a cross centered on the pivot.
            graphics.pose().translate(0f, -ARROW_LEG_LENGTH / PILL_DIVISOR);
            drawChevronLegs(graphics, accentColor.mulAlpha(chevronAlpha));
            graphics.pose().popMatrix();
        }

        if (dotAlpha > VISIBLE_EPSILON) {
            // The dot is drawn centred on the pivot with diameter 4.4, unrotated.
            graphics.drawRoundedRect(-ARRIVAL_DOT_RADIUS, -ARRIVAL_DOT_RADIUS, ARRIVAL_DOT_RADIUS * PILL_DIVISOR, ARRIVAL_DOT_RADIUS * PILL_DIVISOR,
                    RadiusFactory.pill(ARRIVAL_DOT_RADIUS * PILL_DIVISOR), accentColor.mulAlpha(dotAlpha));
        }

        graphics.pose().popMatrix();
    }

    private void drawChevronLegs(EvoGraphics graphics, Color color) {
        // The legs are offset by half their thickness so each one is centred on the pivot line
        // before it is rotated.
        float legPivotOffset = ARROW_LEG_THICKNESS / PILL_DIVISOR;
        var legRadius = RadiusFactory.pill(ARROW_LEG_THICKNESS);
        graphics.pose().pushMatrix();
        graphics.pose().rotate((float) Math.toRadians(ARROW_LEG_ANGLE_DEG));
        // Each leg extends along +Y from the shared pivot; rotated by ±34°, the two legs meet at
        // the top, forming a caret that points forward.
        graphics.drawRoundedRect(-legPivotOffset, 0f, ARROW_LEG_THICKNESS, ARROW_LEG_LENGTH, legRadius, color);
        graphics.pose().popMatrix();
        graphics.pose().pushMatrix();
        graphics.pose().rotate((float) Math.toRadians(-ARROW_LEG_ANGLE_DEG));
        graphics.drawRoundedRect(-legPivotOffset, 0f, ARROW_LEG_THICKNESS, ARROW_LEG_LENGTH, legRadius, color);
        graphics.pose().popMatrix();
    }
    // endregion

    // region hover panel draw
    public void drawPanel(EvoGraphics graphics, Theme theme, float alpha, float mouseX, float mouseY, boolean hovered, long time) {
        if (rows.isEmpty()) {
            return;
        }
        var labelFont = HudMetrics.font(TextRole.LABEL);
        var microFont = HudMetrics.font(TextRole.MICRO);
        var iconFont = HudStyle.iconFont();
        var textColor = theme.getWhite();
        // This local name covers the field inside the loop, so row washes use the theme colour,
        // not the waypoint accent.
        var accentColor = theme.getColor();
        // Hit-testing runs only when the caller reports hover, so a stale mouse position does not
        // highlight a row.
        int hoveredRow = hovered ? rowIndexAt(mouseX, mouseY) : -1;
        float rowX = panelX + PANEL_PAD;
        float rowWidth = panelWidth - PANEL_PAD * 2f;
        var rowRadius = RadiusFactory.uniform(PANEL_ROW_RADIUS);
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            // Uses the same row spacing as rowIndexAt, so highlights and clicks line up.
            float top = panelY + PANEL_PAD + i * (PANEL_ROW_HEIGHT + PANEL_ROW_GAP);
            // A tracked row always shows the accent wash, and the hover wash is used only for
            // untracked rows.
            if (row.tracked()) {
                graphics.drawRoundedRect(rowX, top, rowWidth, PANEL_ROW_HEIGHT, rowRadius, accentColor.mulAlpha(PANEL_TRACKED_WASH_ALPHA * alpha));
            } else if (i == hoveredRow) {
                graphics.drawRoundedRect(rowX, top, rowWidth, PANEL_ROW_HEIGHT, rowRadius, textColor.mulAlpha(PANEL_HOVER_ALPHA * alpha));
            }

            float centerY = top + PANEL_ROW_HEIGHT / PILL_DIVISOR;
            var rowColor = new Color(row.waypoint().color());
            float cursor = rowX + PANEL_ROW_INSET;
            graphics.drawRoundedRect(cursor, centerY - PANEL_DOT_SIZE / PILL_DIVISOR, PANEL_DOT_SIZE, PANEL_DOT_SIZE,
                    RadiusFactory.pill(PANEL_DOT_SIZE), rowColor.mulAlpha(alpha));
            cursor += PANEL_DOT_SIZE + PANEL_DOT_GAP;

            String glyph = row.waypoint().icon().getGlyph();
            graphics.drawText(iconFont, glyph, cursor, centerY - iconFont.height() / PILL_DIVISOR, textColor.mulAlpha(alpha));
            cursor += iconFont.width(glyph) + PANEL_ICON_GAP;

            String distance = formatDistance(row.distance());
            float distanceWidth = microFont.width(distance);
            // The name gets whatever width is left between the icon and the right-aligned
            // distance, never less than zero, and scrolls if it is longer.
            float nameWidth = Math.max(0f, rowX + rowWidth - PANEL_ROW_INSET - distanceWidth - PANEL_NAME_META_GAP - cursor);
            graphics.drawScrollingText(labelFont, row.waypoint().name(), cursor, centerY - labelFont.height() / PILL_DIVISOR, nameWidth, textColor.mulAlpha(alpha));

            graphics.drawText(microFont, distance, rowX + rowWidth - PANEL_ROW_INSET - distanceWidth,
                    centerY - microFont.height() / PILL_DIVISOR, textColor.mulAlpha(alpha * PANEL_META_ALPHA));
        }
    }

    private int rowIndexAt(float mouseX, float mouseY) {
        if (rows.isEmpty() || !MathUtil.isHovered(mouseX, mouseY, panelX, panelY, panelWidth, panelHeight)) {
            return -1;
        }
        // Checks only the vertical position, because the bounding box above already limits X. A
        // point in a row gap or in the padding returns -1.
        for (int i = 0; i < rows.size(); i++) {
            float top = panelY + PANEL_PAD + i * (PANEL_ROW_HEIGHT + PANEL_ROW_GAP);
            if (mouseY >= top && mouseY < top + PANEL_ROW_HEIGHT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true only when a row was hit, so the caller can consume the click.
     */
    public boolean handlePanelClick(float mouseX, float mouseY) {
        int index = rowIndexAt(mouseX, mouseY);
        if (index < 0) {
            return false;
        }
        // Toggles tracking on the clicked row's waypoint in the store.
        WaypointStore.getInstance().toggleTracked(rows.get(index).waypoint().id());
        return true;
    }
    // endregion
}
