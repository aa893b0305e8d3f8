/*
 * Singleton that submits the camera, tripod and photo card as custom geometry to a
 * SubmitNodeCollector. submit picks the constants for each gear and sends the camera and tripod
 * through the box transform and the photo through the card path. The third-person and held-card
 * entry points wrap or re-parameterise those same paths. Every path pushes a pose, transforms,
 * submits and pops, so the caller's stack ends unchanged. Vertices come from CameraModelBuilder,
 * which receives a shared scratch matrix copied from each submitted pose.
 */
package evo.systems.photo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Submits the camera, tripod and photo card item models.
 */
public final class CameraItemRenderer
{
	// --- camera
	private static final float CAMERA_SCALE = 0.62F;
	/**
	 * Degrees for the Y, X and Z rotations in submitBoxes. The shifts form the first translate,
	 * applied before any rotation.
	 */
	private static final float CAMERA_YAW = 162F;
	private static final float CAMERA_TILT = -10F;
	private static final float CAMERA_ROLL = 12F;
	private static final float CAMERA_PIVOT_Y = 0F;
	private static final float CAMERA_SHIFT_X = -0.06F;
	private static final float CAMERA_SHIFT_Y = 0.20F;
	private static final float CAMERA_SHIFT_Z = 0.02F;
	
	// --- tripod
	private static final float TRIPOD_SCALE = 0.42F;
	private static final float TRIPOD_YAW = 18F;
	private static final float TRIPOD_TILT = -16F;
	private static final float TRIPOD_ROLL = -56F;
	/**
	 * Applied after scaling, so it is in model units: it lowers the tripod by about 0.22 caller
	 * units (0.53 × 0.42).
	 */
	private static final float TRIPOD_PIVOT_Y = 0.53F;
	private static final float TRIPOD_SHIFT_X = -0.14F;
	private static final float TRIPOD_SHIFT_Y = 0.24F;
	private static final float TRIPOD_SHIFT_Z = 0.00F;
	
	// --- photo card
	private static final float CARD_SCALE = 0.62F;
	// scale of the card held via submitHeldCard
	private static final float CARD_MAP_SCALE = 1.1F;
	/**
	 * X-axis tilt in degrees for the card drawn through submit; submitHeldCard passes 0 instead.
	 */
	private static final float CARD_TILT = -14F;
	private static final float CARD_SHIFT_Y = 0.05F;
	/** Scale of gear drawn in third person. */
	private static final float THIRD_PERSON_SCALE = 0.55F;
	/**
	 * Translated before the third-person scale, so these offsets are not shrunk by it.
	 */
	private static final float THIRD_PERSON_Y = -0.12F;
	private static final float THIRD_PERSON_Z = -0.08F;
	
	private static final float FULL_ALPHA = 1F;
	
	/**
	 * Shared by every geometry callback. Each callback overwrites it with its own pose before
	 * emitting, so no value carries from one callback to the next.
	 */
	private final Matrix4f scratch = new Matrix4f();
	
	private static final CameraItemRenderer INSTANCE = new CameraItemRenderer();
	
	private CameraItemRenderer()
	{
	}
	
	public static CameraItemRenderer getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Submits one gear under the transform already on the stack.
	 *
	 * @param photoId the library id of the photo on the card, or null for the
	 *        plain card
	 * @param partialTick passed through to the photo face
	 * @param stack the pose stack
	 * @param collector the collector the geometry is submitted to
	 * @param light the packed light level
	 */
	public void submit(PhotoGear gear, String photoId, float partialTick,
			PoseStack stack, SubmitNodeCollector collector, int light)
	{
		switch(gear)
		{
			case CAMERA -> submitBoxes(stack, collector, light, CameraModelBuilder.CAMERA,
				CAMERA_SCALE, CAMERA_YAW, CAMERA_TILT, CAMERA_ROLL, CAMERA_PIVOT_Y,
				CAMERA_SHIFT_X, CAMERA_SHIFT_Y, CAMERA_SHIFT_Z);
			case TRIPOD -> submitBoxes(stack, collector, light, CameraModelBuilder.TRIPOD,
				TRIPOD_SCALE, TRIPOD_YAW, TRIPOD_TILT, TRIPOD_ROLL, TRIPOD_PIVOT_Y,
				TRIPOD_SHIFT_X, TRIPOD_SHIFT_Y, TRIPOD_SHIFT_Z);
			case PHOTO -> submitCard(stack, collector, light, photoId, partialTick,
				CARD_SCALE, CARD_TILT);
			// Gear without a model, such as NONE, submits nothing.
			default -> {}
		}
	}
	
