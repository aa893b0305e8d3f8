// Stand-in for the host's net.minecraft.world.entity.player.Player: only what the mod calls (see README).
package net.minecraft.world.entity.player;

public class Player extends net.minecraft.world.entity.Avatar {
    /** Ticks since the last attack; the stand-in host advances it. */
    public int attackStrengthTicker = 20;

    /** How charged the next attack is, 0..1; full after 10 ticks (a sword's cooldown). */
    public float getAttackStrengthScale(float partialTick) {
        return Math.min(1.0f, (attackStrengthTicker + partialTick) / 10.0f);
    }

    public void resetOnlyAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public double entityInteractionRange() {
        return 3.0;
    }

    private final com.mojang.authlib.GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    /** The player's own inventory screen menu; declared after the inventory it shows. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory);
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    public float experienceProgress;
    public int experienceLevel;
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

    public Player(net.minecraft.world.level.Level level, com.mojang.authlib.GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public com.mojang.authlib.GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /** Looking through a spyglass in use. */
    public boolean isScoping() { return isUsingItem() && getUseItem().is(net.minecraft.world.item.Items.SPYGLASS); }
    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }
    /** Hungry, or food that can always be eaten, or creative mode. */
    public boolean canEat(boolean canAlwaysEat) { return canAlwaysEat || abilities.instabuild || foodData.getFoodLevel() < 20; }

    @Override
    public String getScoreboardName() { return gameProfile.name(); }

    @Override
    public float getEyeHeight() { return 1.62f; }

    /** Hands and armor live in the inventory: the selected hotbar slot, 36..39 armor, 40 the off hand. */
    @Override
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getItem(inventory.getSelectedSlot());
            case OFFHAND -> inventory.getItem(40);
            case FEET -> inventory.getItem(36);
            case LEGS -> inventory.getItem(37);
            case CHEST -> inventory.getItem(38);
            case HEAD -> inventory.getItem(39);
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(40, stack);
            case FEET -> inventory.setItem(36, stack);
            case LEGS -> inventory.setItem(37, stack);
            case CHEST -> inventory.setItem(38, stack);
            case HEAD -> inventory.setItem(39, stack);
            default -> super.setItemSlot(slot, stack);
        }
    }
}
