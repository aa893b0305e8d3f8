package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import evo.systems.client.screens.menu.ClickGuiLayout;

import org.junit.jupiter.api.Test;

/** The click GUI panes tile the window, and collapsing the sidebar widens the module column. */
class ClickGuiLayoutTest {

    @Test
    void panesTileTheWindowAndTheCollapsedSidebarWidensTheContent() {
        ClickGuiLayout layout = new ClickGuiLayout();
        layout.resolveSize(0f);
        float twoColumnWidth = layout.getWindowWidth();
        layout.resolvePlacement(100f, 50f, 1f, 0f);
        float expandedContent = layout.getContentWidth();

        assertEquals(layout.sidebarRight() + layout.getGutter(), layout.getContentX(), 1e-4f);
        assertEquals(layout.getScrollX() - layout.getGutter(), layout.getContentX() + expandedContent, 1e-4f);
        assertEquals(100f + layout.getWindowWidth() - layout.getOuterPad(), layout.getScrollX() + layout.getScrollWidth(), 1e-4f);
        assertEquals(layout.getFooterY() - layout.getFooterGap(), layout.contentBottom(), 1e-4f);
        assertEquals(expandedContent, layout.moduleWidth(2) * 2 + layout.getColumnGap(), 1e-4f);

        layout.resolvePlacement(100f, 50f, 0f, 0f);
        assertEquals(expandedContent + ClickGuiLayout.sidebarExpandedWidth() - ClickGuiLayout.sidebarCollapsedWidth(),
                layout.getContentWidth(), 1e-4f);

        layout.resolveSize(1f);
        assertEquals(twoColumnWidth + 414f - 345f, layout.getWindowWidth(), 1e-4f);
    }
}
