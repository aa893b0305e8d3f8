/*
 * Gathers, once per frame, what the FT helper shows and draws it through a ZoneRenderer. update
 * reads the local player's held stack: a special item previews its effect zone around the player
 * (or, for a snowball, around the forecast landing), and a region-marker block previews the region
 * its name or lore announces around the block being aimed at. It also forecasts the landing of
 * every snowball in flight and, when one disappears, starts an activation burst where it was going
 * to land. activate starts the same burst at the player for the held item when it is used. draw
 * writes the held preview, the region, the flight markers and the running bursts into the buffer.
 */
package evo.systems.base.modules.impl.fthelper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ZoneOverlay {

    /** How long an activation burst plays. */
    private static final float ACTIVATION_SECONDS = 1.2F;
    /** The held preview fades in and out over this many seconds. */
    private static final float FADE_SECONDS = 0.25F;
    private static final float RISE_HEIGHT = 2.0F;

    private final ZoneRenderer zone = new ZoneRenderer();
    private final SurfaceProbe ground = new SurfaceProbe();
    private final ThrowForecast forecast = new ThrowForecast();
    private final RegionLoreParser regions = new RegionLoreParser();
    private final double[] boxes = new double[ZoneShapes.MAX_BOXES * ZoneShapes.BOX_STRIDE];

    /** Forecast landing of each snowball in flight, by entity id. */
    private final Int2ObjectOpenHashMap<Vec3> flights = new Int2ObjectOpenHashMap<>();
    private final Int2ObjectOpenHashMap<Vec3> seen = new Int2ObjectOpenHashMap<>();
    private final List<Activation> activations = new ArrayList<>();

    private SpecialItem held;
    /** The last item shown, kept while the preview fades out. */
    private SpecialItem shown;
    private float alpha;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private Vec3 landing;
    private boolean region;
    private double regionMinX;
    private double regionMinZ;
    private double regionMaxX;
    private double regionMaxZ;
    private double regionBase;
    private int regionPrimary;
    private int regionAccent;

    /** One burst, played at a fixed spot for ACTIVATION_SECONDS. */
    private record Activation(SpecialItem item, double x, double y, double z, float yaw, float pitch, long start) {
    }

    /**
     * Refreshes the held preview, the region and the snowball flights for this frame. aimed is the
     * block position a block would be placed at, or null.
     */
    public void update(Player player, ClientLevel level, float partialTick, float frameSeconds, boolean requireName,
                       boolean showRegions, boolean showFlights, BlockPos aimed) {
        long now = System.currentTimeMillis();
        ground.prepare(level, now);
        ItemStack stack = player.getMainHandItem();
        held = SpecialItem.of(stack, requireName);
        if (held != null) shown = held;
        alpha = Mth.clamp(alpha + (held != null ? frameSeconds : -frameSeconds) / FADE_SECONDS, 0.0F, 1.0F);

        Vec3 position = player.getPosition(partialTick);
        x = position.x;
        y = position.y;
        z = position.z;
        yaw = player.getViewYRot(partialTick);
        pitch = player.getViewXRot(partialTick);
        landing = held == SpecialItem.SNOWBALL ? forecast.forecastThrow(player, level, partialTick) : null;

        region = false;
        if (showRegions && aimed != null && regions.read(stack)) {
            RegionBlock block = regions.block();
            // The region is centred on the aimed block; an even side puts the extra block on the
            // positive side.
            regionMinX = aimed.getX() - (regions.width() - 1) / 2;
            regionMinZ = aimed.getZ() - (regions.depth() - 1) / 2;
            regionMaxX = regionMinX + regions.width();
            regionMaxZ = regionMinZ + regions.depth();
            regionBase = aimed.getY();
            regionPrimary = block.primaryRgb();
            regionAccent = block.secondaryRgb();
            region = true;
        }

        seen.clear();
        if (showFlights) {
            for (Entity entity : level.entitiesForRendering()) {
                if (!(entity instanceof Snowball)) continue;
                Vec3 target = forecast.forecastFlight(entity, level);
                if (target != null) seen.put(entity.getId(), target);
            }
        }
        // A snowball that vanished since the last frame has landed: burst where it was heading.
        for (var entry : flights.int2ObjectEntrySet()) {
            if (!seen.containsKey(entry.getIntKey())) {
                Vec3 spot = entry.getValue();
                activations.add(new Activation(SpecialItem.SNOWBALL, spot.x, spot.y, spot.z, 0.0F, 0.0F, now));
            }
        }
        flights.clear();
        flights.putAll(seen);
        activations.removeIf(activation -> (now - activation.start) / 1000.0F >= ACTIVATION_SECONDS);
    }

    /**
     * Starts the burst of the held special item at the player; a snowball bursts where it lands
     * instead, so it starts nothing here.
     */
    public void activate() {
        if (held != null && held != SpecialItem.SNOWBALL) {
            activations.add(new Activation(held, x, y, z, yaw, pitch, System.currentTimeMillis()));
        }
    }

    public boolean hasContent() {
        return alpha > 0.0F || region || !flights.isEmpty() || !activations.isEmpty();
    }

    public void reset() {
        held = null;
        shown = null;
        alpha = 0.0F;
        region = false;
        flights.clear();
        activations.clear();
        forecast.reset();
        regions.reset();
        ground.reset();
    }

    /**
     * Draws everything update gathered; seconds drives the idle animations.
     */
    public void draw(VertexConsumer buffer, PoseStack.Pose pose, Vec3 camera, float seconds, int primary, int accent) {
        zone.begin(buffer, pose, camera);
        if (alpha > 0.0F && shown != null) {
            drawZone(shown, x, y, z, yaw, pitch, alpha, seconds, primary, accent);
        }
        if (region) {
            zone.region(regionMinX, regionMinZ, regionMaxX, regionMaxZ, regionBase, 1.0F, seconds, regionPrimary, regionAccent, ground);
        }
        for (Vec3 spot : flights.values()) {
            zone.marker(spot.x, spot.y, spot.z, 1.0F, seconds, primary, accent);
            zone.sphere(spot.x, spot.y, spot.z, SpecialItem.SNOWBALL.radius(), 1.0F, seconds, primary, accent, ground);
        }
        long now = System.currentTimeMillis();
        for (Activation activation : activations) {
            float t = Mth.clamp((now - activation.start) / 1000.0F / ACTIVATION_SECONDS, 0.0F, 1.0F);
            drawBurst(activation, t, primary, accent);
        }
    }

    private void drawZone(SpecialItem item, double px, double py, double pz, float viewYaw, float viewPitch,
                          float fade, float seconds, int primary, int accent) {
        switch (item.shape()) {
            case SPHERE -> {
                zone.sphere(px, py, pz, item.radius(), fade, seconds, primary, accent, ground);
                zone.dome(px, py, pz, item.radius(), fade, seconds, item == SpecialItem.DISORIENTATION, primary, accent);
            }
            case PILLAR -> zone.pillar(px, py, pz, item.radius(), item.height(), fade, seconds, primary, accent);
            case LANDING -> {
                if (landing != null) {
                    zone.marker(landing.x, landing.y, landing.z, fade, seconds, primary, accent);
                    zone.sphere(landing.x, landing.y, landing.z, item.radius(), fade, seconds, primary, accent, ground);
                }
            }
            case CAGE, CUBE, WALL -> {
                int count = ZoneShapes.boxes(item.shape(), Math.floor(px), Math.floor(py), Math.floor(pz), viewYaw, viewPitch, boxes);
                for (int i = 0; i < count; i++) {
                    int o = i * ZoneShapes.BOX_STRIDE;
                    zone.box(boxes[o], boxes[o + 1], boxes[o + 2], boxes[o + 3], boxes[o + 4], boxes[o + 5], fade, seconds, primary, accent);
                }
            }
        }
    }

    private void drawBurst(Activation activation, float t, int primary, int accent) {
        SpecialItem item = activation.item;
        if (ZoneShapes.isBoxShape(item.shape())) {
            int count = ZoneShapes.boxes(item.shape(), Math.floor(activation.x), Math.floor(activation.y), Math.floor(activation.z),
                    activation.yaw, activation.pitch, boxes);
            for (int i = 0; i < count; i++) {
                int o = i * ZoneShapes.BOX_STRIDE;
                zone.assemble(boxes[o], boxes[o + 1], boxes[o + 2], boxes[o + 3], boxes[o + 4], boxes[o + 5], t, primary, accent);
            }
            return;
        }
        float radius = item.radius();
        zone.burst(activation.x, activation.y, activation.z, t, primary, accent);
        zone.shockwave(activation.x, activation.y, activation.z, radius, t, primary, accent, ground);
        zone.sparks(activation.x, activation.y, activation.z, radius, t, primary, accent);
        zone.risingRings(activation.x, activation.y, activation.z, radius,
                item.height() > 0.0F ? item.height() : RISE_HEIGHT, t, primary, accent);
    }
}
