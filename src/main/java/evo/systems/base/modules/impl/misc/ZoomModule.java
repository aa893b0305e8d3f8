/*
 * Computes each frame the factor by which the field of view is divided for zooming, from a zoom
 * key, an optional second key and the mouse wheel. getZoomDivisor is the per-frame entry point: it
 * measures elapsed time, reads the key state, and advances two ZoomInterpolation helpers whose
 * results are multiplied. handleScroll shares the scrollTiers counter with it, and the clamp
 * limits come from the same settings the regular helper reads. The helpers read every setting
 * through lambdas, so changes apply on the next frame without rebuilding them.
 */
package evo.systems.base.modules.impl.misc;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

@ModuleInfo(name = "Zoom", category = Category.MISC, description = "Smooth zooming just like Zoomify")
public final class ZoomModule extends evo.systems.base.modules.Module {
   /**
    * The only instance, since the constructor is private; other code reaches the module through
    * this field.
    */
   public static final ZoomModule INSTANCE = new ZoomModule();

   public final NumberSetting initialZoom = (NumberSetting) new NumberSetting("Initial Zoom", 4.0f, 1.0f, 50.0f, 1.0f).description("FOV divisor when zoom is first activated");
   public final NumberSetting zoomInTime = (NumberSetting) new NumberSetting("Zoom In Time", 1.0f, 0.0f, 5.0f, 0.1f).description("Time to smoothly transition into zoomed FOV");
   public final NumberSetting zoomOutTime = (NumberSetting) new NumberSetting("Zoom Out Time", 0.5f, 0.0f, 5.0f, 0.1f).description("Time to smoothly transition back to normal FOV");
   public final NumberSetting relativeSensitivity = (NumberSetting) new NumberSetting("Relative Sensitivity", 100.0f, 0.0f, 100.0f, 1.0f).description("Adjust mouse sensitivity relatively when zoomed");
   public final BooleanSetting cinematicCamera = (BooleanSetting) new BooleanSetting("Cinematic Camera", false).description("Enable smooth camera movement when zooming");

   /**
    * The same array backs both transition settings, and each name must match a case in
    * getTransition or it falls back to INSTANT.
    */
   private final String[] transitions = { "Instant", "Linear", "Ease In Sine", "Ease Out Sine", "Ease In Out Sine", "Ease In Quad", "Ease Out Quad", "Ease In Out Quad", "Ease In Cubic", "Ease Out Cubic", "Ease In Out Cubic", "Ease In Exp", "Ease Out Exp", "Ease In Out Exp" };
   public final ModeSetting zoomInTransition = (ModeSetting) new ModeSetting("In Transition", transitions).description("Easing curve for zooming in");
   public final ModeSetting zoomOutTransition = (ModeSetting) new ModeSetting("Out Transition", transitions).description("Easing curve for zooming out");

   public final BooleanSetting affectHandFov = (BooleanSetting) new BooleanSetting("Affect Hand FOV", true).description("Scale the hand/item model with the zoom");
   public final BooleanSetting relativeViewBobbing = (BooleanSetting) new BooleanSetting("Relative View Bobbing", true).description("Scale view bobbing intensity with the zoom");

   public final ModeSetting mode = (ModeSetting) new ModeSetting("Mode", "Toggle", "Hold")
         .describe("Toggle", "Press key once to zoom in/out")
         .describe("Hold", "Zoom in only while key is held")
         .description("Toggle mode vs holding the key to zoom");

   public final BooleanSetting secondaryZoom = (BooleanSetting) new BooleanSetting("Secondary Zoom", false).description("Allow a secondary deeper zoom level");
   /**
    * The secondaryZoom::isEnabled supplier ties this and the next two settings to the secondary
    * zoom toggle.
    */
   public final NumberSetting secondaryZoomAmount = (NumberSetting) new NumberSetting("Secondary Amount", 4.0f, 1.0f, 50.0f, 1.0f, secondaryZoom::isEnabled).description("FOV divisor for the secondary zoom");
   public final NumberSetting secondaryZoomInTime = (NumberSetting) new NumberSetting("Secondary In Time", 10.0f, 0.0f, 20.0f, 0.1f, secondaryZoom::isEnabled).description("Time to transition into secondary zoom");
   public final NumberSetting secondaryZoomOutTime = (NumberSetting) new NumberSetting("Secondary Out Time", 1.0f, 0.0f, 20.0f, 0.1f, secondaryZoom::isEnabled).description("Time to transition out of secondary zoom");

