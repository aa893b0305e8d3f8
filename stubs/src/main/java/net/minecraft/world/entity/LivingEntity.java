// Stand-in for the host's net.minecraft.world.entity.LivingEntity: only what the mod calls (see README).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
    /** Ticks into the current arm swing; -1 when not swinging. */
    public int swingTime = -1;
    /** True while an arm swing runs. */
    public boolean swinging;
    /** Progress of the current arm swing, 0 to 1, and its value a tick before. */
    public float attackAnim;
    public float oAttackAnim;

    /** Ticks an arm swing lasts. */
    public int getCurrentSwingDuration() {
        return 6;
    }
    public void swing(net.minecraft.world.InteractionHand hand) {
        swing(hand, true);
    }

    /** Starts an arm swing with the hand; the stand-in sends nothing either way. */
    public void swing(net.minecraft.world.InteractionHand hand, boolean updateSelf) {
        swingingArm = hand;
        swingTime = 0;
        swinging = true;
    }

    /** A jump: the entity gets the upward speed of a jump (0.42 blocks a tick). */
    public void jumpFromGround() {
        setDeltaMovement(new net.minecraft.world.phys.Vec3(getDeltaMovement().x, 0.42, getDeltaMovement().z));
    }

    /** The server reports the entity was hurt: its hurt animation starts. */
    @Override
    public void handleDamageEvent(net.minecraft.world.damagesource.DamageSource damageSource) {
        hurtDuration = 10;
        hurtTime = hurtDuration;
    }

    /** One tick of the arm swing: it runs for getCurrentSwingDuration ticks, attackAnim following its progress. */
    protected void updateSwingTime() {
        oAttackAnim = attackAnim;
        if (!swinging) return;
        int duration = getCurrentSwingDuration();
        if (++swingTime >= duration) {
            swinging = false;
            swingTime = -1;
        }
        attackAnim = swinging ? (float) swingTime / duration : 0.0f;
    }

    public float yBodyRot;
    public float yBodyRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public net.minecraft.world.InteractionHand swingingArm = net.minecraft.world.InteractionHand.MAIN_HAND;
    private float health = 20.0f;
    private float absorption;
    public float yHeadRot;
    private boolean fallFlying;
    private int fallFlyingTicks;
    private net.minecraft.world.InteractionHand usedHand;
    private int useItemRemainingTicks;
    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> equipment =
            new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    public LivingEntity(net.minecraft.world.level.Level level) {
        super(level);
    }

    protected LivingEntity() {
        this(null);
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return 20.0f; }
    /** No solid block between the two eye positions, sampled every quarter block. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition(), to = other.getEyePosition();
        int steps = (int) Math.ceil(from.distanceTo(to) * 4.0);
        for (int i = 1; i < steps; i++) {
            net.minecraft.world.phys.Vec3 point = from.lerp(to, (double) i / steps);
            if (!level().getBlockState(net.minecraft.core.BlockPos.containing(point)).isAir()) return false;
        }
        return true;
    }
    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) { return attribute.value().defaultValue(); }
    /** Active effects by effect, as the host adds them. */
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.HashMap<>();
    public java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.containsKey(effect); }
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) { return activeEffects.put(effect.getEffect(), effect) == null; }
    public float getAbsorptionAmount() { return absorption; }
    public boolean isDeadOrDying() { return health <= 0.0f; }
    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    @Override
    public float getYHeadRot() { return yHeadRot; }
    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public float getScale() { return 1.0f; }
    /** The swing's progress between the last tick and this one; a swing that started over goes on from 0. */
    public float getAttackAnim(float partialTick) {
        float step = attackAnim - oAttackAnim;
        if (step < 0.0f) step++;
        return oAttackAnim + step * partialTick;
    }
    public net.minecraft.world.entity.HumanoidArm getMainArm() { return net.minecraft.world.entity.HumanoidArm.RIGHT; }

    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        equipment.put(slot, stack);
    }

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return getItemBySlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND
                ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : net.minecraft.world.entity.EquipmentSlot.OFFHAND);
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND); }
    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND); }

    /** Starts using the item in a hand for the given number of ticks, as the host does on a right click. */
    public void startUsingItem(net.minecraft.world.InteractionHand hand, int ticks) {
        usedHand = hand;
        useItemRemainingTicks = ticks;
    }

    /** Lets go of the item in use. */
    public void releaseUsingItem() {
        usedHand = null;
        useItemRemainingTicks = 0;
    }

    public boolean isUsingItem() { return usedHand != null && useItemRemainingTicks > 0; }
    public net.minecraft.world.InteractionHand getUsedItemHand() { return usedHand == null ? net.minecraft.world.InteractionHand.MAIN_HAND : usedHand; }
    public net.minecraft.world.item.ItemStack getUseItem() { return isUsingItem() ? getItemInHand(usedHand) : net.minecraft.world.item.ItemStack.EMPTY; }
    public int getUseItemRemainingTicks() { return useItemRemainingTicks; }
    public int getTicksUsingItem() { return isUsingItem() ? 1 : 0; }
    public float getTicksUsingItem(float partialTick) { return getTicksUsingItem(); }

    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }
    public int getFallFlyingTicks() { return fallFlying ? fallFlyingTicks : 0; }
    public boolean isAutoSpinAttack() { return false; }

}