	/**
	 * Submits the held card, untilted and at {@link #CARD_MAP_SCALE}.
	 */
	public void submitHeldCard(PoseStack stack, SubmitNodeCollector collector,
			int light, String photoId, float partialTick)
	{
		submitCard(stack, collector, light, photoId, partialTick,
			CARD_MAP_SCALE, 0F);
	}
	
	/**
	 * Draws gear at third-person scale, shrunk by {@link #THIRD_PERSON_SCALE}.
	 */
	public void submitThirdPerson(PhotoGear gear, String photoId,
			float partialTick, PoseStack stack, SubmitNodeCollector collector,
			int light)
	{
		stack.pushPose();
		stack.translate(0F, THIRD_PERSON_Y, THIRD_PERSON_Z);
		stack.scale(THIRD_PERSON_SCALE, THIRD_PERSON_SCALE, THIRD_PERSON_SCALE);
		submit(gear, photoId, partialTick, stack, collector, light);
		stack.popPose();
	}
	
	/**
	 * Submits model boxes: shift, rotate by yaw, tilt and roll, scale, then
	 * drop by the pivot height.
	 */
	private void submitBoxes(PoseStack stack, SubmitNodeCollector collector,
			int light, CameraModelBuilder.ModelBox[] boxes, float scale, float yaw, float tilt,
			float roll, float pivotY, float shiftX, float shiftY, float shiftZ)
	{
		stack.pushPose();
		// PoseStack operations compose onto the current pose. The shift therefore happens in the
		// caller's frame, and the pivot drop happens in the rotated, scaled frame.
		stack.translate(shiftX, shiftY, shiftZ);
		
		stack.mulPose(Axis.YP.rotationDegrees(yaw));
		stack.mulPose(Axis.XP.rotationDegrees(tilt));
		stack.mulPose(Axis.ZP.rotationDegrees(roll));
		stack.scale(scale, scale, scale);
		stack.translate(0F, -pivotY, 0F);
		
		// Boxes use the translucent entity render type with CameraModelBuilder's SOLID texture, at
		// full alpha.
		collector.submitCustomGeometry(stack,
			RenderTypes.entityTranslucent(CameraModelBuilder.SOLID),
			(pose, consumer) -> {
				scratch.set(pose.pose());
				CameraModelBuilder.emit(pose, consumer, scratch, boxes, light,
					FULL_ALPHA);
			});
		stack.popPose();
	}
	
	/**
	 * Submits the photo card: the plain card, then the photo texture on it
	 * when one is available.
	 */
	private void submitCard(PoseStack stack, SubmitNodeCollector collector,
			int light, String photoId, float partialTick, float scale, float tilt)
	{
		stack.pushPose();
		// The shift and tilt happen before the scale, so CARD_SHIFT_Y is in the caller's units.
		stack.translate(0F, CARD_SHIFT_Y, 0F);
		stack.mulPose(Axis.XP.rotationDegrees(tilt));
		stack.scale(scale, scale, scale);
		
		collector.submitCustomGeometry(stack,
			RenderTypes.entityTranslucent(CameraModelBuilder.SOLID),
			(pose, consumer) -> {
				scratch.set(pose.pose());
				CameraModelBuilder.emit(pose, consumer, scratch,
					CameraModelBuilder.PHOTO_CARD, light, FULL_ALPHA);
			});
		
		// A null id skips the library lookup, and a null texture leaves only the plain card.
		Identifier texture = photoId == null
			? null
			: PhotoLibrary.getInstance().texture(photoId);
		if(texture != null)
		{
			// The photo face is a second submission under the same pose, so it lines up with the
			// card geometry submitted just before it.
			collector.submitCustomGeometry(stack,
				RenderTypes.entityTranslucent(texture),
				(pose, consumer) -> {
					scratch.set(pose.pose());
					CameraModelBuilder.emitPhotoFace(pose, consumer, scratch,
						light, FULL_ALPHA, partialTick);
				});
		}
		
		stack.popPose();
	}
}
