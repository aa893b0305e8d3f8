// Stand-in for the host's net.minecraft.client.renderer.entity.state.ArmedEntityRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** A living entity with arms: its main arm and, for each arm, the stack it holds and that item as the frame draws it. */
public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public ItemStack leftHandItemStack = ItemStack.EMPTY;

    /** Takes the entity's main arm and the items in its hands, each resolved for its arm's hand in third person. */
    public static void extractArmedEntityRenderState(LivingEntity entity, ArmedEntityRenderState state, ItemModelResolver itemModelResolver,
            float partialTick) {
        state.mainArm = entity.getMainArm();
        boolean rightMain = state.mainArm == HumanoidArm.RIGHT;
        state.rightHandItemStack = entity.getItemInHand(rightMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND).copy();
        state.leftHandItemStack = entity.getItemInHand(rightMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).copy();
        itemModelResolver.updateForLiving(state.rightHandItemState, state.rightHandItemStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
        itemModelResolver.updateForLiving(state.leftHandItemState, state.leftHandItemStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
    }
}
