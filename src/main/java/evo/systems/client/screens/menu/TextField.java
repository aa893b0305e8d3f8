/*
 * A single text input used by the menu screens: it keeps the text, a caret index, a focus flag and
 * a select-all flag, edits the text from typed characters and editing keys, and draws the visible
 * part of the text (or the placeholder while empty) at the position the caller passes each frame.
 * The caller decides focus through setSelected or onMouseClicked, which hit-tests the last drawn
 * position and width.
 */
package evo.systems.client.screens.menu;

import evo.render.RenderContext;
import evo.systems.base.font.SizedFont;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;

import org.lwjgl.glfw.GLFW;

public class TextField {

    private static final float CARET_WIDTH = 0.5f;
    private static final float CARET_OVERHANG = 1f;
    private static final float HIT_SLOP = 3f;
    private static final float SELECTION_ALPHA = 0.3f;
    private static final long CARET_BLINK_MILLIS = 530L;

    @Getter
    @Setter
    private UVPair position;
    @Getter
    private final SizedFont font;
    @Getter
    @Setter
    private String emptyText;
    @Getter
    private float width;
    @Getter
    private String text = "";
    @Getter
    private int cursor;
    @Getter
    @Setter
    private int maxLength = Integer.MAX_VALUE;
    @Getter
    @Setter
    private boolean selected;
    @Getter
    @Setter
    private boolean selectAll;

    /**
     * First character drawn; moves so the caret always stays inside the field width.
     */
    private int scroll;

    public TextField(UVPair position, SizedFont font, String emptyText, float width) {
        this.position = position;
        this.font = font;
        this.emptyText = emptyText;
        this.width = width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text.length() > maxLength ? text.substring(0, maxLength) : text;
        setCursor(cursor);
    }

    public void setCursor(int cursor) {
        this.cursor = Math.max(0, Math.min(cursor, text.length()));
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    /**
     * Draws the text from x, y; an empty field shows the placeholder in its own colour, and a
     * focused field blinks its caret.
     */
    public void render(RenderContext context, float x, float y, Color textColor, Color emptyColor) {
        position = new UVPair(x, y);
        if (text.isEmpty()) {
            if (emptyText != null && !emptyText.isEmpty()) {
                context.drawText(font, emptyText, x, y, emptyColor);
            }
            scroll = 0;
        } else {
            fitScroll();
            String visible = visibleText();
            if (selected && selectAll) {
                context.drawRect(x, y - CARET_OVERHANG, font.width(visible), font.height() + CARET_OVERHANG * 2,
                        textColor.mulAlpha(SELECTION_ALPHA));
            }
            context.drawText(font, visible, x, y, textColor);
        }

        if (selected && (System.currentTimeMillis() / CARET_BLINK_MILLIS) % 2 == 0) {
            float caretX = x + font.width(text.substring(Math.min(scroll, cursor), cursor));
            context.drawRect(caretX, y - CARET_OVERHANG, CARET_WIDTH, font.height() + CARET_OVERHANG * 2, textColor);
        }
    }

    /**
     * A left click inside the last drawn field focuses it and moves the caret to the clicked
     * character; a left click elsewhere unfocuses it.
     */
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button != MouseButton.LEFT) {
            return;
        }
        float x = position.u();
        float y = position.v();
        boolean hit = mouseX >= x && mouseX <= x + width
                && mouseY >= y - HIT_SLOP && mouseY <= y + font.height() + HIT_SLOP;
        selected = hit;
        if (!hit) {
            return;
        }
        selectAll = false;
        int index = scroll;
        while (index < text.length() && x + font.width(text.substring(scroll, index + 1)) <= mouseX) {
            index++;
        }
        setCursor(index);
    }

    public boolean charTyped(char character, int modifiers) {
        if (!selected || (character < ' ' && character != '\n') || character == 127) {
            return false;
        }
        insert(String.valueOf(character));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!selected) {
            return false;
        }
        boolean control = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        if (control) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_A -> {
                    selectAll = true;
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    Minecraft.getInstance().keyboardHandler.setClipboard(text);
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
                    insert(clipboard == null ? "" : clipboard.replaceAll("[\\p{Cntrl}&&[^\n]]", ""));
                    return true;
                }
                default -> {
                }
            }
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (selectAll) {
                    clear();
                } else if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (selectAll) {
                    clear();
                } else if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                selectAll = false;
                setCursor(cursor - 1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                selectAll = false;
                setCursor(cursor + 1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                selectAll = false;
                setCursor(0);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                selectAll = false;
                setCursor(text.length());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Replaces the whole text while select-all is on, else inserts at the caret; whatever would
     * pass the maximum length is cut off.
     */
    private void insert(String typed) {
        if (selectAll) {
            clear();
        }
        int room = maxLength - text.length();
        if (room <= 0 || typed.isEmpty()) {
            return;
        }
        String part = typed.length() > room ? typed.substring(0, room) : typed;
        text = text.substring(0, cursor) + part + text.substring(cursor);
        cursor += part.length();
    }

    private void clear() {
        text = "";
        cursor = 0;
        scroll = 0;
        selectAll = false;
    }

    private void fitScroll() {
        scroll = Math.min(scroll, cursor);
        while (scroll < cursor && font.width(text.substring(scroll, cursor)) > width) {
            scroll++;
        }
    }

    private String visibleText() {
        int end = scroll;
        while (end < text.length() && font.width(text.substring(scroll, end + 1)) <= width) {
            end++;
        }
        return text.substring(scroll, Math.max(end, Math.min(cursor, text.length())));
    }
}
