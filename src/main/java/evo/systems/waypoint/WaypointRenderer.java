/*
 * Draws waypoint markers over the HUD each frame. Visible waypoints are filtered by the configured
 * maximum distance from the player and sorted far to near, so nearer markers are drawn last and
 * sit on top. Each one is projected to GUI space and drawn as an optional beam plus a scaled,
 * faded pill holding an icon, name, distance and owner. When the tracked waypoint falls outside an
 * inset screen rectangle, a badge with a chevron is pinned to that rectangle's edge, pointing
 * toward it. Scratch arrays, projection vectors and a distance-label cache are instance fields
 * that every call reuses.
 */
package evo.systems.waypoint;

import evo.Evolution;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.hud.HudStyle;
import evo.systems.base.modules.impl.render.WaypointsModule;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.MinecraftAccess;
import evo.util.color.Color;
import evo.util.math.ProjectionUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WaypointRenderer implements MinecraftAccess {

  /**
   * Single shared renderer, so the scratch buffers below persist and are reused across frames.
   */
  private static final WaypointRenderer INSTANCE = new WaypointRenderer();

  /**
   * Starting size of the parallel order arrays; ensureOrderCapacity grows them when needed.
   */
  private static final int ORDER_INITIAL_CAPACITY = 16;

  /**
   * Slot count of the direct-mapped distance-label cache; a label's slot is its rounded distance
   * modulo this size.
   */
  private static final int DISTANCE_CACHE_SIZE = 512;

  private static final String DISTANCE_UNIT_SUFFIX = "m";

  private static final double HALF_BLOCK = 0.5;

  /**
   * Markers are anchored one block above the block's center so they float over it.
   */
  private static final double MARKER_FLOAT_BLOCKS = 1.0;

  private static final float MARKER_PAD = 4f;

  private static final float MARKER_ROW_GAP = 2f;

  private static final float MARKER_ICON_TEXT_GAP = 3f;

  private static final float MARKER_TINT_ALPHA = 0.16f;

  private static final float MARKER_RIM_ALPHA = 0.4f;

  private static final float MARKER_TRACKED_RIM_ALPHA = 0.85f;

  private static final float MARKER_TRACKED_RING_ALPHA = 0.55f;

  private static final float MARKER_TRACKED_RING_INSET = 2.5f;

  private static final float MARKER_DISTANCE_ALPHA = 0.72f;

  private static final float MARKER_OWNER_ALPHA = 0.5f;

  /**
   * A marker whose combined fade is at or below this value is skipped entirely, beam included.
   */
  private static final float MARKER_MIN_VISIBLE_ALPHA = 0.02f;

  // marker scale is lerped near->far over the render distance
  private static final float MARKER_SCALE_NEAR = 1.15f;

  /**
   * Worked example: at half the max distance, lerp(0.5, 1.15, 0.55) gives 0.85, before the user
   * scale setting and the tracked boost are applied.
   */
  private static final float MARKER_SCALE_FAR = 0.55f;

  private static final float MARKER_TRACKED_SCALE_BOOST = 1.18f;

  private static final float MARKER_UNTRACKED_ALPHA = 0.74f;

  /**
   * The fade band is this fraction of max distance. With max 100 the band is 18, so a waypoint at
   * 91 blocks gets (100 - 91) / 18 = 0.5, then 0.37 after the untracked factor.
   */
  private static final float MARKER_FADE_BAND_RATIO = 0.18f;

  /**
   * Floor for the fade band, so a max distance of 0 or a tiny one never divides by zero or near
   * zero.
   */
  private static final float MARKER_MIN_FADE_BAND = 1f;

  /**
   * The beam runs from the block's bottom face up to this many blocks above it.
   */
  private static final double BEAM_HEIGHT_BLOCKS = 3.5;

  private static final float BEAM_WIDTH = 1.6f;

  private static final float BEAM_BASE_ALPHA = 0.55f;

  /**
   * The beam is skipped when its projected on-screen length is at most one GUI unit.
   */
  private static final float BEAM_MIN_HEIGHT = 1f;

  // GUI-space rect the edge-pinned arrow clamps to so it stays on-screen
  private static final float EDGE_INSET = 20f;

  /**
   * The bottom inset is larger than the other sides, so the pinned arrow sits higher above the
   * bottom of the screen.
   */
  private static final float EDGE_INSET_BOTTOM = 58f;

  private static final float EDGE_BADGE_SIZE = 16f;

  private static final float EDGE_BADGE_ALPHA = 0.85f;

  private static final float EDGE_RING_ALPHA = 0.55f;

  private static final float EDGE_CHEVRON_ALPHA = 0.9f;

  private static final float EDGE_CHEVRON_ARM = 4f;

  private static final float EDGE_CHEVRON_GAP = 2.4f;

  private static final float EDGE_CHEVRON_THICKNESS = 1.5f;

  private static final float EDGE_CHEVRON_HALF_ANGLE = 0.55f;

  private static final float EDGE_LABEL_GAP = 3f;

  private static final float EDGE_LABEL_ALPHA = 0.85f;

  /**
   * In clampToEdge, a direction component at or below this size counts as zero.
   */
  private static final float EDGE_DIRECTION_EPSILON = 1e-4f;

  // subtracted from the atan2 heading to turn it into a yaw
  private static final float EDGE_YAW_OFFSET_DEGREES = 90f;

  /**
   * Filled by the store each frame; the order array holds indices into this list.
   */
  private final List<Waypoint> visibleWaypoints = new ArrayList<>();

  /**
   * Indices of in-range waypoints, parallel to orderDistanceSq. Only the first orderCount entries
   * written this frame are meaningful.
   */
  private int[] order = new int[ORDER_INITIAL_CAPACITY];

  private float[] orderDistanceSq = new float[ORDER_INITIAL_CAPACITY];

  /**
   * Holds the distance each label slot was built for; a cached label is reused only when this key
   * matches.
   */
  private final int[] distanceCacheKeys = new int[DISTANCE_CACHE_SIZE];

  private final String[] distanceCacheLabels = new String[DISTANCE_CACHE_SIZE];

  /**
   * Written by renderWaypoint and read by drawMarker straight away, so one vector serves every
   * waypoint.
   */
  private final Vector3f projection = new Vector3f();

  private final Vector3f beamBaseProjection = new Vector3f();

  private final Vector3f beamTopProjection = new Vector3f();

  /**
   * Holds the waypoint's projected point first, then is overwritten by clampToEdge with the pinned
   * arrow position.
   */
  private final Vector3f edgeProjection = new Vector3f();

  private WaypointRenderer() { }

  public static WaypointRenderer getInstance() {
    return INSTANCE;
  }

  public void render(EvoGraphics graphics, float partialTick) {
    // Nothing is drawn without a loaded level and player, since distances are measured from the
    // player.
    if (mc.level == null || mc.player == null) {
      return;
    }

    WaypointStore store = WaypointStore.getInstance();
    // The list read below comes from this call: the current dimension, with friend waypoints
    // included only when the module allows it.
    store.collectVisible(store.currentDimension(),
        WaypointsModule.INSTANCE.showsFriendWaypoints(), visibleWaypoints);

    Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
    String trackedId = store.tracked();
    int count = visibleWaypoints.size();
    if (count > 0) {
      float maxDistance = WaypointsModule.INSTANCE.maxDistance();
      // The range filter compares squared distances, so no square root is taken for waypoints that
      // get discarded.
      float maxDistanceSq = maxDistance * maxDistance;
      double camX = mc.player.getX();
      double camY = mc.player.getY();
      double camZ = mc.player.getZ();

      ensureOrderCapacity(count);
      int orderCount = 0;
      for (int i = 0; i < count; i++) {
        Waypoint waypoint = visibleWaypoints.get(i);
        // Offsets point at the block's center; distance is measured from the player's position,
        // not the camera eye.
        double dx = waypoint.x() + HALF_BLOCK - camX;
        double dy = waypoint.y() + HALF_BLOCK - camY;
        double dz = waypoint.z() + HALF_BLOCK - camZ;
        float distanceSq = (float) (dx * dx + dy * dy + dz * dz);
        if (distanceSq > maxDistanceSq) {
          continue;
        }
        order[orderCount] = i;
        orderDistanceSq[orderCount] = distanceSq;
        orderCount++;
      }
      // Farthest first, so nearer markers are drawn later and cover farther ones where they
      // overlap.
      sortByDistanceDescending(orderCount);

      boolean showBeams = WaypointsModule.INSTANCE.showsBeam();
      float scaleSetting = WaypointsModule.INSTANCE.markerScale();
      for (int i = 0; i < orderCount; i++) {
        Waypoint waypoint = visibleWaypoints.get(order[i]);
        // The square root is taken only for in-range waypoints, which are the ones about to be
        // drawn.
        float distance = Mth.sqrt(orderDistanceSq[i]);
        // A null tracked id means no waypoint gets the tracked styling.
        boolean tracked = trackedId != null && trackedId.equals(waypoint.id());
        renderWaypoint(graphics, theme, waypoint, distance, tracked,
            maxDistance, scaleSetting, showBeams);
      }
    }

    // The edge arrow is independent of the marker pass: it ignores max distance and draws even
    // when no marker was visible.
    if (WaypointsModule.INSTANCE.showsEdgeArrows()) {
      Waypoint tracked = store.trackedWaypoint();
      if (tracked != null) {
        renderEdgeArrow(graphics, theme, tracked);
      }
    }
  }

  /**
   * Both parallel arrays are replaced together and old contents are not copied, because they are
   * refilled before use each frame. For example, capacity 16 and 20 needed gives 32.
   */
  private void ensureOrderCapacity(int needed) {
    if (this.order.length >= needed) {
      return;
    }
    int newLength = Math.max(needed, this.order.length * 2);
    this.order = new int[newLength];
    this.orderDistanceSq = new float[newLength];
  }

  /**
   * Insertion sort on the first count entries, largest squared distance first. Because the
   * comparison is strict, equal distances keep their collection order. For example, distances [4,
   * 9, 1] become [9, 4, 1].
   */
  private void sortByDistanceDescending(int count) {
    for (int i = 1; i < count; i++) {
      int key = this.order[i];
      float keyDistanceSq = this.orderDistanceSq[i];
      int j = i - 1;
      while (j >= 0 && this.orderDistanceSq[j] < keyDistanceSq) {
        this.order[j + 1] = this.order[j];
        this.orderDistanceSq[j + 1] = this.orderDistanceSq[j];
        j--;
      }
      this.order[j + 1] = key;
      this.orderDistanceSq[j + 1] = keyDistanceSq;
    }
  }

  private void renderWaypoint(EvoGraphics graphics, Theme theme, Waypoint w,
      float distance, boolean tracked, float max, float scaleSetting,
      boolean beams) {
    // Fade ramps from 0 at max distance to 1 once the waypoint is a band's width inside it, then
    // untracked markers are dimmed further.
    float fade = Mth.clamp((max - distance)
            / Math.max(max * MARKER_FADE_BAND_RATIO, MARKER_MIN_FADE_BAND),
        0f, 1f) * (tracked ? 1f : MARKER_UNTRACKED_ALPHA);
    if (fade <= MARKER_MIN_VISIBLE_ALPHA) {
      return;
    }
    // Goes from 0 at the player to 1 at max distance; max is floored at 1 to avoid dividing by
    // zero.
    float proximity = Mth.clamp(distance / Math.max(max, 1f), 0f, 1f);
    float scale = Mth.lerp(proximity, MARKER_SCALE_NEAR, MARKER_SCALE_FAR)
        * scaleSetting * (tracked ? MARKER_TRACKED_SCALE_BOOST : 1f);

    double anchorX = w.x() + HALF_BLOCK;
    double anchorY = w.y() + HALF_BLOCK + MARKER_FLOAT_BLOCKS;
    double anchorZ = w.z() + HALF_BLOCK;

    // If the floating anchor cannot be projected to GUI space, both the beam and the marker are
    // skipped.
    if (!ProjectionUtil.projectToGui(new Vec3(anchorX, anchorY, anchorZ),
        this.projection)) {
      return;
    }

    Color color = new Color(w.color());

    // The beam is drawn before the marker so the pill covers the beam where they meet.
    if (beams) {
      renderBeam(graphics, w, color, fade, scaleSetting);
    }

    drawMarker(graphics, theme, w, this.projection.x, this.projection.y,
        distance, tracked, color, fade, scale);
  }

  private void renderBeam(EvoGraphics graphics, Waypoint w, Color color,
      float fade, float scaleSetting) {
    double anchorX = w.x() + HALF_BLOCK;
    double anchorZ = w.z() + HALF_BLOCK;
    // Unlike the marker, the beam starts at the block's bottom y rather than its center.
    Vec3 baseWorld = new Vec3(anchorX, w.y(), anchorZ);
    Vec3 topWorld = new Vec3(anchorX, w.y() + BEAM_HEIGHT_BLOCKS, anchorZ);
    if (!ProjectionUtil.projectToGui(baseWorld, this.beamBaseProjection)
        || !ProjectionUtil.projectToGui(topWorld, this.beamTopProjection)) {
      return;
    }

    // Taking min and max keeps the length positive whichever end projects higher on screen.
    float topY = Math.min(this.beamBaseProjection.y, this.beamTopProjection.y);
    float bottomY = Math.max(this.beamBaseProjection.y, this.beamTopProjection.y);
    float beamLength = bottomY - topY;
    if (beamLength <= BEAM_MIN_HEIGHT) {
      return;
    }
    // Averaging both ends gives a single x, so the strip is always drawn upright even if the
    // projected ends differ in x.
    float centerX = (this.beamBaseProjection.x + this.beamTopProjection.x)
        * 0.5f;
    float width = BEAM_WIDTH * scaleSetting;
    Color transparent = color.mulAlpha(0f);
    Color opaque = color.mulAlpha(BEAM_BASE_ALPHA * fade);
    CornerColors fadeHorizontal = CornerColors.of(
        transparent, opaque, transparent, opaque);
    // a vertical pill strip with corner colors alternating between
    // transparent and the tinted beam color
    graphics.drawRoundedRect(centerX - width * 0.5f, topY, width,
        beamLength, RadiusFactory.pill(width), fadeHorizontal);
  }

  /**
   * Layout is computed in unscaled units around the origin, then the pose is translated to the
   * projected point and scaled, so the whole pill scales about its center.
   */
  private void drawMarker(EvoGraphics graphics, Theme theme, Waypoint waypoint,
      float cx, float cy, float distance, boolean tracked, Color color,
      float fade, float scale) {
    boolean showLabels = WaypointsModule.INSTANCE.showsLabels();
    boolean showDistance = WaypointsModule.INSTANCE.showsDistance();
    boolean showOwner = !waypoint.isLocal();

    SizedFont icon = HudStyle.iconFont();
    SizedFont label = HudMetrics.font(TextRole.LABEL);
    SizedFont distFont = HudMetrics.font(TextRole.MICRO);
    SizedFont owner = HudMetrics.font(TextRole.CAPTION);

    String glyph = waypoint.icon().getGlyph();
    String name = showLabels ? waypoint.name() : null;
    String distanceText =
        showDistance ? distanceLabel(Math.round(distance)) : null;
    // The owner row appears only for waypoints that are not local.
    String ownerText = showOwner ? waypoint.owner() : null;

    // measure the centered content block: icon + optional name on a top
    // row, optional distance row, optional owner row; width is the widest
    // row
    float iconWidth = icon.width(glyph);
    // The top row is as tall as the taller of the icon and the label, and both are vertically
    // centered within it.
    float topRowHeight =
        name != null ? Math.max(icon.height(), label.height()) : icon.height();
    float nameWidth = name != null ? label.width(name) : 0f;
    float topRowWidth =
        iconWidth + (name != null ? MARKER_ICON_TEXT_GAP + nameWidth : 0f);
    float distWidth = distanceText != null ? distFont.width(distanceText) : 0f;
    float ownerWidth = ownerText != null ? owner.width(ownerText) : 0f;

    float contentWidth = Math.max(topRowWidth, Math.max(distWidth, ownerWidth));
    float contentHeight = topRowHeight;
    if (distanceText != null) {
      // row gap, then the row height
      contentHeight += MARKER_ROW_GAP + distFont.height();
    }
    if (ownerText != null) {
      contentHeight += MARKER_ROW_GAP + owner.height();
    }
    // Worked example: content of 40 by 12 gives a 48 by 20 pill drawn from (-24, -10).
    float contentBase = contentHeight;

    float width = contentWidth + MARKER_PAD + MARKER_PAD;
    float height = contentBase + MARKER_PAD + MARKER_PAD;
    float halfW = width * 0.5f;
    float halfH = height * 0.5f;

    // The push here is matched by the pop at the end, so the translate and scale never leak into
    // later drawing.
    graphics.pushMatrix();
    graphics.pose().translate(cx, cy);
    graphics.pose().scale(scale, scale);

    CornerRadii pill = RadiusFactory.pill(height);
    // Layers in order: themed surface, color tint, rim (stronger when tracked), and for tracked
    // waypoints an outer ring.
    HudStyle.surface(graphics, -halfW, -halfH, width, height, pill,
        Elevation.LOW, fade);
    graphics.drawRoundedRect(-halfW, -halfH, width, height, pill,
        color.mulAlpha(MARKER_TINT_ALPHA * fade));
    graphics.drawRoundedBorder(-halfW, -halfH, width, height,
        HudMetrics.borderRim(), pill, color.mulAlpha(
            (tracked ? MARKER_TRACKED_RIM_ALPHA : MARKER_RIM_ALPHA) * fade));
    if (tracked) {
      float inset = MARKER_TRACKED_RING_INSET;
      // The ring grows by the inset on every side, and its pill radius is recomputed from the
      // taller height so it stays fully rounded.
      graphics.drawRoundedBorder(-halfW - inset, -halfH - inset,
          width + inset * 2f, height + inset * 2f, HudMetrics.borderRim(),
          RadiusFactory.pill(height + inset * 2f),
          color.mulAlpha(MARKER_TRACKED_RING_ALPHA * fade));
    }

    float textY = -halfH + MARKER_PAD;

    // icon left, name anchored beside it; the group is centered as a block
    float rowLeft = -topRowWidth * 0.5f;
    graphics.drawText(icon, glyph, rowLeft,
        textY + (topRowHeight - icon.height()) * 0.5f,
        color.mulAlpha(fade));
    if (name != null) {
      graphics.drawText(label, name,
          rowLeft + iconWidth + MARKER_ICON_TEXT_GAP,
          textY + (topRowHeight - label.height()) * 0.5f,
          theme.getWhite().mulAlpha(fade));
    }
    // The cursor adds the same gap and row height used when measuring contentHeight, so the text
    // rows land inside the padded pill.
    float cursor = textY + topRowHeight;
    if (distanceText != null) {
      cursor += MARKER_ROW_GAP;
      graphics.drawText(distFont, distanceText, -distWidth * 0.5f, cursor,
          theme.getWhite().mulAlpha(MARKER_DISTANCE_ALPHA * fade));
      cursor += distFont.height();
    }
    if (ownerText != null) {
      cursor += MARKER_ROW_GAP;
      graphics.drawText(owner, ownerText, -ownerWidth * 0.5f, cursor,
          theme.getWhite().mulAlpha(MARKER_OWNER_ALPHA * fade));
    }

    graphics.popMatrix();
  }

  private void renderEdgeArrow(EvoGraphics graphics, Theme theme,
      Waypoint waypoint) {
    // Arrows are confined to an inset rectangle; if the window is too small for it, nothing is
    // drawn.
    float guiWidth = mc.getWindow().getGuiScaledWidth();
    float guiHeight = mc.getWindow().getGuiScaledHeight();
    float left = EDGE_INSET;
    float top = EDGE_INSET;
    float right = guiWidth - EDGE_INSET;
    float bottom = guiHeight - EDGE_INSET_BOTTOM;
    if (right <= left || bottom <= top) {
      return;
    }
    float centerX = (left + right) * 0.5f;
    float centerY = (top + bottom) * 0.5f;
    float halfW = (right - left) * 0.5f;
    float halfH = (bottom - top) * 0.5f;

    double camX = mc.player.getX();
    double camY = mc.player.getY();
    double camZ = mc.player.getZ();
    double dx = waypoint.x() + HALF_BLOCK - camX;
    double dy = waypoint.y() + HALF_BLOCK - camY;
    double dz = waypoint.z() + HALF_BLOCK - camZ;
    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

    float arrowX;
    float arrowY;
    if (ProjectionUtil.projectToGui(new Vec3(waypoint.x() + HALF_BLOCK,
        waypoint.y() + HALF_BLOCK, waypoint.z() + HALF_BLOCK),
        this.edgeProjection)) {
      // A projected point inside the rectangle means the waypoint is already on screen, so no
      // arrow is needed.
      if (this.edgeProjection.x >= left && this.edgeProjection.x <= right
          && this.edgeProjection.y >= top && this.edgeProjection.y <= bottom) {
        return;
      }
      // The direction runs from the rectangle's center to the projected point, which lies outside
      // the rectangle.
      arrowX = this.edgeProjection.x - centerX;
      arrowY = this.edgeProjection.y - centerY;
    } else {
      // When projection fails, the direction comes from the horizontal heading instead, converted
      // to a yaw and made relative to the player's yaw.
      float targetYaw =
          (float) Mth.wrapDegrees(Math.toDegrees(Math.atan2(dz, dx))
              - EDGE_YAW_OFFSET_DEGREES);
      float relative = Mth.wrapDegrees(targetYaw - mc.player.getYRot())
          * Mth.DEG_TO_RAD;
      // Relative 0 maps to (0, -1), the top edge; relative 90 degrees maps to (1, 0), the right
      // edge.
      arrowX = Mth.sin(relative);
      arrowY = -Mth.cos(relative);
    }
    clampToEdge(arrowX, arrowY, centerX, centerY, halfW, halfH,
        this.edgeProjection);

    // The GUI-space direction angle is what rotates the chevron outward.
    float angle = (float) Math.atan2(arrowY, arrowX);
    drawEdgeIndicator(graphics, theme, waypoint, this.edgeProjection.x,
        this.edgeProjection.y, angle, distance);
  }

  /**
   * Scales the direction ray from the center until it meets the rectangle, using min(halfW / |x|,
   * halfH / |y|). With halfW 200, halfH 100 and direction (1, 1), the scale is 100, giving a point
   * on the bottom edge.
   */
  private void clampToEdge(float directionX, float directionY, float centerX,
      float centerY, float halfW, float halfH, Vector3f out) {
    float ax = Math.abs(directionX);
    float ay = Math.abs(directionY);
    if (ax <= EDGE_DIRECTION_EPSILON && ay <= EDGE_DIRECTION_EPSILON) {
      // A zero direction has no meaningful edge point, so the arrow defaults to the top center.
      out.set(centerX, centerY - halfH, 0f);
      return;
    }
    // An axis with a near-zero component never limits the scale, which also avoids dividing by
    // near zero.
    float scaleX = ax <= EDGE_DIRECTION_EPSILON
        ? Float.MAX_VALUE
        : halfW / ax;
    float scaleY = ay <= EDGE_DIRECTION_EPSILON
        ? Float.MAX_VALUE
        : halfH / ay;
    float scale = Math.min(scaleX, scaleY);
    out.set(centerX + directionX * scale, centerY + directionY * scale, 0f);
  }

  private void drawEdgeIndicator(EvoGraphics graphics, Theme theme,
      Waypoint waypoint, float cx, float cy, float angle, double distance) {
    Color color = new Color(waypoint.color());
    // The badge follows the marker scale setting but not the distance-based marker scaling.
    float badge = EDGE_BADGE_SIZE
        * WaypointsModule.INSTANCE.markerScale();
    float half = badge * 0.5f;
    CornerRadii pill = RadiusFactory.pill(badge);

    graphics.pushMatrix();
    graphics.pose().translate(cx, cy);

    // colored coin with the raw glyph centered
    graphics.drawRoundedRect(-half, -half, badge, badge, pill,
        color.mulAlpha(EDGE_BADGE_ALPHA));
    graphics.drawRoundedBorder(-half, -half, badge, badge,
        HudMetrics.borderRim(), pill,
        theme.getWhite().mulAlpha(EDGE_RING_ALPHA));
    SizedFont icon = HudStyle.iconFont();
    String glyph = waypoint.icon().getGlyph();
    graphics.drawText(icon, glyph, -icon.width(glyph) * 0.5f,
        -icon.height() * 0.5f, theme.getWhite());

    // chevron arms placed along the rotated outward axis (+x before the
    // rotation), just outside the badge rim
    float base = half + EDGE_CHEVRON_GAP + EDGE_CHEVRON_ARM;
    Color chipColor = color.mulAlpha(EDGE_CHEVRON_ALPHA);
    graphics.pushMatrix();
    graphics.pose().rotate(angle);
    graphics.pose().translate(base, 0f);
    // The two arms are mirrored by equal and opposite sweeps around the translated origin, which
    // forms a chevron pointing away from the badge.
    drawChevronArm(graphics, chipColor, -EDGE_CHEVRON_HALF_ANGLE);
    drawChevronArm(graphics, chipColor, EDGE_CHEVRON_HALF_ANGLE);
    graphics.popMatrix();

    graphics.popMatrix();

    SizedFont distFont = HudMetrics.font(TextRole.MICRO);
    // At scale 1 the label's top sits 8 + 2.4 + 8 + 3 = 21.4 units below the badge center. It is
    // drawn after the pops, so it uses absolute coordinates and is not rotated.
    String distanceText = distanceLabel((int) Math.round(distance));
    graphics.drawText(distFont, distanceText,
        cx - distFont.width(distanceText) * 0.5f,
        cy + half + EDGE_CHEVRON_GAP + EDGE_CHEVRON_ARM * MARKER_ROW_GAP
            + EDGE_LABEL_GAP,
        theme.getWhite().mulAlpha(EDGE_LABEL_ALPHA));
  }

  /**
   * The chip spans x from -ARM to 0 after rotating, so each arm's outer end meets the other at the
   * rotated origin.
   */
  private void drawChevronArm(EvoGraphics graphics, Color color, float sweep) {
    graphics.pushMatrix();
    graphics.pose().rotate(sweep);
    // a fully rounded chip draws one chevron stroke
    graphics.drawRoundedRect(-EDGE_CHEVRON_ARM, -EDGE_CHEVRON_THICKNESS
        * 0.5f, EDGE_CHEVRON_ARM, EDGE_CHEVRON_THICKNESS,
        RadiusFactory.pill(EDGE_CHEVRON_THICKNESS), color);
    graphics.popMatrix();
  }

  /**
   * Direct-mapped cache: floorMod keeps negative distances in range (-1 goes to slot 511), and a
   * collision such as 88 and 600 simply overwrites the slot.
   */
  private String distanceLabel(int distance) {
    int slot = Math.floorMod(distance, DISTANCE_CACHE_SIZE);
    String cached = this.distanceCacheLabels[slot];
    // The null check is needed because keys start at 0, so without it distance 0 would match an
    // empty slot.
    if (cached != null && this.distanceCacheKeys[slot] == distance) {
      return cached;
    }
    String label = distance + DISTANCE_UNIT_SUFFIX;
    this.distanceCacheKeys[slot] = distance;
    this.distanceCacheLabels[slot] = label;
    return label;
  }

}