   public final ModeSetting spyglassOverlay = (ModeSetting) new ModeSetting("Spyglass Overlay", "Always", "Holding", "Never")
         .describe("Always", "Show overlay whenever zooming")
         .describe("Holding", "Only show when holding a spyglass")
         .describe("Never", "Never show the overlay")
         .description("When to display the vanilla spyglass vignette");

   public final ModeSetting spyglassSound = (ModeSetting) new ModeSetting("Spyglass Sound", "Always", "With Overlay", "Never")
         .describe("Always", "Play sound on zoom")
         .describe("With Overlay", "Play only when overlay is visible")
         .describe("Never", "Disable spyglass sound")
         .description("When to play the vanilla spyglass sounds");

   public final ModeSetting spyglassBehaviour = (ModeSetting) new ModeSetting("Spyglass Behav", "Combine", "Override", "None")
         .describe("Combine", "Stack zoom with vanilla spyglass")
         .describe("Override", "Ignore vanilla spyglass zoom amount")
         .describe("None", "Default vanilla behavior")
         .description("How to interact with vanilla spyglass zooming");

   public final BooleanSetting scrollZoom = (BooleanSetting) new BooleanSetting("Scroll Zoom", true).description("Allow adjusting the zoom level using the mouse wheel");
   public final NumberSetting zoomPerStep = (NumberSetting) new NumberSetting("Zoom Per Step", 1.5f, 1.1f, 5.0f, 0.1f, scrollZoom::isEnabled).description("Amount to zoom per scroll wheel step");
   public final NumberSetting scrollZoomSmoothness = (NumberSetting) new NumberSetting("Scroll Zoom Smoothness", 50.0f, 0.0f, 100.0f, 1.0f, scrollZoom::isEnabled).description("Smoothness of the scroll wheel zooming");

   /**
    * Drives the main zoom; it gets scrollTiers every frame, so it handles both the timed
    * transition and the wheel steps.
    */
   private evo.util.ZoomInterpolation regularZoomHelper;
   /**
    * Drives the extra zoom, which is multiplied on top of the regular one and never gets scroll
    * steps.
    */
   private evo.util.ZoomInterpolation secondaryZoomHelper;

   /**
    * Signed count of wheel steps since zooming began, clamped in handleScroll and set back to 0
    * once zoom is off and its zoom-out has finished.
    */
   private int scrollTiers = 0;
   public boolean isZooming = false;
   /**
    * True only while the secondary key is held and the secondary option is on; set each frame in
    * getZoomDivisor.
    */
   private boolean isSecondaryZooming = false;
   /**
    * Key state from the previous frame, so Toggle mode can flip only on the press edge and not on
    * every frame the key is down.
    */
   private boolean wasPressed = false;
   /**
    * Persistent on/off state for Toggle mode; isZooming is copied from it on each frame outside
    * menus.
    */
   private boolean toggleZoomState = false;
   /**
    * The zoom state the spyglass sound last played for, so each start and stop sounds once, and
    * whether the spyglass overlay showed when that zoom started (With Overlay).
    */
   private boolean zoomSounded = false;
   private boolean overlayShown = false;
   /**
    * The divisor getZoomDivisor last worked out; the FOV, the mouse turn and the view bobbing of the
    * same frame are scaled by it, unless Spyglass Behav None sets it aside under a spyglass in use.
    */
   private double divisor = 1.0;

   /**
    * Start point for the first dt, so the first frame's elapsed time counts from construction.
    */
   private long lastFrameTime = System.nanoTime();

