package evo.example;

import static evo.example.ExampleHost.alex;
import static evo.example.ExampleHost.elements;
import static evo.example.ExampleHost.field;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.press;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import com.mojang.blaze3d.systems.RenderPass;

import evo.Evolution;
import evo.render.RectList;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.impl.cosmetics.CosmeticsModule;
import evo.systems.base.modules.impl.cosmetics.PatPatModule;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.impl.render.GuiPresenceModule;
import evo.systems.base.modules.impl.render.ViewModelModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.cosmetic.CosmeticLibrary;
import evo.systems.cosmetic.CosmeticOwnership;
import evo.systems.cosmetic.NameTagCatalog;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/** Render hooks on the host's frame: PatPat on the patted player, GuiPresence's hold pose, nametag cosmetics with the Evo icon, the ViewModel editor's mask. */
final class ExamplePresence {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExamplePresence() {
    }

    static void run() {
        step("pat", ExamplePresence::pat);
        step("GUI presence pose", ExamplePresence::guiPresence);
        step("nametag cosmetic", ExamplePresence::nameTagCosmetic);
        step("view model editor", ExamplePresence::viewModelEditor);
    }

    private static SubmitNodeStorage submits() {
        return MC.gameRenderer.getSubmitNodeStorage();
    }

    /** Steve, his hand empty, faces Alex 3 blocks ahead and pats him with V; PatPat off, on, and with Hide name tag off. */
    private static void pat() throws InterruptedException {
        PatPatModule module = PatPatModule.INSTANCE;
        Inventory inventory = MC.player.getInventory();
        ItemStack held = inventory.getItem(inventory.getSelectedSlot());
        inventory.setItem(inventory.getSelectedSlot(), ItemStack.EMPTY);
        MC.player.snapTo(8.5, 64, 0.5, 0f, 0f); // aside from the fake player standing where Steve was
        alex().snapTo(8.5, 64, 3.5, 180f, 0f);
        ExampleHost.<NumberSetting>setting(module, "Duration").setCurrent(0.9f);
        module.setToggled(false);
        String off = patAlex();
        module.setToggled(true);
        String on = patAlex();
        ExampleHost.<BooleanSetting>setting(module, "Hide name tag").setEnabled(false);
        say("Steve pats Alex with V: " + off + " with PatPat off; " + on + " with it on; " + patAlex() + " with Hide name tag off");
        ExampleHost.<BooleanSetting>setting(module, "Hide name tag").setEnabled(true);
        inventory.setItem(inventory.getSelectedSlot(), held);
        MC.player.snapTo(0.5, 64, 0.5, 0f, 0f);
        alex().snapTo(0.5, 64, 3.5, 180f, 0f);
    }

    /** V held for a tick, then a frame a quarter second into the pat: Alex's name tag and his body's height scale. */
    private static String patAlex() throws InterruptedException {
        press(GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS, 0);
        MC.tick();
        press(GLFW.GLFW_KEY_V, GLFW.GLFW_RELEASE, 0);
        Thread.sleep(250); // the squash is deepest about 0.26 s into a 0.9 s pat
        frame(0f);
        boolean tag = submits().nameTagSubmits().stream().anyMatch(name -> name.getString().endsWith("Alex"));
        float height = submits().modelSubmits().stream().filter(s -> s.state() instanceof EntityRenderState state && state.id == alex().getId())
                .findFirst().orElseThrow().pose().pose().m11();
        Thread.sleep(700); // the pat ends
        return "name tag " + (tag ? "shown" : "hidden") + ", body drawn at " + String.format("%.2f", height) + " of its height";
    }

    /** Steve shares a video (.watch) and is seen in third person holding a sword: his right arm's pitch and the items drawn. */
    private static void guiPresence() {
        GuiPresenceModule module = GuiPresenceModule.INSTANCE;
        Inventory inventory = MC.player.getInventory();
        ItemStack held = inventory.getItem(inventory.getSelectedSlot());
        inventory.setItem(inventory.getSelectedSlot(), new ItemStack(Items.IRON_SWORD));
        MC.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        MC.level.players.remove(MC.player);
        MC.level.players.add(MC.player); // drawn last, so the shared player model keeps his pose after the frame
        module.setToggled(true);
        MC.connection.sendChat(".watch https://youtu.be/aBcDeFgHiJk");
        module.setToggled(false);
        String off = steve();
        module.setToggled(true);
        String on = steve();
        ExampleHost.<BooleanSetting>setting(module, "Hold Pose").setEnabled(false);
        say("Steve sharing a video, seen from behind: " + off + " with GuiPresence off; " + on + " with it on; " + steve() + " with Hold Pose off");
        ExampleHost.<BooleanSetting>setting(module, "Hold Pose").setEnabled(true);
        MC.connection.sendChat(".watch stop");
        MC.options.setCameraType(CameraType.FIRST_PERSON);
        inventory.setItem(inventory.getSelectedSlot(), held);
    }

    private static String steve() {
        frame(0f);
        PlayerModel model = MC.getEntityRenderDispatcher().getPlayerRenderer(MC.player).getModel();
        return String.format("right arm at %.0f°, head at %.0f°, %d item submit(s)", Math.toDegrees(model.rightArm.xRot), Math.toDegrees(model.head.xRot),
                submits().itemSubmits().size());
    }

