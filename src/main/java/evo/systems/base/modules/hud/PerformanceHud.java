/*
 * Draws a three-part panel showing process CPU load, heap use and frame rate. CPU and RAM appear
 * as fill gauges, and FPS appears as a small history graph. A daemon thread polls CPU load once a
 * second into a volatile field, and each render stamps its own time so polling pauses when frames
 * stop. Each frame smooths the raw readings toward display values, samples FPS into a ring buffer
 * every 320 ms and animates each section's width toward its text width. It then draws the sections
 * left to right with dividers, each clipped to its current width.
 */
package evo.systems.base.modules.hud;

import com.sun.management.OperatingSystemMXBean;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.util.Mth;

public class PerformanceHud extends HudElement {

    private static final String THREAD_NAME = "evolution-performance-cpu";
    private static final float LABEL_GAP = 4.0f;
    private static final float GAUGE_HEIGHT = 2.5f;
    /**
     * Rounded ends sized from GAUGE_HEIGHT, shared by the track and the fill of both gauges.
     */
    private static final CornerRadii GAUGE_RADIUS = RadiusFactory.pill(GAUGE_HEIGHT);
    /**
     * Floor on a section's inner width, so a short value such as "0%" cannot narrow its section
     * below 34.
     */
    private static final float MIN_SECTION_INNER = 34.0f;
    private static final float GRAPH_HEIGHT = 6.0f;
    private static final float GRAPH_BOTTOM_INSET = 3.5f;
    private static final float TEXT_CENTER_RATIO = 0.32f;
    private static final float PANEL_HEIGHT_SCALE = 1.35f;
    private static final int GRAPH_SAMPLES = 8;
    private static final long GRAPH_SAMPLE_MS = 320L;
    /**
     * The graph ceiling is the largest buffered sample, but at least GRAPH_MIN_CEILING, times this
     * headroom: a peak of 100 gives 115, and all samples under 60 give 69.
     */
    private static final float GRAPH_HEADROOM = 1.15f;
    private static final float GRAPH_MIN_CEILING = 60.0f;
    private static final long CPU_POLL_MS = 1000L;
    private static final long IDLE_TIMEOUT_MS = 5000L;
    private static final long INITIAL_DELAY_MS = 0L;
    private static final float TRACK_ALPHA = 0.12f;
    private static final float DOUBLE_SCALE = 2.0f;
    private static final float PERCENTAGE_SCALE = 100.0f;
    private static final String PERCENT_SUFFIX = "%";
    private static final float MIN_FILL = 0.0f;
    private static final float MAX_FILL = 1.0f;
    private static final float HALF_DIVISOR = 2.0f;
    /**
     * A negative marker meaning no reading yet, so the first frame seeds each display value
     * directly instead of smoothing up from zero.
     */
    private static final float UNINITIALIZED_VALUE = -1f;
    private static final long EMPTY_MEMORY = 0L;
    private static final long UNINITIALIZED_TIME = 0L;
    private static final double MIN_VALID_CPU_LOAD = 0D;

    private static final String CPU_LABEL = "CPU";
    private static final String RAM_LABEL = "RAM";
    private static final String FPS_LABEL = "FPS";

    /**
     * Stays null when the platform bean is not the com.sun extension type, in which case rawCpu
     * keeps its initial 0.
     */
    private final OperatingSystemMXBean osBean = resolveOsBean();
    private final SmoothSize smoothing = new SmoothSize();
    private final NumberLabel cpuLabel = NumberLabel.integer(PERCENT_SUFFIX);
    private final NumberLabel ramLabel = NumberLabel.integer(PERCENT_SUFFIX);
    private final NumberLabel fpsLabel = NumberLabel.integer();

    private final ScheduledExecutorService cpuScheduler;
    /**
     * Ring buffer of smoothed FPS values, all zero until filled. fpsHead is the next slot to
     * overwrite, which is also the oldest sample.
     */
    private final float[] fpsSamples = new float[GRAPH_SAMPLES];
    private int fpsHead;
    private long lastGraphSample;

    private float animCpuInner = 0f;
    private float animRamInner = 0f;
    private float animFpsInner = 0f;

    /**
     * Written by the polling thread and read by render, while lastRenderTime goes the other way.
     * Both are volatile so each thread sees the other's latest write.
     */
    private volatile float rawCpu = 0f;
    private volatile long lastRenderTime = System.currentTimeMillis();

    private float displayCpu = UNINITIALIZED_VALUE;
    private float displayRam = UNINITIALIZED_VALUE;
    private float displayFps = UNINITIALIZED_VALUE;