   /**
    * Forces both curves to an exponential ease-out and builds the helpers; the module also starts
    * switched on.
    */
   private ZoomModule() {
      zoomInTransition.set("Ease Out Exp");
      zoomOutTransition.set("Ease Out Exp");

      // Smoothness maps to a factor of 1 - smoothness/100, so 50 gives 0.5, 100 gives 0 and 0
      // gives 1.
      regularZoomHelper = new evo.util.ZoomInterpolation(
            new evo.util.Interpolator.TransitionInterpolator(
                  this::getInTransition,
                  this::getOutTransition,
                  () -> zoomInTime.getCurrent(),
                  () -> zoomOutTime.getCurrent()),
            new evo.util.Interpolator.SmoothInterpolator(() -> 1.0 - (scrollZoomSmoothness.getCurrent() / 100.0)),
            () -> initialZoom.getCurrent(),
            () -> zoomPerStep.getCurrent(),
            this::getMaxEffectiveSteps);

      // The secondary helper has no wheel input: a per-step value of 100 and a step limit of 0,
      // with the amount truncated to int.
      secondaryZoomHelper = new evo.util.ZoomInterpolation(
            new evo.util.Interpolator.TimedInterpolator(
                  () -> secondaryZoomInTime.getCurrent(),
                  () -> secondaryZoomOutTime.getCurrent()),
            new evo.util.Interpolator.InstantInterpolator(),
            () -> (int) secondaryZoomAmount.getCurrent(),
            () -> 100.0,
            () -> 0.0);

      super.setToggled(true);
   }

   /**
    * Always passes true, so the module cannot be switched off by this call; zooming is governed by
    * the key instead.
    */
   @Override
   public void setToggled(boolean toggled) {
      super.setToggled(true);
   }

   /**
    * Like setToggled, toggling keeps the module on rather than flipping it.
    */
   @Override
   public void toggle() {
      super.setToggled(true);
   }

   private evo.util.Easing getInTransition() {
      return getTransition(zoomInTransition.get());
   }

   private evo.util.Easing getOutTransition() {
      return getTransition(zoomOutTransition.get());
   }

   /**
    * Maps a transition name to its easing; "Instant" and any unknown name both give INSTANT.
    */
   private evo.util.Easing getTransition(String name) {
      switch (name) {
         case "Linear":
            return evo.util.Easing.LINEAR;
         case "Ease In Sine":
            return evo.util.Easing.EASE_IN_SINE;
         case "Ease Out Sine":
            return evo.util.Easing.EASE_OUT_SINE;
         case "Ease In Out Sine":
            return evo.util.Easing.EASE_IN_OUT_SINE;
         case "Ease In Quad":
            return evo.util.Easing.EASE_IN_QUAD;
         case "Ease Out Quad":
            return evo.util.Easing.EASE_OUT_QUAD;
         case "Ease In Out Quad":
            return evo.util.Easing.EASE_IN_OUT_QUAD;
         case "Ease In Cubic":
            return evo.util.Easing.EASE_IN_CUBIC;
         case "Ease Out Cubic":
            return evo.util.Easing.EASE_OUT_CUBIC;
         case "Ease In Out Cubic":
            return evo.util.Easing.EASE_IN_OUT_CUBIC;
         case "Ease In Exp":
            return evo.util.Easing.EASE_IN_EXP;
         case "Ease Out Exp":
            return evo.util.Easing.EASE_OUT_EXP;
         case "Ease In Out Exp":
            return evo.util.Easing.EASE_IN_OUT_EXP;
         case "Instant":
         default:
            return evo.util.Easing.INSTANT;
      }
   }

   /**
    * In Toggle mode this sets isZooming, but the next frame with a player outside a menu replaces
    * it with toggleZoomState.
    */
   @Override
   public void onEnable() {
      super.onEnable();
      if (mode.is("Toggle"))
         isZooming = true;
   }

   /**
    * Also clears the wheel steps so a later zoom starts from the base level.
    */
   @Override
   public void onDisable() {
      super.onDisable();
      if (mode.is("Toggle"))
         isZooming = false;
      scrollTiers = 0;
   }

