/*
 * Draws a smoke or flame effect around the first-person hand by feeding each frame's hand texture
 * and the previous frame's accumulated trail through shader passes, blurring the result and
 * drawing it over the main target. A single shared instance owns four same-size GPU targets and
 * the state carried between frames: smoothed frame time, eased activity, swing and slash tracking,
 * and the last camera angles. render must run once per frame. ensureTargets runs before any pass,
 * and the two trail targets swap after every frame so the one just written becomes next frame's
 * history. clearState wipes the history, and reset also frees the targets.
 */
package evo.render.shader;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.render.EvoRenderTypes;
import evo.systems.base.modules.impl.render.CustomHandModule;
import evo.util.color.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Smoke effect for the {@link CustomHandModule custom hand}.
 *
 * <p>Uses a ping-pong pair of trail targets so that <em>previous</em> frames can be
 * sampled together with the current hand:</p>
 *
 * <ol>
 *   <li>Run the previous accumulation frame and the hand texture through the trail program,
 *       producing the next accumulation frame.</li>
 *   <li>Blur the new accumulation via a Kawase down/up chain.</li>
 *   <li>Composite the blurred smoke with the hand onto the main target.</li>
 * </ol>
 *
 * <p>Mode 13 renders a flame variant through the residual and flame programs instead.</p>
 *
 * <p>When the window is inactive or has no size, the trail accumulators are cleared so the effect
 * resumes from a fresh frame.</p>
 */
public final class HandSmokeEffect {
  /** Transparent black clear colour for the two trail accumulators. */
  private static final Vector4f EVO_CLEAR_TRANSPARENT = new Vector4f(0f, 0f, 0f, 0f);

  /**
   * Created eagerly; the private constructor leaves getInstance as the only way to reach the
   * shared state.
   */
  private static final HandSmokeEffect INSTANCE = new HandSmokeEffect();

  /**
   * trailA holds the previous frame's accumulation and is read; trailB is written this frame; the
   * two swap after each frame.
   */
  private TextureTarget trailA;
  private TextureTarget trailB;
  /**
   * Scratch targets for the Kawase chain, reused by every buildBlur call.
   */
  private TextureTarget blur1;
  private TextureTarget blur2;
  /**
   * Zero means there is no earlier timestamp, so the next frame falls back to a 1/60 s step.
   */
  private long lastMs = 0;
  private float smoothDt = 1f / 60f;
  private float smoothActivity = 0f;
  /**
   * Set to 1 on each new swing and decays to 0; slashDir flips between 1 and -1 on each new swing.
   */
  private float slash = 0f;
  private float slashDir = 1f;
  private boolean wasSwinging = false;
  private float prevSwingProgress = 0f;
  /**
   * Origin for the shader Time uniform, in seconds since this instance was created.
   */
  private final long startNanos = System.nanoTime();
  private float prevYaw = 0f, prevPitch = 0f;
  private boolean hasPrevCam = false;

  private HandSmokeEffect() {}

  public static HandSmokeEffect getInstance() { return INSTANCE; }

