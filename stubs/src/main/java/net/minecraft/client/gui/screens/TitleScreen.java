// Stand-in for the host's net.minecraft.client.gui.screens.TitleScreen: only what the mod calls (see README).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The main menu with its usual buttons; on the stand-in host they open nothing, except Quit,
 * which closes the screen.
 */
public class TitleScreen extends Screen {
    private static final String[] PLAIN_KEYS = {"menu.singleplayer", "menu.multiplayer", "menu.online"};
    private static final String[] SMALL_KEYS = {"options.language", "menu.options", "options.accessibility"};

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        for (String key : PLAIN_KEYS) {
            addRenderableWidget(Button.builder(Component.translatable(key), button -> { })
                    .bounds(width / 2 - 100, y, 200, 20).build());
            y += 24;
        }
        for (int i = 0; i < SMALL_KEYS.length; i++) {
            addRenderableWidget(Button.builder(Component.translatable(SMALL_KEYS[i]), button -> { })
                    .bounds(width / 2 - 100 + i * 70, y + 12, 60, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), button -> onClose())
                .bounds(width / 2 + 110, y + 12, 60, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("title.credits"), button -> { })
                .bounds(width - 98, height - 10, 98, 10).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public void removed() {
        super.removed();
    }
}