   /**
    * Only the sign of delta matters: one wheel event moves one tier, whatever its size. Returns
    * true when the scroll was used for zooming, false when scroll zoom is off or not zooming.
    */
   public boolean handleScroll(double delta) {
      // A delta of exactly 0 changes no tier but still clamps and reports the scroll as used.
      if (scrollZoom.isEnabled() && isZooming) {
         if (delta > 0) {
            scrollTiers++;
         } else if (delta < 0) {
            scrollTiers--;
         }

         // With initial 4 and 1.5 per step the limits are 11 and about -1.71, which ceil turns
         // into -1, so tiers stay in [-1, 11].
         double maxEffectiveSteps = getMaxEffectiveSteps();
         double minEffectiveSteps = getMinEffectiveSteps();

         // Clamp scrollTiers
         scrollTiers = Math.max((int) Math.ceil(minEffectiveSteps), Math.min((int) maxEffectiveSteps, scrollTiers));

         return true;
      }
      return false;
   }

   /**
    * Largest number of steps before initial times perStep^steps would pass 500, rounded down; for
    * 4 and 1.5, log(125)/log(1.5) is about 11.9, giving 11.
    */
   private double getMaxEffectiveSteps() {
      double initial = initialZoom.getCurrent();
      double perStep = zoomPerStep.getCurrent();
      double max = 500.0; // Safety cap

      // Returning 0 keeps the division away from a zero or near-zero log(perStep).
      if (perStep <= 1.01) // Avoid log(1)
         return 0;

      // steps = floor(log(max / initial) / log(perStep))
      double steps = Math.log(max / initial) / Math.log(perStep);
      return Math.floor(steps);
   }

   /**
    * Gives the steps (negative or zero) needed to fall from the initial divisor to the smaller of
    * 2 and that divisor; the result is fractional and is rounded by the caller.
    */
   private double getMinEffectiveSteps() {
      double initial = initialZoom.getCurrent();
      double perStep = zoomPerStep.getCurrent();
      // When the initial zoom is 2 or less the minimum equals it, log(1) is 0, and zooming out
      // below the start is not allowed.
      double min = Math.min(2.0, initial);

      if (perStep <= 1.01)
         return 0;

      // needed = log(min / initial) / log(perStep)
      return Math.log(min / initial) / Math.log(perStep);
   }

