package evo.example;

import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import evo.systems.base.modules.impl.render.SwingAnimationModule;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.systems.base.modules.settings.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** The first-person hand jobs: ViewModel offsets and swing presets, seen in the poses the host's hand pass submits. */
final class ExampleHands {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleHands() {
    }

    static void run() {
        Inventory inventory = MC.player.getInventory();
        ItemStack held = inventory.getItem(inventory.getSelectedSlot());
        inventory.setItem(inventory.getSelectedSlot(), new ItemStack(Items.DIAMOND_SWORD));
        step("view model", ExampleHands::viewModel);
        step("swing preset", ExampleHands::swingPreset);
        inventory.setItem(inventory.getSelectedSlot(), held);
    }

    /** Main X moves the held sword; in chat, a double click on it, a drag and a scroll go to the module. */
    private static void viewModel() {
        ViewModelModule module = ViewModelModule.INSTANCE;
        module.setToggled(false);
        String off = sword();
        module.setToggled(true);
        module.mainX.setCurrent(0.6F);
        say("the held sword as the hand pass submits it: " + off + " with ViewModel off, " + sword() + " with it on and Main X 0.6");

        MC.gui.setScreen(new ChatScreen());
        frame(0f);
        Vector4f clip = handProjection().transform(new Vector4f(0, 0, 0, 1).mul(MC.gameRenderer.getSubmitNodeStorage()
                .itemPose(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)));
        double x = (clip.x / clip.w + 1) / 2 * MC.getWindow().getWidth(), y = (1 - clip.y / clip.w) / 2 * MC.getWindow().getHeight();
        MC.mouseHandler.setPosition(x, y);
        button(1);
        button(0);
        button(1);
        MC.mouseHandler.onMove(MC.getWindow().handle(), x - 100, y);
        button(0);
        MC.mouseHandler.onScroll(MC.getWindow().handle(), 0, 1);
        frame(0f);
        say("in chat, a double click on the sword, a drag 100 pixels left and a scroll: Main X " + module.mainX.getCurrent()
                + ", Main Scale " + module.mainScale.getCurrent() + " (the hand pick reads a grid the stand-in GPU never fills)");
        MC.gui.setScreen(null);
        module.resetLayout();
    }

    /** The Shift preset turns the held sword where Standard keeps the host's swing. */
    private static void swingPreset() {
        SwingAnimationModule module = SwingAnimationModule.INSTANCE;
        ModeSetting animation = (ModeSetting) module.getSettings().stream().filter(s -> s.getName().equals("Animation")).findFirst().orElseThrow();
        module.setToggled(true);
        MC.player.swing(InteractionHand.MAIN_HAND);
        String standard = sword();
        animation.set("Shift");
        String shift = sword();
        module.setToggled(false);
        say("SwingAnimation's preset Standard: sword " + standard + "; Shift: " + shift + "; Shift with the module off: " + sword());
        animation.set("Standard");
        module.setToggled(true);
    }

    /** The left button pressed (1) or let go (0) at the cursor. */
    private static void button(int action) {
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(0, 0), action);
    }

    /** Where the hand pass put the main hand's item in a new frame, and where its blade points. */
    private static String sword() {
        frame(0f);
        Matrix4f pose = MC.gameRenderer.getSubmitNodeStorage().itemPose(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
        Vector3f at = pose.getTranslation(new Vector3f()), up = pose.transformDirection(new Vector3f(0, 1, 0));
        return String.format("at (%.2f, %.2f, %.2f) pointing (%.2f, %.2f, %.2f)", at.x, at.y, at.z, up.x, up.y, up.z);
    }

    /** The hand pass's projection: the HUD FOV over the window. */
    private static Matrix4f handProjection() {
        return new Matrix4f().setPerspective((float) Math.toRadians(MC.gameRenderer.mainCamera().calculateHudFov(0f)),
                (float) MC.getWindow().getWidth() / MC.getWindow().getHeight(), 0.05F, 100.0F);
    }
}
