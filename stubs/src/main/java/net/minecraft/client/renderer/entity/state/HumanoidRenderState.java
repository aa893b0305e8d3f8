// Stand-in for the host's net.minecraft.client.renderer.entity.state.HumanoidRenderState: only what the mod calls (see README).
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
    /** The worn armour, one stack per armour slot. */
    public net.minecraft.world.item.ItemStack headEquipment = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack chestEquipment = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack legsEquipment = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack feetEquipment = net.minecraft.world.item.ItemStack.EMPTY;
}