    public PerformanceHud(String key, float posX, float posY, float drawWidth, float drawHeight,
                          float marginX, float marginY, Align align) {
        super(key, posX, posY, drawWidth, drawHeight, marginX, marginY, align);
        // Daemon so the poller never keeps the JVM alive, and minimum priority so it yields to the
        // render thread.
        this.cpuScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, THREAD_NAME);
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
        // The first poll runs at once, then each one starts one second after the previous one
        // finished, so a slow load query cannot stack runs.
        cpuScheduler.scheduleWithFixedDelay(this::pollCpu, INITIAL_DELAY_MS, CPU_POLL_MS, TimeUnit.MILLISECONDS);
    }

    private static OperatingSystemMXBean resolveOsBean() {
        try {
            // Only the com.sun subtype exposes getProcessCpuLoad, so the pattern match filters out
            // any other bean. Any Throwable from the lookup also yields null.
            return ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean bean ? bean : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void pollCpu() {
        if (osBean == null) return;
        // Skips the query once no frame has been drawn for five seconds, and resumes on the next
        // poll after render runs again.
        if (System.currentTimeMillis() - lastRenderTime > IDLE_TIMEOUT_MS) return;
        try {
            double cpu = osBean.getProcessCpuLoad();
            // A negative load means unavailable, so the previous value is kept rather than
            // dropping the gauge to zero.
            if (cpu >= MIN_VALID_CPU_LOAD) {
                rawCpu = (float) cpu;
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void render(EvoGraphics g) {
        // Heartbeat read by pollCpu's idle check.
        lastRenderTime = System.currentTimeMillis();

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color labelColor = theme.getGrayLight();
        Color valueColor = theme.getWhite();
        Color trackColor = theme.getWhite().withAlpha(TRACK_ALPHA);

        SizedFont labelFont = HudStyle.labelFont();
        SizedFont valueFont = HudStyle.valueFont();

        float panelHeight = HudStyle.barHeight() * PANEL_HEIGHT_SCALE;
        float pad = HudStyle.pad();

        // Called before any value or width smoothing this frame.
        smoothing.beginFrame();

        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Used heap over the maximum heap, e.g. 512 MB used of 2048 MB gives 0.25. A non-positive
        // maximum gives 0 to avoid dividing by it.
        float ramUsage = maxMem > EMPTY_MEMORY ? Mth.clamp((float) usedMemory / maxMem, MIN_FILL, MAX_FILL) : MIN_FILL;
        float fps = mc.getFps();
        float cpu = rawCpu;

        if (displayCpu < 0f) displayCpu = cpu;
        if (displayRam < 0f) displayRam = ramUsage;
        if (displayFps < 0f) displayFps = fps;

        displayCpu = smoothing.value(displayCpu, cpu);
        displayRam = smoothing.value(displayRam, ramUsage);
        displayFps = smoothing.value(displayFps, fps);

        long now = System.currentTimeMillis();
        if (lastGraphSample == UNINITIALIZED_TIME) lastGraphSample = now;
        // Samples depend on frames arriving, so eight slots at 320 ms cover about 2.5 s when
        // frames are steady.
        if (now - lastGraphSample >= GRAPH_SAMPLE_MS) {
            fpsSamples[fpsHead] = displayFps;
            fpsHead = (fpsHead + 1) % GRAPH_SAMPLES;
            lastGraphSample = now;
        }

        // Clamped to 0..1 before conversion to a whole percent, e.g. 0.437 becomes "44%".
        float cpuRatio = Mth.clamp(displayCpu, MIN_FILL, MAX_FILL);
        float ramRatio = Mth.clamp(displayRam, MIN_FILL, MAX_FILL);
        String cpuText = cpuLabel.of(Math.round(cpuRatio * PERCENTAGE_SCALE));
        String ramText = ramLabel.of(Math.round(ramRatio * PERCENTAGE_SCALE));
        String fpsText = fpsLabel.of(Math.round(displayFps));

        // Each target width comes from the current text, and the animated width eases toward it so
        // sections grow and shrink smoothly as digits change.
        animCpuInner = smoothing.width(animCpuInner, sectionInner(labelFont, valueFont, CPU_LABEL, cpuText));
        animRamInner = smoothing.width(animRamInner, sectionInner(labelFont, valueFont, RAM_LABEL, ramText));
        animFpsInner = smoothing.width(animFpsInner, sectionInner(labelFont, valueFont, FPS_LABEL, fpsText));

        float cpuWidth = animCpuInner + pad * DOUBLE_SCALE;
        float ramWidth = animRamInner + pad * DOUBLE_SCALE;
        float fpsWidth = animFpsInner + pad * DOUBLE_SCALE;
        float dividerWidth = HudStyle.dividerWidth();

        // Published to the inherited size fields so the element's bounds match what is drawn this
        // frame.
        width = cpuWidth + dividerWidth + ramWidth + dividerWidth + fpsWidth;
        height = panelHeight;

        HudStyle.surface(g, x, y, width, panelHeight);

        float cursorX = x;
        // The health colour receives one minus the ratio, so a fuller gauge gets the colour for
        // lower health.
        drawGaugeSection(g, labelFont, valueFont, cursorX, cpuWidth, animCpuInner, panelHeight, pad,
                CPU_LABEL, cpuText, cpuRatio, HudStyle.healthColor(MAX_FILL - cpuRatio), labelColor, valueColor, trackColor);

        cursorX += cpuWidth;
        // The divider's return value becomes the start of the next section.
        cursorX = HudStyle.divider(g, cursorX, y, panelHeight);
        drawGaugeSection(g, labelFont, valueFont, cursorX, ramWidth, animRamInner, panelHeight, pad,
                RAM_LABEL, ramText, ramRatio, HudStyle.healthColor(MAX_FILL - ramRatio), labelColor, valueColor, trackColor);

        cursorX += ramWidth;
        cursorX = HudStyle.divider(g, cursorX, y, panelHeight);
        drawGraphSection(g, labelFont, valueFont, cursorX, fpsWidth, animFpsInner, panelHeight, pad,
                fpsText, theme.getColor(), labelColor, valueColor);
    }

    private float sectionInner(SizedFont labelFont, SizedFont valueFont, String label, String value) {
        // Label, gap and value widths, raised to the floor, e.g. 14 + 4 + 10 = 28 becomes 34.
        return Math.max(labelFont.width(label) + LABEL_GAP + valueFont.width(value), MIN_SECTION_INNER);
    }

    private void drawSectionText(EvoGraphics g, SizedFont labelFont, SizedFont valueFont,
                                 float sx, float panelHeight, String label, String value,
                                 Color labelColor, Color valueColor) {
        // Text shares one centre line at 32% of the panel height, leaving the lower part for the
        // gauge or graph. Each font is offset by half its own height, so label and value align
        // despite different sizes.
        float textCenter = y + panelHeight * TEXT_CENTER_RATIO;
        g.drawText(labelFont, label, sx, textCenter - labelFont.height() / HALF_DIVISOR, labelColor);
        g.drawText(valueFont, value, sx + labelFont.width(label) + LABEL_GAP,
                textCenter - valueFont.height() / HALF_DIVISOR, valueColor);
    }

    private void drawGaugeSection(EvoGraphics g, SizedFont labelFont, SizedFont valueFont,
                                  float sectionX, float sectionWidth, float inner, float panelHeight,
                                  float pad, String label, String value, float ratio, Color fillColor,
                                  Color labelColor, Color valueColor, Color trackColor) {
        // Clips to the animated section width so text wider than it is cut off with a fade. It
        // must be balanced by the popClip below.
        g.clipTrailing(sectionX, y, sectionX + sectionWidth, y + panelHeight, ClipStack.revealFade());

        float textX = sectionX + pad;
        drawSectionText(g, labelFont, valueFont, textX, panelHeight, label, value, labelColor, valueColor);

        // The bar's bottom edge sits GRAPH_BOTTOM_INSET above the panel's bottom.
        float barY = y + panelHeight - GAUGE_HEIGHT - GRAPH_BOTTOM_INSET;
        g.drawSurface(SurfaceKind.CONTROL, textX, barY, inner, GAUGE_HEIGHT, GAUGE_RADIUS, trackColor);
        // The fill is never narrower than its own height, so 0% still shows a dot. For example,
        // inner 40 at ratio 0.25 gives a fill 10 wide.
        g.drawRoundedRect(textX, barY, Math.max(GAUGE_HEIGHT, inner * ratio), GAUGE_HEIGHT, GAUGE_RADIUS, fillColor);

        g.popClip();
    }

    private void drawGraphSection(EvoGraphics g, SizedFont labelFont, SizedFont valueFont,
                                  float sectionX, float sectionWidth, float inner, float panelHeight,
                                  float pad, String value, Color graphColor, Color labelColor, Color valueColor) {
        g.clipTrailing(sectionX, y, sectionX + sectionWidth, y + panelHeight, ClipStack.revealFade());

        float textX = sectionX + pad;
        drawSectionText(g, labelFont, valueFont, textX, panelHeight, FPS_LABEL, value, labelColor, valueColor);

        // For a panel 20 tall this puts the graph at 11.75 to 17.75, against the gauges' 14 to
        // 16.5, so it ends 1.25 lower than a gauge bar.
        float graphTop = y + panelHeight - GRAPH_HEIGHT - GRAPH_BOTTOM_INSET + GAUGE_HEIGHT / 2.0f;
        HudStyle.graph(g, textX, graphTop, inner, GRAPH_HEIGHT, fpsSamples, fpsHead, graphCeiling(), graphColor);

        g.popClip();
    }

    /**
     * Scans every slot, including zeros not yet filled, which can never beat the 60 floor.
     */
    private float graphCeiling() {
        float max = GRAPH_MIN_CEILING;
        for (float sample : fpsSamples) {
            if (sample > max) max = sample;
        }
        return max * GRAPH_HEADROOM;
    }
}