   /**
    * Call once per frame: each call uses the time since the last one, so extra calls shorten dt.
    * partialTicks is not used, and the helpers are read with 1.0f.
    */
   public double getZoomDivisor(float partialTicks) {
      Minecraft mc = Minecraft.getInstance();

      long currentTime = System.nanoTime();
      // nanoTime difference in seconds; at 60 frames per second this is about 0.0167.
      double dt = (currentTime - lastFrameTime) / 1_000_000_000.0;

      // Below 0.1 ms the state is not updated and lastFrameTime is kept, so that time is added
      // into the next frame's dt.
      if (dt > 0.0001) {
         lastFrameTime = currentTime;

         // Update zoom logic (simulating tick logic but per frame for smoothness)
         if (mc.player != null) {
            // Any open screen stops the zoom but leaves wasPressed and toggleZoomState alone, so
            // Toggle mode resumes its state after closing.
            if (mc.gui.screen() != null) {
               // Disable zoom in menus
               isZooming = false;
            } else {
               boolean isPressed = false;
               int keyCode = getKeyCode();
               // A key code of 0 or less means no key is bound, so it stays unpressed; glfwGetKey
               // returns 1 for GLFW_PRESS.
               if (keyCode > 0) {
                  isPressed = (org.lwjgl.glfw.GLFW.glfwGetKey(mc.getWindow().handle(), keyCode) == 1);
               }

               if (mode.is("Hold")) {
                  if (isPressed) {
                     isZooming = true;
                  } else {
                     isZooming = false;
                  }
               } else { // Toggle mode
                  // Flips only on the frame the key goes down; holding it does not toggle again.
                  if (isPressed && !wasPressed) {
                     toggleZoomState = !toggleZoomState;
                  }
                  isZooming = toggleZoomState;
               }
               wasPressed = isPressed;
            }

            if (isZooming != zoomSounded) {
               zoomSounded = isZooming;
               if (isZooming)
                  overlayShown = shouldRenderOverlay(mc.player.isScoping());
               if (spyglassSound.is("Always") || spyglassSound.is("With Overlay") && overlayShown)
                  mc.getSoundManager().play(SimpleSoundInstance.forUI(isZooming ? SoundEvents.SPYGLASS_USE : SoundEvents.SPYGLASS_STOP_USING, 1.0f, 1.0f));
            }

            // 342 = left alt
            isSecondaryZooming = secondaryZoom.isEnabled() && org.lwjgl.glfw.GLFW.glfwGetKey(mc.getWindow().handle(), 342) == 1;

            // Update helpers
            // For regular zoom, we pass scrollTiers.
            regularZoomHelper.tick(isZooming, scrollTiers, dt);

            // For secondary, no scroll
            secondaryZoomHelper.tick(isSecondaryZooming, 0, dt);
         }
      }

      // Runs while not zooming, including in menus, once the zoom-out has come back to 1, so the
      // wheel steps and both helpers return to the base state after the transition.
      if (!isZooming && regularZoomHelper.getZoomDivisor(1.0f) == 1.0) {
         scrollTiers = 0;
         regularZoomHelper.reset();
         secondaryZoomHelper.reset();
      }

      // Combine factors
      double factor = regularZoomHelper.getZoomDivisor(1.0f);

      // When the option is off the secondary helper is neither read nor multiplied, so the regular
      // factor is returned alone.
      if (secondaryZoom.isEnabled()) {
         if (!isSecondaryZooming) {
            secondaryZoomHelper.reset();
         }
         double secondaryFactor = secondaryZoomHelper.getZoomDivisor(1.0f);
         // Divisors multiply: a full regular zoom of 4 with a secondary amount of 4 would give 16.
         factor *= secondaryFactor;
      }

      divisor = factor;
      return viewDivisor();
   }

   /**
    * Scales the mouse turn while zoomed: by 1 / divisor at Relative Sensitivity 100, not at all at
    * 0, in between linearly in the divisor.
    */
   public double sensitivityScale() {
      return 1.0 / (1.0 + relativeSensitivity.getCurrent() / 100.0 * (viewDivisor() - 1.0));
   }

   /**
    * Scales the view bobbing by 1 / divisor with Relative View Bobbing, so a zoomed view bobs as
    * much on screen as an unzoomed one.
    */
   public double bobbingScale() {
      return relativeViewBobbing.isEnabled() ? 1.0 / viewDivisor() : 1.0;
   }

   /**
    * The divisor the view shows: 1 while a spyglass in use shows as in vanilla (None).
    */
   private double viewDivisor() {
      return spyglassBehaviour.is("None") && mc.player != null && mc.player.isScoping() ? 1.0 : divisor;
   }

   /**
    * The FOV modifier of a spyglass in use, as Spyglass Behav says: Combine keeps it under this
    * zoom, Override drops it so this zoom alone counts, and None keeps it while the view divisor
    * sets this zoom aside, so the spyglass shows as in vanilla.
    */
   public float spyglassModifier(float modifier) {
      if (spyglassBehaviour.is("Override"))
         return 1.0f;
      return modifier;
   }

   /**
    * If the module is off, vanilla decides; otherwise the setting picks between showing for any
    * zoom, only for the spyglass, or never.
    */
   public boolean shouldRenderOverlay(boolean vanillaActive) {
      if (!isEnabled())
         return vanillaActive;

      if (spyglassOverlay.is("Always")) {
         return isZooming || vanillaActive;
      } else if (spyglassOverlay.is("Holding")) {
         // Holding mode ignores this module's zoom and shows the overlay only when vanilla does.
         return vanillaActive;
      } else { // Never
         return false;
      }
   }
}
