/*
 * Lists every available module that is bound to a key, with its key name, under a header showing
 * the row count. Rows follow the module manager's order; a row slides in when its module gets a
 * bind and shrinks away when the bind is removed. The panel width follows the widest present row
 * through a spring, and the panel scales toward nothing when no module is bound and chat is
 * closed.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Module;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.input.Key;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;

public class KeybindsHud extends HudElement {

    private static final String TITLE = "Keybinds";
    private static final String KEYBINDS_ICON = "k";
    private static final float ROW_HEIGHT = 16.0f;
    private static final float KEY_GAP = 12.0f;

    private final Spring animationWidth = Spring.layout(MotionRole.MEDIUM, 100);
    private final Spring animationVisible = Spring.layout(MotionRole.MEDIUM, 0);
    private final List<BindRow> rows = new ArrayList<>();

    public KeybindsHud(String name, float x, float y, float width, float height, float offsetX, float offsetY, Align align) {
        super(name, x, y, width, height, offsetX, offsetY, align);
    }

    /**
     * A module counts as bound with any key code other than -1 and 0, the two unbound values.
     */
    static boolean isBound(Module module) {
        return module.getKeyCode() != -1 && module.getKeyCode() != 0 && module.isAvailable();
    }

    @Override
    public void render(EvoGraphics g) {
        for (BindRow row : rows) row.present = false;
        for (Module module : Evolution.getInstance().getModuleManager().getModules()) {
            if (!isBound(module)) continue;
            BindRow row = rowFor(module);
            if (row == null) rows.add(new BindRow(module));
            else row.present = true;
        }
        rows.removeIf(row -> !row.present && row.animation.value() == 0.0f);

        long bound = rows.stream().filter(row -> row.present).count();
        String count = String.valueOf(bound);
        SizedFont font = HudStyle.textFont();
        float naturalWidth = HudStyle.headerWidth(KEYBINDS_ICON, TITLE, count);
        float renderHeight = HudStyle.headerHeight();
        for (BindRow row : rows) {
            if (row.present) naturalWidth = Math.max(naturalWidth, row.width(font));
            renderHeight += ROW_HEIGHT * row.animation.value();
        }
        width = animationWidth.update(naturalWidth);
        height = renderHeight;

        float visible = animationVisible.update(mc.gui.screen() instanceof ChatScreen || bound > 0);
        if (visible <= 0f) return;

        g.pushMatrix();
        g.pose().translate(x + width / 2f, y + height / 2f);
        g.pose().scale(visible, visible);
        g.pose().translate(-(x + width / 2f), -(y + height / 2f));

        HudStyle.surface(g, x, y, width, height, RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE);
        HudStyle.header(g, KEYBINDS_ICON, TITLE, count, x, y, width);

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        float rowY = y + HudStyle.headerHeight();
        for (int i = 0; i < rows.size(); i++) {
            BindRow row = rows.get(i);
            float shown = row.animation.update(row.present ? 1.0f : 0.0f);
            float textY = rowY + (ROW_HEIGHT * shown - font.height()) / 2f;
            HudStyle.listRow(g, x, rowY, width, ROW_HEIGHT * shown, i % 2 == 0, i == rows.size() - 1);
            if (shown > 0.5f) {
                g.drawText(font, row.module.getName(), x + HudStyle.pad(), textY, theme.getWhite().mulAlpha(shown));
                String key = row.keyName();
                g.drawText(font, key, x + width - HudStyle.pad() - font.width(key), textY, theme.getGrayLight().mulAlpha(shown));
            }
            rowY += ROW_HEIGHT * shown;
        }
        g.popMatrix();
    }

    private BindRow rowFor(Module module) {
        for (BindRow row : rows) if (row.module == module) return row;
        return null;
    }

    private static final class BindRow {
        private final Module module;
        private final Spring animation = Spring.layout(MotionRole.FAST, 0.01f);
        private boolean present = true;
        private int cachedCode = Integer.MIN_VALUE;
        private String cachedName = "";

        private BindRow(Module module) {
            this.module = module;
        }

        /**
         * The key name is looked up again only when the bind changes.
         */
        private String keyName() {
            int code = module.getKeyCode();
            if (code != cachedCode) {
                cachedCode = code;
                String name = Key.getKeyName(code);
                cachedName = name == null ? "" : name.toUpperCase();
            }
            return cachedName;
        }

        private float width(SizedFont font) {
            return HudStyle.pad() + font.width(module.getName()) + KEY_GAP + font.width(keyName()) + HudStyle.pad();
        }
    }
}