  /** @param handTarget the rendered first-person hand */
  public void render(TextureTarget handTarget, CustomHandModule module) {
    Minecraft mc = Minecraft.getInstance();
    // A missing hand texture or player skips the frame and leaves all tracking state untouched.
    if (handTarget == null || mc.player == null) return;
    // Any missing smoke program skips the frame silently, so no pass runs with a partial pipeline.
    if (ShapeRenderer.smokeTrailProgram == null || ShapeRenderer.smokeKawaseDownProgram == null
        || ShapeRenderer.smokeKawaseUpProgram == null || ShapeRenderer.smokeCompositeProgram == null)
      return;

    RenderTarget main = mc.gameRenderer.mainRenderTarget();
    int w = main.width;
    int h = main.height;
    // A zero-size or unfocused window wipes the trails and camera history, so no stale smoke or
    // camera jump appears on return.
    if (w <= 0 || h <= 0 || !mc.isWindowActive()) {
      clearState();
      return;
    }

    // Must run before the passes because targets are created lazily and follow the main target's
    // size.
    ensureTargets(w, h);

    long now = System.currentTimeMillis();
    float dt = lastMs > 0 ? (now - lastMs) / 1000f : 1f / 60f;
    lastMs = now;
    // Stalls longer than 50 ms, or a clock that runs backwards, reuse the smoothed step instead of
    // a spike.
    if (dt <= 0f || dt > 0.05f) dt = smoothDt;
    // Clamped to [1/144, 1/30] s; for example, a 40 ms frame becomes about 0.0333.
    dt = Math.max(1f / 144f, Math.min(1f / 30f, dt));
    // Moves 10% toward the clamped step; from 0.0167 toward 0.0333 gives about 0.0183, which is
    // then used as dt.
    smoothDt += (dt - smoothDt) * 0.1f;
    dt = smoothDt;
    float time = (System.nanoTime() - startNanos) / 1_000_000_000f;

    // Slash trigger: a new swing restarts; direction alternates like an attack cycle.
    boolean swinging = mc.player.swinging;
    float swingProgress = mc.player.attackAnim;
    // A restart is found when progress falls by more than 0.08 (for example from 0.9 to 0.1) or
    // when swinging begins with progress already past 0.02.
    boolean newSwing = swinging && ((swingProgress + 0.08f < prevSwingProgress)
        || (!wasSwinging && swingProgress > 0.02f));
    if (newSwing) { slash = 1f; slashDir = -slashDir; }
    wasSwinging = swinging;
    prevSwingProgress = swingProgress;
    // While swinging, slash cannot fall below 1 - 0.72 * progress; at progress 0.5 the floor is
    // 0.64.
    if (swinging) slash = Math.max(slash, 1f - Math.min(1f, swingProgress) * 0.72f);
    // Decays at 2.2 per second, so a full slash fades in about 0.45 s.
    slash = Math.max(0f, slash - dt * 2.2f);

    // Smoothed activity: movement + swing activity + item use, eased over time.
    float travel = (float) Math.min(1.0, mc.player.getDeltaMovement().horizontalDistance() * 2.2);
    float swingEnergy = swinging ? 1f - Math.min(1f, swingProgress) : 0f;
    // Item use starts at 0.55 and adds 0.06 per tick, reaching the 1.0 cap after about 8 ticks.
    float useEnergy = mc.player.isUsingItem() ? 0.55f + Math.min(0.45f, mc.player.getTicksUsingItem() * 0.06f) : 0f;
    float activity = Math.max(Math.max(swingEnergy, useEnergy), travel);
    // Exponential easing at rate 6 per second; at dt = 1/60 each frame closes about 9.5% of the
    // gap.
    smoothActivity += (activity - smoothActivity) * (1f - (float) Math.exp(-dt * 6.0));
    float activityCombined = smoothActivity;

    // Which hand is animating this frame (swing / item use), resolved for arm side.
    InteractionHand swingHand = swinging ? mc.player.swingingArm
        : (mc.player.isUsingItem() ? mc.player.getUsedItemHand() : InteractionHand.MAIN_HAND);
    // Gives +1 when the animating arm is on the right and -1 when it is on the left, so the off
    // hand takes the side opposite the main arm.
    float handSign = swingHand == InteractionHand.MAIN_HAND
        ? (mc.player.getMainArm() == HumanoidArm.LEFT ? -1f : 1f)
        : (mc.player.getMainArm() == HumanoidArm.LEFT ? 1f : -1f);

    // Camera rotation since the last frame, converted to a clamped screen-space shift.
    float camShiftX = 0f, camShiftY = 0f;
    if (mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null) {
      float yaw = mc.gameRenderer.mainCamera().yRot();
      float pitch = mc.gameRenderer.mainCamera().xRot();
      if (hasPrevCam) {
        // Wrapping stops a yaw crossing from 179 to -179 reading as -358; it becomes a 2 degree
        // turn.
        float dYaw = wrapDegrees(yaw - prevYaw);
        float dPitch = pitch - prevPitch;
        // The FOV is floored at 1 degree so tanHalf can never be zero.
        float fovRad = (float) Math.toRadians(Math.max(1, mc.options.fov().get()));
        float tanHalf = (float) Math.tan(fovRad * 0.5f);
        float aspect = h > 0 ? (float) w / h : 1f;
        // Converts the angle to a fraction of screen width; at 70 degrees FOV and 16:9, a 1 degree
        // yaw gives about 0.007.
        camShiftX = (float) Math.toRadians(dYaw) / (2f * tanHalf * aspect);
        camShiftY = (float) Math.toRadians(dPitch) / (2f * tanHalf);
        // Clamped to a quarter screen, so a fast flick cannot throw the history far off screen.
        camShiftX = Math.max(-0.25f, Math.min(0.25f, camShiftX));
        camShiftY = Math.max(-0.25f, Math.min(0.25f, camShiftY));
      }
      prevYaw = yaw;
      prevPitch = pitch;
      // The first sampled frame only records the angles, so its shift stays zero.
      hasPrevCam = true;
    }
    // Copied into finals so the uniform lambdas can capture them.
    final float shiftX = camShiftX;
    final float shiftY = camShiftY;

    Color color = module.handColor();
    float r = color.getRed() / 255f;
    float g = color.getGreen() / 255f;
    float b = color.getBlue() / 255f;
    float hv = module.shaderOpacity();
    float speed = module.shaderSpeed();
    float guiW = mc.getWindow().getGuiScaledWidth();
    float guiH = mc.getWindow().getGuiScaledHeight();

    // The flame path does its own swap and returns here, so the swap at the end of this method
    // runs only for smoke.
    if (module.modeIndex() == CustomHandModule.FLAME_MODE) {
      if (ShapeRenderer.smokeResidualProgram == null || ShapeRenderer.smokeFlameProgram == null) return;
      renderFlame(handTarget, module, time, dt, guiW, guiH, r, g, b, hv, speed, shiftX, shiftY);
      return;
    }

    // endGui sits in finally so the GUI state is restored even if a pass throws.
    ShapeRenderer.beginGui();
    try {
      // 1) Run the previous accumulation and the hand through the trail program into the next target.
      final ShaderProgram trailProg = ShapeRenderer.smokeTrailProgram;
      // Captured before the pass because the fields swap after it; the lambda needs stable
      // references.
      final TextureTarget prevTrail = trailA;
      final TextureTarget nextTrail = trailB;
      pass(trailProg, nextTrail, guiW, guiH, () -> {
        // The previous accumulation goes to the first sampler and the hand to Sampler1, the layout
        // the trail program reads.
        ShaderProgram.bindTexture(prevTrail.getColorTextureView(), true);
        ShaderProgram.bindTexture("Sampler1", handTarget.getColorTextureView(), true);
        trailProg.findUniform("Resolution").set(w, h);
        trailProg.findUniform("Time").set(time);
        trailProg.findUniform("HandColor").set(r, g, b, hv);
        trailProg.findUniform("SmokeIntensity").set(module.smokeIntensity.getCurrent());
        trailProg.findUniform("SmokeSpeed").set(speed);
        trailProg.findUniform("SmokeLength").set(module.smokeLength.getCurrent());
        trailProg.findUniform("SmokeTrailSoftness").set(module.smokeSoftness.getCurrent());
        trailProg.findUniform("SmokeTrailBlur").set(module.smokeBlur.getCurrent());
        trailProg.findUniform("SmokeAmount").set(module.smokeDensity.getCurrent());
        trailProg.findUniform("SmokeActivity").set(activityCombined);
        trailProg.findUniform("SmokeTrailFade").set(module.smokeFade.getCurrent());
        trailProg.findUniform("SmokeSlash").set(slash);
        trailProg.findUniform("SmokeSlashDir").set(slashDir);
        trailProg.findUniform("SmokeSwingHand").set(handSign);
        trailProg.findUniform("SmokeCamShift").set(shiftX, shiftY);
      });

      // 2) Blur the new accumulation via the Kawase chain.
      GpuTextureView smokeView = buildBlur(w, h, guiW, guiH, nextTrail.getColorTextureView(),
          module.smokeBlur.getCurrent());

      // 3) Composite the smoke with the hand onto the main target.
      final ShaderProgram comp = ShapeRenderer.smokeCompositeProgram;
      // No output override is set here, so this draw goes to the current output instead of a trail
      // or blur target.
      passToMain(comp, guiW, guiH, () -> {
        ShaderProgram.bindTexture(smokeView, true);
        ShaderProgram.bindTexture("Sampler1", handTarget.getColorTextureView(), true);
        comp.findUniform("Resolution").set(w, h);
        comp.findUniform("Time").set(time);
        comp.findUniform("HandColor").set(r, g, b, hv);
        comp.findUniform("SmokeIntensity").set(module.smokeIntensity.getCurrent());
        comp.findUniform("SmokeHandSoftness").set(module.smokeEdgeSoftness.getCurrent());
        comp.findUniform("SmokeHandBlur").set(module.smokeEdgeBlur.getCurrent());
        comp.findUniform("SmokeAmount").set(module.smokeDensity.getCurrent());
        comp.findUniform("SmokeActivity").set(activityCombined);
      });
    } finally {
      ShapeRenderer.endGui();
    }

    // Swap so this frame's accumulation becomes the history source next frame.
    TextureTarget tmp = trailA; trailA = trailB; trailB = tmp;
  }

