package evo.screens;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.accounts.AccountsScreen;
import evo.systems.client.screens.title.TitleButtonRegistry;
import evo.systems.client.screens.title.TitleMenuIntegration;
import evo.systems.client.screens.title.TitleMenuLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;

/** The title menu lays out the vanilla and Evolution buttons, and the Accounts pill opens the accounts screen. */
class TitleMenuTest {

    /** Plays the title screen hook: adds the registered entries and lets input reach the laid-out widgets. */
    private static final class HookedTitleScreen extends TitleScreen {
        @Override
        protected void init() {
            super.init();
            TitleMenuIntegration.ensureRegistered();
            TitleButtonRegistry.installInto(this, this::addRenderableWidget);
        }

        /** The menu draws its pills itself and hides their widgets between frames, so input sees them again. */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
            TitleMenuLayout.INSTANCE.reveal();
            return super.mouseClicked(event, isDoubleClick);
        }
    }

    @Test
    void accountsPillIsPlacedAndOpensTheAccountsScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        TitleScreen screen = new HookedTitleScreen();
        minecraft.gui.setScreen(screen);
        TitleMenuLayout.INSTANCE.update(screen, screen.width, screen.height);
        assertTrue(TitleMenuLayout.INSTANCE.matches(screen));

        AbstractWidget accounts = TitleButtonRegistry.widgetOf("evolution:accounts");
        assertTrue(accounts.getWidth() > 0 && accounts.getHeight() > 0, "the pill got a place");
        double x = accounts.getX() + accounts.getWidth() / 2.0;
        double y = accounts.getY() + accounts.getHeight() / 2.0;
        screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
        assertInstanceOf(AccountsScreen.class, minecraft.gui.screen());
    }
}
