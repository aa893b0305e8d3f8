package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.client.screens.menu.TextField;

import net.minecraft.client.model.geom.builders.UVPair;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The menu text field edits at its caret while focused, and select-all replaces the whole text. */
class TextFieldTest {

    @Test
    void focusedFieldEditsAtTheCaretWithinItsLimit() {
        TextField field = new TextField(new UVPair(0, 0), null, "Search", 100);
        assertTrue(field.isEmpty());
        assertFalse(field.charTyped('a', 0), "an unfocused field takes no text");

        field.setSelected(true);
        field.setMaxLength(4);
        "abcde".chars().forEach(c -> field.charTyped((char) c, 0));
        assertEquals("abcd", field.getText());

        field.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0);
        field.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        assertEquals("abd", field.getText());
        assertEquals(2, field.getCursor());

        field.setSelectAll(true);
        field.charTyped('z', 0);
        assertEquals("z", field.getText());
    }
}