  /** Flame hand (mode 13): residual pass, glow blur and flame composite, without camera shift. */
  private void renderFlame(TextureTarget handTarget, CustomHandModule module, float time, float dt,
      float guiW, float guiH, float r, float g, float b, float hv, float speed,
      float camShiftX, float camShiftY) {
    // Resolution is read again from the main target; it matches the w and h that render already
    // checked.
    Minecraft mc = Minecraft.getInstance();
    int w = mc.gameRenderer.mainRenderTarget().width;
    int h = mc.gameRenderer.mainRenderTarget().height;
    float tintR, tintG, tintB;
    if (module.flameGrey.isEnabled()) {
      // Rec. 601 luma weights scaled by 0.55; pure white gives a grey of 0.55.
      float lum = (0.299f * r + 0.587f * g + 0.114f * b) * 0.55f;
      tintR = lum; tintG = lum; tintB = lum;
    } else {
      // Pushes the tint toward warm colours; mid grey (0.5, 0.5, 0.5) becomes (0.75, 0.275,
      // 0.225).
      tintR = Math.min(1f, r + 0.25f);
      tintG = Math.max(0f, g * 0.55f);
      tintB = Math.max(0f, b * 0.45f);
    }
    float residualT = dt / 0.5f;
    // Retention of exp(-dt / 0.5); at dt = 1/60 about 96.7% of the residual survives each frame.
    float residualDecay = (float) Math.exp(-residualT);
    if (mc.player != null && mc.player.swinging) {
      // While swinging, retention is capped at 0.35 so old flame clears quickly behind the arm.
      residualDecay = Math.min(residualDecay, 0.35f);
    }
    final float trailFade = residualDecay;
    // The length scales with the frame step; at dt = 1/60 it is about 0.0023.
    float flameLen = 0.14f * dt;
    float flameWind = module.flameWind.getCurrent();
    ShapeRenderer.beginGui();
    try {
      // 1) Advance the residual buffer from its own previous content and the hand.
      final ShaderProgram resProg = ShapeRenderer.smokeResidualProgram;
      final TextureTarget prevTrail = trailA;
      final TextureTarget nextTrail = trailB;
      pass(resProg, nextTrail, guiW, guiH, () -> {
        ShaderProgram.bindTexture(prevTrail.getColorTextureView(), true);
        ShaderProgram.bindTexture("Sampler1", handTarget.getColorTextureView(), true);
        resProg.findUniform("Resolution").set(w, h);
        resProg.findUniform("Time").set(time);
        resProg.findUniform("SmokeSpeed").set(speed);
        resProg.findUniform("SmokeTrailFade").set(trailFade);
        resProg.findUniform("SmokeLength").set(flameLen);
        resProg.findUniform("SmokeWind").set(flameWind);
        resProg.findUniform("SmokeCamShift").set(0f, 0f);
      });

      // 2) Blur the new buffer for the glow.
      TextureTarget tmp = trailA; trailA = trailB; trailB = tmp;
      // After the swap, trailA holds the buffer just written; this swap alone carries it into the
      // next frame as history.
      GpuTextureView glowView = buildBlur(w, h, guiW, guiH, trailA.getColorTextureView(),
          module.flameGlow.getCurrent());

      // 3) Composite the flame with the hand onto the main target.
      final ShaderProgram flProg = ShapeRenderer.smokeFlameProgram;
      passToMain(flProg, guiW, guiH, () -> {
        ShaderProgram.bindTexture(glowView, true);
        ShaderProgram.bindTexture("Sampler1", handTarget.getColorTextureView(), true);
        flProg.findUniform("HandColor").set(r, g, b, hv);
        flProg.findUniform("TintColor").set(tintR, tintG, tintB);
        flProg.findUniform("Time").set(time);
        flProg.findUniform("SmokeHeight").set(module.flameHeight.getCurrent());
        flProg.findUniform("SmokeSpeed").set(speed);
        flProg.findUniform("SmokeIntensity").set(module.smokeIntensity.getCurrent());
        flProg.findUniform("SmokeWind").set(module.flameWind.getCurrent());
        flProg.findUniform("SmokeWave").set(module.flameWave.getCurrent());
        flProg.findUniform("SmokeCamShift").set(0f, 0f);
      });
    } finally {
      ShapeRenderer.endGui();
    }
  }

