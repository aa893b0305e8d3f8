/*
 * Edits and evaluates a user-shaped curve over 0..1 built from up to six control points, and saves
 * it as compact text. addPoint, movePoint and decode clamp points into an interior band and keep
 * the list sorted by x. evaluate pads the list with fixed ends at (0,0) and (1,1) and interpolates
 * with a cubic Hermite spline whose tangents come from neighbouring points. isModified compares
 * the encoded text with the snapshot taken by captureDefault.
 */
package evo.systems.base.modules.settings;

import com.google.gson.JsonObject;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

/**
 * 曲线设置
 */
public class CurveSetting extends Setting {
    public static final int MAX_POINTS = 6;
    public static final float MIN_POINT_GAP = 0.05F;
    private static final String PARSE_FAILURE = "curve setting dropped malformed point {}";
    private static final String POINT_SEPARATOR = ";";
    private static final char AXIS_SEPARATOR = ':';
    private static final String POINT_FORMAT = "%.4f:%.4f";
    private static final Comparator<CurvePoint> BY_X = Comparator.comparingDouble(CurvePoint::getX);
    private static final float CURVE_START = 0.0F;
    private static final float CURVE_END = 1.0F;
    private static final float OUTPUT_MIN = -0.5F;
    private static final float OUTPUT_MAX = 1.5F;
    private static final float MIN_SEGMENT_WIDTH = 0.0001F;
    private static final float TANGENT_SCALE = 0.5F;
    private static final int VIRTUAL_LEAD = 2;

    private final List<CurvePoint> points = new ArrayList<>();
    /**
     * A read-only live view handed out by getPoints. Points still change through movePoint, which
     * keeps the sort order.
     */
    private final List<CurvePoint> view = Collections.unmodifiableList(points);
    private String defaultState;

    public CurveSetting(String paramName) {
        super(paramName);
        this.defaultState = this.encode();
    }

    @Override
    public void save(JsonObject object) {
        object.addProperty(this.name, this.encode());
    }

    @Override
    public void load(JsonObject object) {
        this.decode(object.get(this.name).getAsString());
    }

    public List<CurvePoint> getPoints() {
        return this.view;
    }

    public boolean canAdd() {
        return this.points.size() < MAX_POINTS;
    }

    /**
     * Returns false when the curve is full, or when another point lies closer than MIN_POINT_GAP
     * in x after clamping. For example, with a point at 0.50, adding x 0.53 fails while 0.56
     * succeeds.
     */
    public boolean addPoint(float x, float y) {
        if (!this.canAdd()) {
            return false;
        }
        float clampedX = clampX(x);

        for (CurvePoint point : this.points) {
            if (Math.abs(point.x - clampedX) < MIN_POINT_GAP) {
                return false;
            }
        }

        this.points.add(new CurvePoint(clampedX, clampY(y)));
        this.points.sort(BY_X);
        return true;
    }

    public boolean removePoint(CurvePoint point) {
        // CurvePoint does not override equals, so only an instance obtained from getPoints is
        // removed.
        return this.points.remove(point);
    }

    public void movePoint(CurvePoint point, float x, float y) {
        if (!this.points.contains(point)) {
            return;
        }

        // Moving clamps the point but does not recheck MIN_POINT_GAP, so two points may share an
        // x. evaluate then skips the resulting zero-width segment.
        point.x = clampX(x);
        point.y = clampY(y);
        this.points.sort(BY_X);
    }

    public void reset() {
        this.points.clear();
    }