    /** Steve opens the Nametags of the menu's Cosmetics page; the player list (Tab held) and Alex's name over his head, then with Online sync off. */
    private static void nameTagCosmetic() throws Exception {
        for (AbstractClientPlayer player : List.of(MC.player, alex())) {
            MC.connection.playerInfos.put(player.getUUID(), new PlayerInfo(player.getGameProfile())); // the server lists them
        }
        int cards = cosmeticsCards(CosmeticLibrary.Slot.NAMETAGS);
        boolean interfaceOn = InterfaceModule.INSTANCE.isEnabled();
        InterfaceModule.INSTANCE.setToggled(false); // its own Tab List would take the vanilla list's place
        String plain = names();
        CosmeticsModule.INSTANCE.syncSetting.setEnabled(false);
        say("the Cosmetics page's Nametags lay out " + cards + " of the " + NameTagCatalog.all().size() + " nametags (each stays locked, and left"
                + " out, until the mod's backend, behind the licence key, says it is owned; so no tag reaches Alex's name either): " + plain
                + "; with Online sync off " + names());
        CosmeticsModule.INSTANCE.syncSetting.setEnabled(true);
        InterfaceModule.INSTANCE.setToggled(interfaceOn);
    }

    /** Opens the menu on its Cosmetics page and clicks the slot's tab where the page drew it; the cards the page then lays out. */
    private static int cosmeticsCards(CosmeticLibrary.Slot slot) throws Exception {
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        MC.gui.setScreen(gui);
        gui.selectCategory(Category.COSMETICS);
        for (int i = 0; i < 25; i++, Thread.sleep(40)) frame(0f); // the menu opens
        Object page = field(gui, "cosmeticsPanel"); // it keeps where it drew its tabs and cards, to hit-test clicks
        RectList tabs = (RectList) field(page, "tabBounds");
        int tab = Arrays.stream(CosmeticLibrary.Slot.values()).filter(CosmeticOwnership::isSlotVisible).toList().indexOf(slot);
        int scale = MC.getWindow().getGuiScale();
        MC.mouseHandler.onMove(MC.getWindow().handle(), (tabs.x(tab) + tabs.width(tab) / 2) * scale, (tabs.y(tab) + tabs.height(tab) / 2) * scale);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), GLFW.GLFW_RELEASE);
        frame(0f);
        int cards = ((RectList) field(page, "cardBounds")).size();
        MC.gui.setScreen(null);
        return cards;
    }

    private static String names() {
        press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_PRESS, 0);
        frame(0f);
        press(GLFW.GLFW_KEY_TAB, GLFW.GLFW_RELEASE, 0);
        List<String> list = elements().stream().map(GuiGraphicsExtractor.Element::what).filter(what -> what.matches("text (\uE000 )?(Steve|Alex)"))
                .map(what -> what.substring(5).replace("\uE000", "[icon]")).toList();
        Component tag = submits().nameTagSubmits().stream().filter(name -> name.getString().endsWith("Alex")).findFirst().orElseThrow();
        return "the list " + list + ", over Alex's head \"" + tag.getString() + "\" in " + firstColour(tag);
    }

    /** The colour of the first letter of Alex's name in a component. */
    private static String firstColour(Component component) {
        int at = component.getString().indexOf("Alex");
        int[] seen = {0};
        return component.visit((style, part) -> {
            seen[0] += part.length();
            return seen[0] > at ? Optional.of(style.getColor() == null ? "no colour" : Integer.toHexString(style.getColor().getValue())) : Optional.empty();
        }, Style.EMPTY).orElse("no colour");
    }

    /** Steve in first person holds a sword in chat; ViewModel off and on, then with chat closed. */
    private static void viewModelEditor() {
        ViewModelModule module = ViewModelModule.INSTANCE;
        Inventory inventory = MC.player.getInventory();
        ItemStack held = inventory.getItem(inventory.getSelectedSlot());
        inventory.setItem(inventory.getSelectedSlot(), new ItemStack(Items.DIAMOND_SWORD));
        MC.gui.setScreen(new ChatScreen());
        module.setToggled(false);
        String off = mask();
        module.setToggled(true);
        String on = mask();
        MC.gui.setScreen(null);
        say("the hands in chat: " + off + " with ViewModel off; " + on + " with it on; " + mask()
                + " with chat closed (the stand-in GPU fills no pixels, so the read grid picks no hand)");
        inventory.setItem(inventory.getSelectedSlot(), held);
    }

    /** One frame: the hands' outline colours, the outline draws and the editor's grid passes (each followed by its readback). */
    private static String mask() {
        long outlines = RenderPass.draws("outline"), grids = RenderPass.draws("evo_viewmodel_editor");
        frame(0f);
        return "outline colours " + submits().itemOutlines().stream().map(o -> Integer.toHexString(o.color())).toList() + ", "
                + (RenderPass.draws("outline") - outlines) + " outline draw(s) into the mask, " + (RenderPass.draws("evo_viewmodel_editor") - grids)
                + " grid pass(es) read back";
    }
}