  /** 4-pass Kawase chain: two down passes then two up passes, alternating blur1 and blur2. */
  private GpuTextureView buildBlur(int w, int h, float guiW, float guiH, GpuTextureView input, float blurAmount) {
    // Base sample offset, never below 1.
    float iters = Math.max(1f, 1f + blurAmount);
    // Offsets run iters, 2x, 2x, iters; blurAmount 0.5 gives 1.5, 3, 3, 1.5, and any negative
    // amount gives 1, 2, 2, 1.
    kawase(ShapeRenderer.smokeKawaseDownProgram, blur1, input, iters, w, h, guiW, guiH, false);
    kawase(ShapeRenderer.smokeKawaseDownProgram, blur2, blur1.getColorTextureView(),
        iters * 2f, w, h, guiW, guiH, false);
    kawase(ShapeRenderer.smokeKawaseUpProgram, blur1, blur2.getColorTextureView(),
        iters * 2f, w, h, guiW, guiH, true);
    kawase(ShapeRenderer.smokeKawaseUpProgram, blur2, blur1.getColorTextureView(),
        iters, w, h, guiW, guiH, true);
    // The view points into a reused scratch target, so its contents last only until the next
    // buildBlur call.
    return blur2.getColorTextureView();
  }

  /**
   * Only the up passes set TintColor, always to white.
   */
  private void kawase(ShaderProgram prog, TextureTarget target, GpuTextureView input, float offset,
      int w, int h, float guiW, float guiH, boolean tint) {
    pass(prog, target, guiW, guiH, () -> {
      ShaderProgram.bindTexture(input, true);
      prog.findUniform("Resolution").set(w, h);
      prog.findUniform("Offset").set(offset);
      if (tint) prog.findUniform("TintColor").set(1f, 1f, 1f);
    });
  }

