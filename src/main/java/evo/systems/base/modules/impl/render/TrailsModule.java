/*
 * Keeps a list of recent player positions and draws it as a vertical ribbon that fades behind the
 * player in third-person views. onWorldRender drops old points, appends the current position, and
 * submits solid-fill quads and edge lines through the frame's SubmitNodeCollector. onWorldDraw
 * reads the same list and draws the animated shader fill directly through a ShaderProgram, so it
 * only has something to draw once onWorldRender has stored at least two points. The list is
 * cleared on enable, on disable and whenever the camera is first person.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

@ModuleInfo(
		name = "Trails",
		description = "Draws a fading trail behind the player",
		category = Category.RENDER
)
public final class TrailsModule extends evo.systems.base.modules.Module {

	/**
	 * Read as a whole number of milliseconds in onWorldRender; points older than this are removed
	 * each frame.
	 */
	private final NumberSetting durationSetting = (NumberSetting) new NumberSetting("Duration", 400f, 100f, 2000f, 50f)
			.description("How long the trail segments last in milliseconds");

	/**
	 * Multiplied by the player's bounding-box height, so 1.0 on a 1.8-block-tall player gives a
	 * 1.8-block ribbon.
	 */
	private final NumberSetting heightSetting = (NumberSetting) new NumberSetting("Height", 1f, 0.1f, 2.5f, 0.1f)
			.description("Vertical size of the trail");

	private final NumberSetting widthSetting = (NumberSetting) new NumberSetting("Line width", 2f, 1f, 5f, 0.5f)
			.description("Thickness of the trail outline");

	private final BooleanSetting fillSetting = (BooleanSetting) new BooleanSetting("Fill", true)
			.description("Fill the inside of the trail");

	/**
	 * The FILL_ and SHADER_ names are compile-time constants, so these initializers can use them
	 * even though INSTANCE is built before their declarations.
	 */
	private final ModeSetting fillType = (ModeSetting) new ModeSetting("Fill type", fillSetting::isEnabled, FILL_NORMAL, FILL_SHADER)
			.describe(FILL_NORMAL, "Solid color trail")
			.describe(FILL_SHADER, "Animated shader trail")
			.description("Type of fill applied to the trail");

	private final ModeSetting shaderType = (ModeSetting) new ModeSetting("Shader", () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER),
			SHADER_NEBULA, SHADER_COSMOS, SHADER_WEB, SHADER_PLASMA, SHADER_GLASS, SHADER_MATRIX, SHADER_ARMOR, SHADER_ALIEN)
			.describe(SHADER_NEBULA, "Purple nebula")
			.describe(SHADER_COSMOS, "Starry cosmos")
			.describe(SHADER_WEB, "Web effect")
			.describe(SHADER_PLASMA, "Flowing plasma")
			.describe(SHADER_GLASS, "Shiny glass")
			.describe(SHADER_MATRIX, "Falling code")
			.describe(SHADER_ARMOR, "Enchanted armor")
			.describe(SHADER_ALIEN, "Distorted alien effect")
			.description("Shader effect for the trail fill");

	private final NumberSetting shaderSpeed = (NumberSetting) new NumberSetting("Shader speed", 1f, 0.1f, 3f, 0.1f,
			() -> fillSetting.isEnabled() && fillType.is(FILL_SHADER))
			.description("Animation speed for the shader fill");

	private final NumberSetting shaderAlpha = (NumberSetting) new NumberSetting("Shader opacity", 1f, 0.1f, 1f, 0.05f,
			() -> fillSetting.isEnabled() && fillType.is(FILL_SHADER))
			.description("Transparency of the shader fill");

	private final ModeSetting shaderColorSetting = (ModeSetting) new ModeSetting("Shader color", () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER),
			"Client", "Rainbow", "Custom")
			.describe("Client", "Use the client theme color")
			.describe("Rainbow", "Rainbow shifting colors")
			.describe("Custom", "Use a custom chosen color")
			.description("Color mode for the shader");

	/**
	 * The default is the theme color read once, when the setting is built.
	 */
	private final ColorSetting shaderCustomColor = (ColorSetting) new ColorSetting("Shader custom color",
			Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
			(Supplier<Boolean>) () -> fillSetting.isEnabled() && fillType.is(FILL_SHADER) && shaderColorSetting.is("Custom"))
			.description("Custom color for the shader");

	private final BooleanSetting linesSetting = (BooleanSetting) new BooleanSetting("Lines", true)
			.description("Draw outlining lines on the edges of the trail");

	private final ModeSetting colorSetting = (ModeSetting) new ModeSetting("Color", "Client", "Rainbow", "Custom")
			.describe("Client", "Use the client theme color")
			.describe("Rainbow", "Rainbow shifting colors")
			.describe("Custom", "Use a custom chosen color")
			.description("Color mode for the trail");

	private final ColorSetting customColorSetting = (ColorSetting) new ColorSetting("Custom color",
			Evolution.getInstance().getThemeManager().getCurrentTheme().getColor(),
			(Supplier<Boolean>) () -> colorSetting.is("Custom"))
			.description("Custom color for the trail");

	/**
	 * Ordered oldest first, because new points are only appended at the end. The index therefore
	 * doubles as age in the fade and color math.
	 */
	private final List<Point> points = new ArrayList<>();

	public static final TrailsModule INSTANCE = new TrailsModule();

	private static final String FILL_NORMAL = "Normal";
	private static final String FILL_SHADER = "Shader";

	private static final String SHADER_NEBULA = "Nebula";
	private static final String SHADER_COSMOS = "Cosmos";
	private static final String SHADER_WEB = "Web";
	private static final String SHADER_PLASMA = "Plasma";
	private static final String SHADER_GLASS = "LiquidGlass";
	private static final String SHADER_MATRIX = "Matrix";
	private static final String SHADER_ARMOR = "LivingArmor";
	private static final String SHADER_ALIEN = "AlienNebula";

	/**
	 * Private so that INSTANCE is the only object; the render hooks are expected to be called on
	 * it.
	 */
	private TrailsModule() {
	}

	@Override
	public void onEnable() {
		super.onEnable();
		// Clearing here stops a stale position from an earlier session being joined to the first
		// new point.
		points.clear();
	}

	@Override
	public void onDisable() {
		super.onDisable();
		points.clear();
	}

	public void onWorldRender(LevelRenderContext context) {
		if (!isEnabled() || mc.player == null || mc.level == null) {
			return;
		}

		PoseStack pose = context.poseStack();
		Camera camera = mc.getEntityRenderDispatcher().camera;
		if (pose == null || camera == null) {
			return;
		}

		// Clearing rather than just skipping makes the trail restart from the player when the view
		// leaves first person.
		if (mc.options.getCameraType().isFirstPerson()) {
			points.clear();
			return;
		}

		long now = System.currentTimeMillis();
		long lifetime = (long) durationSetting.getCurrent();
		// With Duration 400, a point stored 450 ms ago is removed, while one stored 390 ms ago
		// stays.
		points.removeIf(point -> now - point.time > lifetime);

		Vec3 interpolated = MathUtil.interpolate(mc.player);
		points.add(new Point(interpolated, now));
		// A segment needs two points. The first frame after a clear only stores one point and
		// draws nothing.
		if (points.size() < 2) {
			return;
		}

		Vec3 cameraPos = camera.position();
		float height = mc.player.getBbHeight() * heightSetting.getCurrent();
		SubmitNodeCollector collector = context.submitNodeCollector();

		// The solid fill is skipped when the shader fill is chosen, because onWorldDraw draws that
		// instead.
		if (fillSetting.isEnabled() && !fillType.is(FILL_SHADER) && collector != null) {
			// Each segment becomes one quad from 0.02 above the recorded position up to height.
			// The quad uses the start point's color at the start edge and the end point's color at
			// the end edge, both at half strength.
			collector.submitCustomGeometry(pose, EvoRenderTypes.positionColor(), (pm, consumer) -> {
				for (int i = 0; i < points.size() - 1; i++) {
					int startColor = color(i, 0.5F);
					int endColor = color(i + 1, 0.5F);

					// Vertices are made camera-relative by subtracting the camera position before
					// going through the pose matrix.
					Vec3 startPoint = points.get(i).pos.subtract(cameraPos);
					Vec3 endPoint = points.get(i + 1).pos.subtract(cameraPos);

					consumer.addVertex(pm, (float) startPoint.x, (float) startPoint.y + 0.02f, (float) startPoint.z)
							.setColor(startColor);
					consumer.addVertex(pm, (float) startPoint.x, (float) (startPoint.y + height), (float) startPoint.z)
							.setColor(startColor);
					consumer.addVertex(pm, (float) endPoint.x, (float) (endPoint.y + height), (float) endPoint.z)
							.setColor(endColor);
					consumer.addVertex(pm, (float) endPoint.x, (float) endPoint.y + 0.02f, (float) endPoint.z)
							.setColor(endColor);
				}
			});
		}

		// Lines are skipped only while the shader fill is active; a hidden Shader mode with Fill
		// off does not stop them.
		if (linesSetting.isEnabled() && !(fillSetting.isEnabled() && fillType.is(FILL_SHADER)) && collector != null) {
			float lineWidth = widthSetting.getCurrent();
			RenderType lineType = EvoRenderTypes.lines();

			// Two passes give the top outline at full height and the bottom outline 0.02 above the
			// recorded positions.
			drawEdge(collector, pose, lineType, cameraPos, height, lineWidth);
			drawEdge(collector, pose, lineType, cameraPos, 0.02f, lineWidth);
		}
	}

	/**
	 * No pruning or appending happens here, so this draws the list exactly as the latest
	 * onWorldRender left it.
	 */
	public void onWorldDraw(LevelRenderContext context) {
		if (!isEnabled() || mc.player == null || mc.level == null) {
			return;
		}

		if (!fillSetting.isEnabled() || !fillType.is(FILL_SHADER)) {
			return;
		}

		if (points.size() < 2 || mc.options.getCameraType().isFirstPerson()) {
			return;
		}

		Camera camera = mc.getEntityRenderDispatcher().camera;
		if (camera == null) {
			return;
		}

		renderShaderFill(camera.position(), mc.player.getBbHeight() * heightSetting.getCurrent());
	}

	/**
	 * Emits every segment as its own vertex pair. Each pair carries the segment's unit direction
	 * as its normal, for example (0.6, 0, 0.8) for a step from (0,0,0) to (3,0,4), whose length is
	 * 5.
	 */
	private void drawEdge(SubmitNodeCollector collector, PoseStack pose, RenderType layer, Vec3 cameraPos, float extraHeight, float lineWidth) {
		collector.submitCustomGeometry(pose, layer, (pm, consumer) -> {
			float normalX = 0;
			float normalY = 0;
			float normalZ = 0;
			float segmentLength = 0;

			for (int i = 0; i < points.size() - 1; i++) {
				Vec3 start = points.get(i).pos.subtract(cameraPos).add(0, extraHeight, 0);
				Vec3 end = points.get(i + 1).pos.subtract(cameraPos).add(0, extraHeight, 0);

				float x = (float) (end.x - start.x);
				float y = (float) (end.y - start.y);
				float z = (float) (end.z - start.z);
				segmentLength = Mth.sqrt(x * x + y * y + z * z);

				// Two points at the same spot, such as when the player stands still, give a length
				// of zero. They keep a zero vector instead of being divided by zero.
				if (segmentLength != 0) {
					x /= segmentLength;
					y /= segmentLength;
					z /= segmentLength;
				}

				normalX = x;
				normalY = y;
				normalZ = z;

				consumer.addVertex(pm, (float) start.x, (float) start.y, (float) start.z)
						.setColor(color(i, 1f))
						.setNormal(pm, normalX, normalY, normalZ)
						.setLineWidth(lineWidth);
				consumer.addVertex(pm, (float) end.x, (float) end.y, (float) end.z)
						.setColor(color(i + 1, 1f))
						.setNormal(pm, normalX, normalY, normalZ)
						.setLineWidth(lineWidth);
			}
		});
	}

	/**
	 * Sets up the chosen program, picks the glass or plain ribbon geometry, and draws it
	 * immediately with the shared EvoRenderTypes buffer. It returns early when there is no
	 * program, or when glass is chosen and no scene snapshot is available.
	 */
	private void renderShaderFill(Vec3 cameraPos, float height) {
		float r = 0, g = 0, b = 0;
		GpuTextureView snapshot = null;

		ShaderProgram program = shaderProgram();
		if (program == null) {
			return;
		}

		boolean refraction = shaderType.is(SHADER_GLASS);
		int tint = shaderTintColor();
		// Unpacks the 0xRRGGBB tint into 0..1 channels; 0xFF8000 gives r=1, g≈0.502, b=0.
		r = ((tint >> 16) & 0xFF) / 255f;
		g = ((tint >> 8) & 0xFF) / 255f;
		b = (tint & 0xFF) / 255f;
		// The clock wraps every 100000 ms, so the base value runs from 0 to 100 seconds before
		// speed scaling. At speed 2 and 50 s into the cycle, the value is 100.
		float time = (System.currentTimeMillis() % 100000) / 1_000f * shaderSpeed.getCurrent();
		snapshot = refraction ? ShapeRenderer.sceneSnapshot() : null;
		if (refraction && snapshot == null) {
			return;
		}

		// Glass draws once over the scene snapshot. Every other shader draws the same ribbon
		// twice, with identical uniforms.
		int layers = refraction ? 1 : 2;
		for (int pass = 0; pass < layers; pass++) {
			// Uniforms are set again on each pass, right after use(), so that both passes draw
			// with the same state.
			program.use();
			program.setResolution(mc.getWindow().getWidth(), mc.getWindow().getHeight());
			program.setTime(time);
			program.setTintColor(r, g, b);
			program.setFade(shaderAlpha.getCurrent());

			// Only these two programs are given the camera position.
			if (shaderType.is(SHADER_ARMOR) || shaderType.is(SHADER_ALIEN)) {
				program.setCameraPos((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z);
			}

			// The layer is chosen before begin so that drawCurrent flushes the buffer with
			// position-color state.
			EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());
			if (refraction) {
				ShaderProgram.bindTexture(snapshot, true);
			}

			BufferBuilder buffer = EvoRenderTypes.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
			if (refraction) {
				emitGlassRibbon(buffer, cameraPos, height);
			} else {
				emitRibbon(buffer, cameraPos, height);
			}

			EvoRenderTypes.drawCurrent(buffer);
		}
	}

	/**
	 * Glass ribbon: the vertex color carries the vertical band position in red,
	 * the progress along the trail in green and the fade-in in alpha for the glass shader.
	 */
	private void emitGlassRibbon(BufferBuilder buffer, Vec3 cameraPos, float height) {
		Vec3 start = null;
		Vec3 end = null;
		float startFade = 0;
		float endFade = 0;
		float startT = 0;
		float endT = 0;
		int size = points.size();
		// Splits each segment into three stacked quads at 22% and 78% of the height; for a height
		// of 1.8, the edges are at 0.02, 0.396, 1.404 and 1.8.
		float[] heightBands = new float[]{0.02f, height * 0.22f, height * 0.78f, height};
		float[] bandPositions = new float[]{0f, 0.22f, 0.78f, 1f};

		for (int i = 0; i < size - 1; i++) {
			start = points.get(i).pos.subtract(cameraPos);
			end = points.get(i + 1).pos.subtract(cameraPos);
			// Fade rises over the oldest third of the trail and then stays at 1. With 10 points,
			// index 1 gives 0.333, and index 3 onward gives 1.
			startFade = Math.min(1f, i / (float) (size - 1) * 3f);
			endFade = Math.min(1f, (i + 1) / (float) (size - 1) * 3f);
			startT = i / (float) (size - 1);
			endT = (i + 1) / (float) (size - 1);

			for (int band = 0; band < 3; band++) {
				buffer.addVertex((float) start.x, (float) start.y + heightBands[band], (float) start.z)
						.setColor(glassColor(bandPositions[band], startT, startFade));
				buffer.addVertex((float) start.x, (float) start.y + heightBands[band + 1], (float) start.z)
						.setColor(glassColor(bandPositions[band + 1], startT, startFade));
				buffer.addVertex((float) end.x, (float) end.y + heightBands[band + 1], (float) end.z)
						.setColor(glassColor(bandPositions[band + 1], endT, endFade));
				buffer.addVertex((float) end.x, (float) end.y + heightBands[band], (float) end.z)
						.setColor(glassColor(bandPositions[band], endT, endFade));
			}
		}
	}

	/**
	 * Packs band into red, progress into green and fade into alpha, with blue always 255; a band
	 * of 0.78 becomes red 199.
	 */
	private static int glassColor(float band, float progress, float fade) {
		int r = Mth.clamp(Math.round(band * 255f), 0, 255);
		int g = Mth.clamp(Math.round(progress * 255f), 0, 255);
		int a = Mth.clamp(Math.round(fade * 255f), 0, 255);
		return (a << 24) | (r << 16) | (g << 8) | 0xFF;
	}

	/**
	 * Emits the plain shader ribbon in white, so its visible color comes from the program's tint
	 * uniform. Alpha is 0 at the bottom and top edges and 1 through the middle band, multiplied by
	 * the same fade-in as the glass ribbon.
	 */
	private void emitRibbon(BufferBuilder buffer, Vec3 cameraPos, float height) {
		Vec3 start = null;
		Vec3 end = null;
		float startFade = 0;
		float endFade = 0;
		int size = points.size();
		float[] heightBands = new float[]{0.02f, height * 0.22f, height * 0.78f, height};
		float[] alphaBands = new float[]{0f, 1f, 1f, 0f};

		for (int i = 0; i < size - 1; i++) {
			start = points.get(i).pos.subtract(cameraPos);
			end = points.get(i + 1).pos.subtract(cameraPos);
			startFade = Math.min(1f, i / (float) (size - 1) * 3f);
			endFade = Math.min(1f, (i + 1) / (float) (size - 1) * 3f);

			for (int band = 0; band < 3; band++) {
				buffer.addVertex((float) start.x, (float) start.y + heightBands[band], (float) start.z)
						.setColor(whiteAlpha(startFade * alphaBands[band]));
				buffer.addVertex((float) start.x, (float) start.y + heightBands[band + 1], (float) start.z)
						.setColor(whiteAlpha(startFade * alphaBands[band + 1]));
				buffer.addVertex((float) end.x, (float) end.y + heightBands[band + 1], (float) end.z)
						.setColor(whiteAlpha(endFade * alphaBands[band + 1]));
				buffer.addVertex((float) end.x, (float) end.y + heightBands[band], (float) end.z)
						.setColor(whiteAlpha(endFade * alphaBands[band]));
			}
		}
	}

	/**
	 * Keeps RGB at full white and puts the clamped alpha in the top byte; 0.5 becomes 128, giving
	 * 0x80FFFFFF.
	 */
	private static int whiteAlpha(float alpha) {
		int v = Mth.clamp(Math.round(alpha * 255f), 0, 255);
		return (v << 24) | 0xFFFFFF;
	}

	/**
	 * Any mode not listed, Nebula included, uses the nebula program. A null field here makes
	 * renderShaderFill skip the frame.
	 */
	private ShaderProgram shaderProgram() {
		return switch (shaderType.get()) {
			case SHADER_COSMOS -> ShapeRenderer.worldStarfieldProgram;
			case SHADER_WEB -> ShapeRenderer.worldCobwebProgram;
			case SHADER_PLASMA -> ShapeRenderer.worldPlasmaProgram;
			case SHADER_GLASS -> ShapeRenderer.trailGlassProgram;
			case SHADER_MATRIX -> ShapeRenderer.worldMatrixProgram;
			case SHADER_ARMOR -> ShapeRenderer.worldLivingArmorProgram;
			case SHADER_ALIEN -> ShapeRenderer.worldAlienNebulaProgram;
			default -> ShapeRenderer.worldNebulaProgram;
		};
	}

	/**
	 * The alpha byte is masked off because opacity comes from the Shader opacity setting through
	 * setFade. Rainbow runs through the whole hue range every 4000 ms.
	 */
	private int shaderTintColor() {
		return switch (shaderColorSetting.get()) {
			case "Custom" -> shaderCustomColor.getIntColor();
			case "Rainbow" -> Color.fromHSB((System.currentTimeMillis() % 4000L) / 4000f, 0.85f, 1f).getRGB();
			default -> Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB();
		} & 0xFFFFFF;
	}

	/**
	 * Resolves the trail's own Color setting the same way as shaderTintColor, returning only the
	 * RGB bits.
	 */
	private int tintColor() {
		return switch (colorSetting.get()) {
			case "Custom" -> customColorSetting.getIntColor();
			case "Rainbow" -> Color.fromHSB((System.currentTimeMillis() % 4000L) / 4000f, 0.85f, 1f).getRGB();
			default -> Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB();
		} & 0xFFFFFF;
	}

	/**
	 * Fade is (index + 1) / total times the multiplier, so with 10 points, index 4 at 0.5 gives
	 * 0.25, and the newest point at 1.0 gives 1. Rainbow shifts hue by index / total along the
	 * trail on a 2000 ms cycle. Client passes index * 4 to the theme manager.
	 */
	private int color(int index, float alphaMultiplier) {
		int total = points.size();
		float fade = Math.min((index + 1f) / total, 1f) * alphaMultiplier;

		return switch (colorSetting.get()) {
			case "Rainbow" -> Color.fromHSB(
					((System.currentTimeMillis() % 2000L) / 2000f) + (index / (float) total),
					0.85f,
					1f
			).mulAlpha(Mth.clamp(fade, 0f, 1f)).getRGB();
			case "Custom" -> customColorSetting.getColor(1f)
					.mulAlpha(Mth.clamp(fade, 0f, 1f)).getRGB();
			default -> Evolution.getInstance()
					.getThemeManager()
					.getClientColor(index * 4)
					.mulAlpha(Mth.clamp(fade, 0f, 1f))
					.getRGB();
		};
	}

	/**
	 * Holds a captured world position and the millisecond time it was recorded, which the age
	 * check compares against.
	 */
	private static final class Point {
		private final Vec3 pos;
		private final long time;

		private Point(Vec3 pos, long time) {
			this.pos = pos;
			this.time = time;
		}
	}
}
