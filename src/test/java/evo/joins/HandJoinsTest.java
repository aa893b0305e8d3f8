package evo.joins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import evo.example.ExampleHost;
import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.systems.base.modules.settings.ModeSetting;

import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The host's first-person hand pass takes the ViewModel offsets and the swing presets. */
class HandJoinsTest {
    @Test
    void handPassTakesViewModelAndSwingPreset() throws Throwable {
        Knot.main(new String[] {InHost.class.getName()});
    }

    /** Runs inside the launcher, where the mixins of evolution.mixins.json are applied. */
    public static final class InHost {
        private static final Minecraft MC = Minecraft.getInstance();

        public static void main(String[] args) {
            ExampleHost.startInWorld();
            MC.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            Matrix4f plain = heldItemPose();

            ViewModelModule.INSTANCE.setToggled(true);
            ViewModelModule.INSTANCE.mainX.setCurrent(0.6F);
            assertEquals(plain.m30() + 0.6F, heldItemPose().m30(), 1.0E-4F);
            ViewModelModule.INSTANCE.setToggled(false);

            SwingAnimationModule.INSTANCE.setToggled(true);
            assertEquals(plain, heldItemPose()); // Standard keeps the host's swing
            ((ModeSetting) SwingAnimationModule.INSTANCE.getSettings().stream().filter(setting -> setting.getName().equals("Animation"))
                    .findFirst().orElseThrow()).set("Shift");
            assertNotEquals(plain, heldItemPose());
        }

        /** The pose a new frame's hand pass submits the main hand's item at. */
        private static Matrix4f heldItemPose() {
            MC.gameRenderer.render(MC.getDeltaTracker(), true);
            return MC.gameRenderer.getSubmitNodeStorage().itemPose(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
        }
    }
}