    public float evaluate(float t) {
        t = Mth.clamp(t, CURVE_START, CURVE_END);
        // Virtual indices 0 and 1 map to the fixed start (0,0), indices 2 to size+1 map to the
        // real points, and size+2 onward maps to the fixed end (1,1). With no points there is one
        // segment from 0 to 1 with neighbours 0,0,1,1, and t 0.5 yields 0.5.
        int virtualCount = this.points.size() + VIRTUAL_LEAD;

        for (int i = 1; i <= virtualCount - 1; i++) {
            float start = virtualX(i);
            float end = virtualX(i + 1);
            // Segments at most MIN_SEGMENT_WIDTH wide are skipped so the local position never
            // divides by a near-zero width.
            if (end - start <= MIN_SEGMENT_WIDTH || t < start || t > end) {
                continue;
            }

            float local = (t - start) / (end - start);
            float value = hermite(
                    virtualY(i - 1),
                    virtualY(i),
                    virtualY(i + 1),
                    virtualY(i + 2),
                    local
            );
            // Tangents can overshoot, so the result is bounded to OUTPUT_MIN..OUTPUT_MAX rather
            // than 0..1.
            return Mth.clamp(value, OUTPUT_MIN, OUTPUT_MAX);
        }

        return t;
    }

    @Override
    public void captureDefault() {
        this.defaultState = this.encode();
    }

    @Override
    public boolean isModified() {
        return !this.encode().equals(this.defaultState);
    }

    private float virtualX(int index) {
        if (index <= 1) {
            return CURVE_START;
        }
        if (index >= this.points.size() + VIRTUAL_LEAD) {
            return CURVE_END;
        }
        return this.points.get(index - VIRTUAL_LEAD).x;
    }

    private float virtualY(int index) {
        if (index <= 1) {
            return CURVE_START;
        }
        if (index >= this.points.size() + VIRTUAL_LEAD) {
            return CURVE_END;
        }
        return this.points.get(index - VIRTUAL_LEAD).y;
    }

    /**
     * Each tangent is half the difference of its neighbours, and the four basis polynomials blend
     * p1, p2 and the tangents so that t 0 gives p1 and t 1 gives p2.
     */
    private static float hermite(float p0, float p1, float p2, float p3, float t) {
        float m1 = (p2 - p0) * TANGENT_SCALE;
        float m2 = (p3 - p1) * TANGENT_SCALE;
        float t2 = t * t;
        float t3 = t2 * t;
        return (2.0F * t3 - 3.0F * t2 + 1.0F) * p1
                + (t3 - 2.0F * t2 + t) * m1
                + (-2.0F * t3 + 3.0F * t2) * p2
                + (t3 - t2) * m2;
    }

    private static float clampX(float x) {
        return Mth.clamp(x, MIN_POINT_GAP, 1.0F - MIN_POINT_GAP);
    }

    private static float clampY(float y) {
        return Mth.clamp(y, CURVE_START, CURVE_END);
    }

    private String encode() {
        StringBuilder builder = new StringBuilder();

        for (CurvePoint point : this.points) {
            if (!builder.isEmpty()) {
                builder.append(POINT_SEPARATOR);
            }
            // Locale.ROOT keeps the dot decimal separator that Float.parseFloat expects in decode.
            builder.append(String.format(Locale.ROOT,
                    POINT_FORMAT,
                    point.x,
                    point.y));
        }

        return builder.toString();
    }

    private void decode(String serialized) {
        this.points.clear();
        if (serialized == null || serialized.isEmpty()) {
            return;
        }

        String[] rawPoints = serialized.split(POINT_SEPARATOR);
        for (String rawPoint : rawPoints) {
            int separator = rawPoint.indexOf(AXIS_SEPARATOR);
            // Skips pieces that have no colon or nothing before it; other malformed numbers are
            // logged and dropped.
            if (separator <= 0) {
                continue;
            }

            try {
                // Going through addPoint reapplies clamping, the gap rule and the six-point cap to
                // loaded text.
                this.addPoint(
                        Float.parseFloat(rawPoint.substring(0, separator)),
                        Float.parseFloat(rawPoint.substring(separator + 1))
                );
            } catch (NumberFormatException exception) {
                EvoLog.warn(LogCategory.MODULE, PARSE_FAILURE, rawPoint, exception);
            }
        }
    }

    public static final class CurvePoint {
        private float x;
        private float y;

        private CurvePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return this.x;
        }

        public float getY() {
            return this.y;
        }
    }
}