  private void pass(ShaderProgram prog, TextureTarget target, float guiW, float guiH, Runnable fillUniforms) {
    // Output goes to the given target's colour texture with no depth; finally clears both
    // overrides so later rendering is not redirected, even on failure.
    RenderSystem.outputColorTextureOverride = target.getColorTextureView();
    RenderSystem.outputDepthTextureOverride = null;
    try {
      // The program is bound before fillUniforms so uniform lookups resolve against it.
      prog.use();
      EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
      fillUniforms.run();
      drawFullscreenQuad(guiW, guiH);
    } finally {
      RenderSystem.outputColorTextureOverride = null;
      RenderSystem.outputDepthTextureOverride = null;
    }
  }

  private void passToMain(ShaderProgram prog, float guiW, float guiH, Runnable fillUniforms) {
    // Same sequence as pass, but without redirecting output.
    prog.use();
    EvoRenderTypes.setCurrentLayer(EvoRenderTypes.guiTexturedNoTexture());
    fillUniforms.run();
    drawFullscreenQuad(guiW, guiH);
  }

  /**
   * Covers the GUI-scaled screen with an identity matrix. V runs from 1 at y = 0 down to 0 at y =
   * h, flipping the sampled texture vertically.
   */
  private void drawFullscreenQuad(float w, float h) {
    Matrix4f identity = new Matrix4f();
    BufferBuilder buf = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    // -1 packs to opaque white, so vertex colour does not tint the shader output.
    int white = -1;
    buf.addVertex(identity, 0f, 0f, 0f).setUv(0f, 1f).setColor(white);
    buf.addVertex(identity, 0f, h, 0f).setUv(0f, 0f).setColor(white);
    buf.addVertex(identity, w, h, 0f).setUv(1f, 0f).setColor(white);
    buf.addVertex(identity, w, 0f, 0f).setUv(1f, 1f).setColor(white);
    EvoRenderTypes.drawCurrent(buf);
  }

