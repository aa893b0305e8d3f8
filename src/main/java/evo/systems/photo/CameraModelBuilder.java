/*
 * Builds a camera-on-tripod model and a photo card out of flat-colored boxes, plus one textured
 * image quad pair, and writes their vertices into a caller-supplied VertexConsumer. Models are
 * static arrays of ModelBox measured in sixteenths of a block. emit walks an array and tilts a box
 * about its pivot on a shared scratch matrix when needed. emitBox then turns each box into six
 * shaded quads through quad and vertex. emitPhotoFace fits an aspect-correct image rectangle onto
 * both faces of the card, and cameraWithLamp returns a recolored copy of CAMERA so the static
 * array stays untouched.
 */
package evo.systems.photo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class CameraModelBuilder {
	public static final Identifier SOLID =
		Identifier.fromNamespaceAndPath("evolution", "textures/white.png");

	/**
	 * Converts model units (sixteenths of a block) to block units; every box coordinate and pivot
	 * is multiplied by it before emission, and MOUNT_TOP at 18 px matches the top face of the last
	 * TRIPOD box.
	 */
	public static final float PIXEL = 1.0F / 16.0F;
	public static final float MOUNT_TOP = 18.0F * PIXEL;
	public static final float CAMERA_LIFT = 3.0F * PIXEL;

	/**
	 * Codes stored in ModelBox.axis; emit treats AXIS_NONE as untilted, AXIS_X as rotateX and any
	 * other value as rotateZ.
	 */
	private static final int AXIS_NONE = 0;
	private static final int AXIS_X = 1;
	private static final int AXIS_Z = 3;

	/**
	 * Colors are packed ARGB ints; vertex reads red, green and blue from bits 16, 8 and 0 and
	 * alpha from the top byte.
	 */
	private static final int METAL_DARK = 0xFF34383F;
	private static final int METAL_LIGHT = 0xFF4A5059;
	private static final int BODY = 0xFF26292E;
	private static final int BODY_TRIM = 0xFF3B4047;
	private static final int LENS_RING = 0xFF16181B;
	private static final int LENS_GLASS = 0xFF4E86B8;
	private static final int FLASH = 0xFFD9DDE3;
	private static final int SHUTTER = 0xFFBE4433;
	private static final int LAMP_IDLE = 0xFF5A2020;
	private static final int LAMP_LIT = 0xFFFF4033;

	/**
	 * Fixed per-face multipliers applied to RGB by emitBox, brightest on top and darkest
	 * underneath; for example, a red byte of 255 on an east or west face becomes 255/255*0.66 =
	 * 0.66.
	 */
	private static final float TOP_SHADE = 1.0F;
	private static final float BOTTOM_SHADE = 0.52F;
	private static final float NORTH_SOUTH_SHADE = 0.80F;
	private static final float EAST_WEST_SHADE = 0.66F;
	private static final float CENTER_UV = 0.5F;
	private static final float COLOR_SCALE = 1.0F / 255.0F;
	private static final int ALPHA_SHIFT = 24;
	private static final int RED_SHIFT = 16;
	private static final int GREEN_SHIFT = 8;
	private static final int BYTE_MASK = 0xFF;
	private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0D);
	private static final float LEG_TILT = 22.5F;

	/**
	 * Reused for every tilted box so emit allocates no matrix per box; the next tilted box
	 * overwrites it, so its contents are only valid until emitBox for the current box returns.
	 */
	private static final Matrix4f SCRATCH = new Matrix4f();

	/**
	 * Axis-aligned box in model pixels with a packed ARGB color and an optional tilt of angle
	 * degrees about axis, pivoting on the origin point; untilted boxes ignore angle and origin.
	 */
	public record ModelBox(float minX, float minY, float minZ,
						   float maxX, float maxY, float maxZ,
						   int color, int axis, float angle,
						   float originX, float originY, float originZ) {
		static ModelBox of(float minX, float minY, float minZ,
						   float maxX, float maxY, float maxZ, int color) {
			return new ModelBox(minX, minY, minZ, maxX, maxY, maxZ, color,
				AXIS_NONE, 0.0F, 0.0F, 0.0F, 0.0F);
		}

		static ModelBox tilted(float minX, float minY, float minZ,
							   float maxX, float maxY, float maxZ, int color,
							   int axis, float angle,
							   float originX, float originY, float originZ) {
			return new ModelBox(minX, minY, minZ, maxX, maxY, maxZ, color,
				axis, angle, originX, originY, originZ);
		}
	}

	/**
	 * Four legs tilted by plus or minus LEG_TILT about pivots at y = 15, then a collar and a mount
	 * block. For the +Z leg, rotateX(-22.5 degrees) moves its foot, 16 px below the pivot, about
	 * 16*sin(22.5) = 6.1 px toward +Z, so each sign makes its foot splay outward from the center.
	 */
	public static final ModelBox[] TRIPOD = {
		ModelBox.tilted(-0.8F, -1.0F, 0.4F, 0.8F, 16.4F, 2.0F,
			METAL_DARK, AXIS_X, -LEG_TILT, 0.0F, 15.0F, 1.0F),
		ModelBox.tilted(-0.8F, -1.0F, -2.0F, 0.8F, 16.4F, -0.4F,
			METAL_DARK, AXIS_X, LEG_TILT, 0.0F, 15.0F, -1.0F),
		ModelBox.tilted(0.4F, -1.0F, -0.8F, 2.0F, 16.4F, 0.8F,
			METAL_DARK, AXIS_Z, LEG_TILT, 1.0F, 15.0F, 0.0F),
		ModelBox.tilted(-2.0F, -1.0F, -0.8F, -0.4F, 16.4F, 0.8F,
			METAL_DARK, AXIS_Z, -LEG_TILT, -1.0F, 15.0F, 0.0F),
		ModelBox.of(-1.98F, 16.0F, -1.98F, 1.98F, 17.0F, 1.98F, METAL_LIGHT),
		ModelBox.of(-1.0F, 17.0F, -1.0F, 1.0F, 18.0F, 1.0F, METAL_DARK)
	};

	/**
	 * Trim boxes are outset by 0.05 px beyond the body so their faces sit just outside the body's
	 * faces rather than at the same spot.
	 */
	public static final ModelBox[] CAMERA = {
		ModelBox.of(-3.0F, -3.0F, -4.0F, 3.0F, 3.0F, 4.0F, BODY),
		ModelBox.of(-3.05F, 1.6F, -4.05F, 3.05F, 2.4F, 4.05F, BODY_TRIM),
		ModelBox.of(-2.0F, -2.0F, 4.0F, 2.0F, 2.0F, 6.0F, LENS_RING),
		ModelBox.of(-1.3F, -1.3F, 6.0F, 1.3F, 1.3F, 6.4F, LENS_GLASS),
		ModelBox.of(-2.0F, 3.0F, -2.0F, 2.0F, 5.6F, 2.0F, BODY_TRIM),
		ModelBox.of(-1.0F, 5.6F, -1.0F, 1.0F, 6.0F, 1.0F, LENS_RING),
		ModelBox.of(1.4F, 3.0F, -3.4F, 2.4F, 3.8F, -2.4F, SHUTTER),
		ModelBox.of(-5.2F, 0.4F, -1.2F, -3.0F, 2.6F, 1.2F, FLASH)
	};

	private static final int PAPER = 0xFFF2EFE6;
	private static final int PAPER_EDGE = 0xFFD9D4C6;

	public static final float CARD_HALF_WIDTH = 4.5F;
	public static final float CARD_HALF_HEIGHT = 5.5F;
	private static final float CARD_HALF_DEPTH = 0.25F;
	/**
	 * Inset of the image from the sides and top, with a larger bottom inset that leaves a blank
	 * strip under the picture.
	 */
	private static final float CARD_MARGIN = 0.8F;
	private static final float CARD_BOTTOM_MARGIN = 2.4F;
	/**
	 * Places the image face and the bottom band 0.02 px beyond the paper surface at 0.25 px, so
	 * they are drawn in front of it rather than at the same depth.
	 */
	private static final float CARD_FACE_OFFSET = 0.02F;
	private static final float UV_MIN = 0.0F;
	private static final float UV_MAX = 1.0F;

	/**
	 * A 9 by 11 by 0.5 px paper slab, plus a darker band over the bottom 0.3 px made slightly
	 * thicker so it shows on both faces.
	 */
	public static final ModelBox[] PHOTO_CARD = {
		ModelBox.of(-CARD_HALF_WIDTH, -CARD_HALF_HEIGHT, -CARD_HALF_DEPTH,
			CARD_HALF_WIDTH, CARD_HALF_HEIGHT, CARD_HALF_DEPTH, PAPER),
		ModelBox.of(-CARD_HALF_WIDTH, -CARD_HALF_HEIGHT,
			-(CARD_HALF_DEPTH + CARD_FACE_OFFSET),
			CARD_HALF_WIDTH, -5.2F,
			CARD_HALF_DEPTH + CARD_FACE_OFFSET, PAPER_EDGE)
	};

	/**
	 * Index into CAMERA of the box that cameraWithLamp recolors; reordering CAMERA changes which
	 * box it picks.
	 */
	private static final int LAMP_INDEX = 6;

	private CameraModelBuilder() {
	}

	/**
	 * Clones the array and swaps in a copy of the LAMP_INDEX box with only its color changed. The
	 * other record entries are shared, and CAMERA itself is never modified.
	 */
	public static ModelBox[] cameraWithLamp(boolean flashing) {
		ModelBox[] model = CAMERA.clone();
		ModelBox lamp = model[LAMP_INDEX];
		model[LAMP_INDEX] = new ModelBox(lamp.minX(), lamp.minY(), lamp.minZ(),
			lamp.maxX(), lamp.maxY(), lamp.maxZ(), flashing ? LAMP_LIT : LAMP_IDLE,
			lamp.axis(), lamp.angle(), lamp.originX(), lamp.originY(), lamp.originZ());
		return model;
	}

	public static int lampIdleColor() {
		return LAMP_IDLE;
	}

	/**
	 * Keeps the image's width-to-height aspect, which must be positive, inside an inner area 7.4
	 * px wide ((4.5-0.8)*2) and 7.8 px tall (11-0.8-2.4) centered at y = 4.7-3.9 = 0.8. For aspect
	 * 16/9, width stays 7.4 and height becomes about 4.16; for aspect 0.5, width is limited to
	 * 7.8*0.5 = 3.9 and height stays 7.8.
	 */
	public static void emitPhotoFace(PoseStack.Pose pose, VertexConsumer consumer,
									 Matrix4f matrix, int light, float alpha, float aspect) {
		float maxWidth = (CARD_HALF_WIDTH - CARD_MARGIN) * 2.0F;
		float maxHeight = CARD_HALF_HEIGHT * 2.0F - CARD_MARGIN - CARD_BOTTOM_MARGIN;
		float width = Math.min(maxWidth, maxHeight * aspect);
		float height = Math.min(maxHeight, width / aspect);
		float centerY = (CARD_HALF_HEIGHT - CARD_MARGIN) - maxHeight * 0.5F;
		float faceZ = CARD_HALF_DEPTH + CARD_FACE_OFFSET;

		// Converts to block units only after fitting, because every card constant is in pixels.
		float left = -width * 0.5F * PIXEL;
		float right = width * 0.5F * PIXEL;
		float bottom = (centerY - height * 0.5F) * PIXEL;
		float top = (centerY + height * 0.5F) * PIXEL;
		faceZ *= PIXEL;
		textured(pose, consumer, matrix, light, alpha,
			left, bottom, faceZ, right, top, faceZ, 1.0F);
		// The back face lists right before left and uses normal -Z, so its winding faces outward
		// and, seen from behind, the image still reads left to right.
		textured(pose, consumer, matrix, light, alpha,
			right, bottom, -faceZ, left, top, -faceZ, -1.0F);
	}

	/**
	 * Maps the full texture with v = 1 at y0 and v = 0 at y1, so the image's top row lands on the
	 * quad's top edge.
	 */
	private static void textured(PoseStack.Pose pose, VertexConsumer consumer,
								 Matrix4f matrix, int light, float alpha,
								 float x0, float y0, float z0,
								 float x1, float y1, float z1, float normalZ) {
		texturedVertex(pose, consumer, matrix, light, alpha, x0, y0, z0, UV_MIN, UV_MAX, normalZ);
		texturedVertex(pose, consumer, matrix, light, alpha, x1, y0, z1, UV_MAX, UV_MAX, normalZ);
		texturedVertex(pose, consumer, matrix, light, alpha, x1, y1, z1, UV_MAX, UV_MIN, normalZ);
		texturedVertex(pose, consumer, matrix, light, alpha, x0, y1, z0, UV_MIN, UV_MIN, normalZ);
	}

	/**
	 * White vertex color times alpha leaves the texture unchanged apart from fading, and the
	 * normal always lies along Z before the pose transforms it.
	 */
	private static void texturedVertex(PoseStack.Pose pose, VertexConsumer consumer,
									   Matrix4f matrix, int light, float alpha,
									   float x, float y, float z, float u, float v, float normalZ) {
		consumer.addVertex(matrix, x, y, z)
			.setColor(1.0F, 1.0F, 1.0F, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, 0.0F, 0.0F, normalZ);
	}

	/**
	 * Tilted boxes are drawn with SCRATCH set to matrix times translate(origin) times rotate times
	 * translate(-origin). Reversing or dropping either translate would rotate the box about the
	 * model origin instead of its pivot.
	 */
	public static void emit(PoseStack.Pose pose, VertexConsumer consumer,
							Matrix4f matrix, ModelBox[] boxes, int light, float alpha) {
		for (ModelBox box : boxes) {
			Matrix4f active = matrix;
			if (box.axis() != AXIS_NONE) {
				// rotate the box around its own origin
				SCRATCH.set(matrix);
				SCRATCH.translate(box.originX() * PIXEL, box.originY() * PIXEL, box.originZ() * PIXEL);
				float tiltRadians = box.angle() * DEGREES_TO_RADIANS;
				if (box.axis() == AXIS_X) {
					SCRATCH.rotateX(tiltRadians);
				} else {
					SCRATCH.rotateZ(tiltRadians);
				}
				SCRATCH.translate(-box.originX() * PIXEL, -box.originY() * PIXEL, -box.originZ() * PIXEL);
				active = SCRATCH;
			}
			emitBox(pose, consumer, active, box, light, alpha);
		}
	}

	/**
	 * Scales the box to block units and emits its six faces, each listed in a corner order that
	 * winds outward for its normal and paired with that face's shade.
	 */
	private static void emitBox(PoseStack.Pose pose, VertexConsumer consumer,
								Matrix4f matrix, ModelBox box, int light, float alpha) {
		float minX = box.minX() * PIXEL;
		float minY = box.minY() * PIXEL;
		float minZ = box.minZ() * PIXEL;
		float maxX = box.maxX() * PIXEL;
		float maxY = box.maxY() * PIXEL;
		float maxZ = box.maxZ() * PIXEL;
		int c = box.color();

		quad(pose, consumer, matrix, c, NORTH_SOUTH_SHADE, light, alpha,
			minX, minY, maxZ, maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, 0.0F, 0.0F, 1.0F);
		quad(pose, consumer, matrix, c, NORTH_SOUTH_SHADE, light, alpha,
			maxX, minY, minZ, minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, 0.0F, 0.0F, -1.0F);
		quad(pose, consumer, matrix, c, EAST_WEST_SHADE, light, alpha,
			maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, 1.0F, 0.0F, 0.0F);
		quad(pose, consumer, matrix, c, EAST_WEST_SHADE, light, alpha,
			minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, -1.0F, 0.0F, 0.0F);
		quad(pose, consumer, matrix, c, TOP_SHADE, light, alpha,
			minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ, minX, maxY, minZ, 0.0F, 1.0F, 0.0F);
		quad(pose, consumer, matrix, c, BOTTOM_SHADE, light, alpha,
			minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ, 0.0F, -1.0F, 0.0F);
	}

	private static void quad(PoseStack.Pose pose, VertexConsumer consumer, Matrix4f matrix,
							 int color, float shade, int light, float alpha,
							 float x0, float y0, float z0, float x1, float y1, float z1,
							 float x2, float y2, float z2, float x3, float y3, float z3,
							 float nx, float ny, float nz) {
		vertex(pose, consumer, matrix, color, shade, light, alpha, x0, y0, z0, nx, ny, nz);
		vertex(pose, consumer, matrix, color, shade, light, alpha, x1, y1, z1, nx, ny, nz);
		vertex(pose, consumer, matrix, color, shade, light, alpha, x2, y2, z2, nx, ny, nz);
		vertex(pose, consumer, matrix, color, shade, light, alpha, x3, y3, z3, nx, ny, nz);
	}

	/**
	 * Every box vertex samples the same center UV, so its tint comes from the vertex color. The
	 * final alpha is the color's own top byte times the alpha argument, so an opaque box drawn at
	 * alpha 0.5 ends at 0.5.
	 */
	private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, Matrix4f matrix,
							   int color, float shade, int light, float alpha,
							   float x, float y, float z, float nx, float ny, float nz) {
		consumer.addVertex(matrix, x, y, z)
			.setColor(((color >> RED_SHIFT) & BYTE_MASK) * COLOR_SCALE * shade,
				((color >> GREEN_SHIFT) & BYTE_MASK) * COLOR_SCALE * shade,
				(color & BYTE_MASK) * COLOR_SCALE * shade,
				((color >>> ALPHA_SHIFT) & BYTE_MASK) * COLOR_SCALE * alpha)
			.setUv(CENTER_UV, CENTER_UV)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, nx, ny, nz);
	}
}
