/*
 * Draws a popup that edits a block/item list setting: a header with the setting name and the
 * number of chosen entries, a search field, and a scrolling grid of every registered item whose id
 * contains the search text. Chosen items are tinted with the accent. A left click on a cell adds
 * the item to the setting or removes it; the wheel scrolls the grid by one row.
 */
package evo.systems.client.screens.menu.popups;

import evo.Evolution;
import evo.render.RadiusFactory;
import evo.render.Rect;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.settings.BlockListSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.TextField;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.Getter;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * A popup with a searchable item grid for a {@link BlockListSetting}.
 */
public class ItemPickerPopup extends Popup {
    private static final float PADDING = 6.0F;
    private static final float HEADER_HEIGHT = 18.0F;
    private static final float SEARCH_HEIGHT = 12.0F;
    private static final float CELL_SIZE = 18.0F;
    private static final float ITEM_INSET = 1.0F;
    private static final float SELECTED_ALPHA = 0.35F;
    private static final int ESCAPE_KEY = 256;

    @Getter
    private final BlockListSetting setting;
    private final TextField search;

    private List<Item> shown = List.of();
    private String shownQuery;
    private int scrollRow;

    public ItemPickerPopup(BlockListSetting setting, Rect bounds) {
        super(bounds);
        this.setting = setting;
        this.search = new TextField(new UVPair(0, 0), Fonts.MEDIUM.getFont(6), "Search", 0);
        this.search.setSelected(true);
        animationScale.update(1.0f);
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, float partialTicks, Theme theme) {
        animationScale.update();
        refilter();

        context.pushMatrix();
        context.pose().translate(bounds.getX(), bounds.getY() + bounds.getHeight() / 2);
        context.pose().scale(animationScale.value(), animationScale.value());
        context.pose().translate(-bounds.getX(), -(bounds.getY() + bounds.getHeight() / 2));

        context.drawSurface(SurfaceKind.POPUP, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
                RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundColor().getRGBWithAlpha(partialTicks));

        SizedFont titleFont = Fonts.MEDIUM.getFont(7);
        String count = String.valueOf(setting.getItemsById().size());
        float titleY = bounds.getY() + (HEADER_HEIGHT - titleFont.height()) / 2;
        context.drawText(titleFont, setting.getName(), bounds.getX() + PADDING, titleY, theme.getWhite().mulAlpha(partialTicks));
        context.drawText(titleFont, count, bounds.getX() + bounds.getWidth() - PADDING - titleFont.width(count), titleY,
                theme.getGrayLight().mulAlpha(partialTicks));

        float searchY = bounds.getY() + HEADER_HEIGHT;
        context.drawSurface(SurfaceKind.CONTROL, bounds.getX() + PADDING, searchY, gridWidth(), SEARCH_HEIGHT,
                RadiusFactory.all(RadiusRole.CHIP), theme.getForegroundLight().getRGBWithAlpha(partialTicks));
        search.setWidth(gridWidth() - 8);
        search.render(context, bounds.getX() + PADDING + 4, searchY + (SEARCH_HEIGHT - search.getFont().height()) / 2,
                theme.getWhite().mulAlpha(partialTicks), theme.getGrayLight().mulAlpha(partialTicks));

        int columns = columns();
        int visibleRows = visibleRows();
        for (int row = 0; row < visibleRows; row++) {
            for (int column = 0; column < columns; column++) {
                int index = (row + scrollRow) * columns + column;
                if (index >= shown.size()) break;
                Item item = shown.get(index);
                float cellX = gridX() + column * CELL_SIZE;
                float cellY = gridY() + row * CELL_SIZE;
                boolean hovered = MathUtil.isHovered(mouseX, mouseY, cellX, cellY, CELL_SIZE, CELL_SIZE);
                if (setting.contains(item)) {
                    context.drawRoundedRect(cellX, cellY, CELL_SIZE, CELL_SIZE, RadiusFactory.all(RadiusRole.CHIP),
                            theme.getColor().mulAlpha(SELECTED_ALPHA * partialTicks));
                } else if (hovered) {
                    context.drawRoundedRect(cellX, cellY, CELL_SIZE, CELL_SIZE, RadiusFactory.all(RadiusRole.CHIP),
                            theme.getWhite().mulAlpha(0.08F * partialTicks));
                }
                context.item(item.getDefaultInstance(), (int) (cellX + ITEM_INSET), (int) (cellY + ITEM_INSET));
            }
        }

        context.popMatrix();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button != MouseButton.LEFT) return;
        search.setSelected(true);
        if (!MathUtil.isHovered(mouseX, mouseY, gridX(), gridY(), columns() * CELL_SIZE, visibleRows() * CELL_SIZE)) {
            return;
        }
        int column = (int) ((mouseX - gridX()) / CELL_SIZE);
        int row = (int) ((mouseY - gridY()) / CELL_SIZE);
        int index = (row + scrollRow) * columns() + column;
        if (index >= shown.size()) return;
        Item item = shown.get(index);
        if (setting.contains(item)) {
            setting.remove(item);
        } else {
            setting.add(item);
        }
        if (Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playClick();
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount == 0) return false;
        int maxRow = Math.max(0, (shown.size() + columns() - 1) / columns() - visibleRows());
        scrollRow = Math.max(0, Math.min(maxRow, scrollRow + (verticalAmount > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Escape closes the popup; every other key edits the search text.
        if (key == ESCAPE_KEY && animationScale.target() != 0.0F) {
            animationScale.animateTo(0.0F);
            return true;
        }
        return search.keyPressed(key, scancode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        return search.charTyped(character, modifiers);
    }

    @Override
    public float getWidth() {
        return bounds.getWidth();
    }

    @Override
    public float getHeight() {
        return bounds.getHeight();
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemPickerPopup that)) return false;
        return setting == that.setting;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(setting);
    }

    /**
     * Rebuilds the shown list only when the search text changed; air is never offered.
     */
    private void refilter() {
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        if (query.equals(shownQuery)) return;
        shownQuery = query;
        scrollRow = 0;
        List<Item> matches = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            if (query.isEmpty() || BuiltInRegistries.ITEM.getKey(item).getPath().contains(query)) {
                matches.add(item);
            }
        }
        shown = matches;
    }

    private float gridX() {
        return bounds.getX() + PADDING;
    }

    private float gridY() {
        return bounds.getY() + HEADER_HEIGHT + SEARCH_HEIGHT + PADDING;
    }

    private float gridWidth() {
        return bounds.getWidth() - PADDING * 2;
    }

    private int columns() {
        return Math.max(1, (int) (gridWidth() / CELL_SIZE));
    }

    private int visibleRows() {
        return Math.max(0, (int) ((bounds.getY() + bounds.getHeight() - PADDING - gridY()) / CELL_SIZE));
    }
}