  private void ensureTargets(int w, int h) {
    boolean resized = false;
    // Only trailA is checked; all four targets are always created, resized and released together,
    // so one check covers them all.
    if (trailA == null) {
      trailA = new TextureTarget("evo_hand_smoke_a", w, h, false, GpuFormat.RGBA8_UNORM);
      trailB = new TextureTarget("evo_hand_smoke_b", w, h, false, GpuFormat.RGBA8_UNORM);
      blur1 = new TextureTarget("evo_hand_smoke_blur1", w, h, false, GpuFormat.RGBA8_UNORM);
      blur2 = new TextureTarget("evo_hand_smoke_blur2", w, h, false, GpuFormat.RGBA8_UNORM);
      resized = true;
    } else if (trailA.width != w || trailA.height != h) {
      trailA.resize(w, h);
      trailB.resize(w, h);
      blur1.resize(w, h);
      blur2.resize(w, h);
      resized = true;
    }
    // Only the trail targets are cleared on creation or resize; the blur targets are written by
    // the passes before they are read.
    if (resized) {
      CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
      encoder.clearColorTexture(trailA.getColorTexture(), EVO_CLEAR_TRANSPARENT);
      encoder.clearColorTexture(trailB.getColorTexture(), EVO_CLEAR_TRANSPARENT);
    }
  }

  /**
   * Clears the two trail accumulators and resets the camera tracking and timestamp.
   */
  public void clearState() {
    // Swing state, smoothing and the targets are kept; resetting lastMs makes the next step fall
    // back to 1/60 s.
    hasPrevCam = false;
    lastMs = 0L;
    if (trailA != null && trailB != null) {
      CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
      enc.clearColorTexture(trailA.getColorTexture(), EVO_CLEAR_TRANSPARENT);
      enc.clearColorTexture(trailB.getColorTexture(), EVO_CLEAR_TRANSPARENT);
    }
  }

  /** Releases every target and resets all cross-frame tracking (timestamps, smoothing, swing state). */
  public void reset() {
    // Nulling trailA makes the next render recreate all targets through ensureTargets.
    if (trailA != null) { trailA.destroyBuffers(); trailA = null; }
    if (trailB != null) { trailB.destroyBuffers(); trailB = null; }
    if (blur1 != null) { blur1.destroyBuffers(); blur1 = null; }
    if (blur2 != null) { blur2.destroyBuffers(); blur2 = null; }
    lastMs = 0L;
    smoothDt = 1f / 60f;
    smoothActivity = 0f;
    slash = 0f;
    slashDir = 1f;
    wasSwinging = false;
    prevSwingProgress = 0f;
    hasPrevCam = false;
  }

  /** Wraps an angle in degrees into [-180, 180). */
  private static float wrapDegrees(float degrees) {
    // Java's % keeps the sign of the dividend, so the value lies in (-360, 360) before shifting;
    // 190 becomes -170 and -190 becomes 170.
    float wrapped = degrees % 360f;
    if (wrapped >= 180f) {
      wrapped -= 360f;
    }
    if (wrapped < -180f) {
      wrapped += 360f;
    }
    return wrapped;
  }
}
