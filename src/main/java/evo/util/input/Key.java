/*
 * The bindable keys: the GLFW keyboard keys by name, and the extra mouse buttons 3-8, which a key
 * binding stores by their button index (2-7). KEY_NONE (code -1) stands for no key.
 */
package evo.util.input;

import com.mojang.blaze3d.platform.InputConstants;

import evo.util.MinecraftAccess;

public enum Key implements MinecraftAccess {
    KEY_NONE("NONE", -1),
    KEY_A("A", 65),
    KEY_B("B", 66),
    KEY_C("C", 67),
    KEY_D("D", 68),
    KEY_E("E", 69),
    KEY_F("F", 70),
    KEY_G("G", 71),
    KEY_H("H", 72),
    KEY_I("I", 73),
    KEY_J("J", 74),
    KEY_K("K", 75),
    KEY_L("L", 76),
    KEY_M("M", 77),
    KEY_N("N", 78),
    KEY_O("O", 79),
    KEY_P("P", 80),
    KEY_Q("Q", 81),
    KEY_R("R", 82),
    KEY_S("S", 83),
    KEY_T("T", 84),
    KEY_U("U", 85),
    KEY_V("V", 86),
    KEY_W("W", 87),
    KEY_X("X", 88),
    KEY_Y("Y", 89),
    KEY_Z("Z", 90),
    KEY_0("0", 48),
    KEY_1("1", 49),
    KEY_2("2", 50),
    KEY_3("3", 51),
    KEY_4("4", 52),
    KEY_5("5", 53),
    KEY_6("6", 54),
    KEY_7("7", 55),
    KEY_8("8", 56),
    KEY_9("9", 57),
    KEY_F1("F1", 290),
    KEY_F2("F2", 291),
    KEY_F3("F3", 292),
    KEY_F4("F4", 293),
    KEY_F5("F5", 294),
    KEY_F6("F6", 295),
    KEY_F7("F7", 296),
    KEY_F8("F8", 297),
    KEY_F9("F9", 298),
    KEY_F10("F10", 299),
    KEY_F11("F11", 300),
    KEY_F12("F12", 301),
    KEY_SPACE("SPACE", 32),
    KEY_APOSTROPHE("APOSTROPHE", 39),
    KEY_COMMA("COMMA", 44),
    KEY_MINUS("MINUS", 45),
    KEY_PERIOD("PERIOD", 46),
    KEY_SLASH("SLASH", 47),
    KEY_SEMICOLON("SEMICOLON", 59),
    KEY_EQUAL("EQUAL", 61),
    KEY_LBRACKET("LBRACKET", 91),
    KEY_BACKSLASH("BACKSLASH", 92),
    KEY_RBRACKET("RBRACKET", 93),
    KEY_GRAVE("GRAVE", 96),
    KEY_ESCAPE("ESCAPE", 256),
    KEY_ENTER("ENTER", 257),
    KEY_TAB("TAB", 258),
    KEY_BACKSPACE("BACKSPACE", 259),
    KEY_INSERT("INSERT", 260),
    KEY_DELETE("DELETE", 261),
    KEY_RIGHT("RIGHT", 262),
    KEY_LEFT("LEFT", 263),
    KEY_DOWN("DOWN", 264),
    KEY_UP("UP", 265),
    KEY_PAGEUP("PAGEUP", 266),
    KEY_PAGEDOWN("PAGEDOWN", 267),
    KEY_HOME("HOME", 268),
    KEY_END("END", 269),
    KEY_CAPSLOCK("CAPSLOCK", 280),
    KEY_PAUSE("PAUSE", 284),
    KEY_NUMPAD0("NUMPAD0", 320),
    KEY_NUMPAD1("NUMPAD1", 321),
    KEY_NUMPAD2("NUMPAD2", 322),
    KEY_NUMPAD3("NUMPAD3", 323),
    KEY_NUMPAD4("NUMPAD4", 324),
    KEY_NUMPAD5("NUMPAD5", 325),
    KEY_NUMPAD6("NUMPAD6", 326),
    KEY_NUMPAD7("NUMPAD7", 327),
    KEY_NUMPAD8("NUMPAD8", 328),
    KEY_NUMPAD9("NUMPAD9", 329),
    KEY_LSHIFT("LSHIFT", 340),
    KEY_LCONTROL("LCONTROL", 341),
    KEY_LALT("LALT", 342),
    KEY_LSUPER("LSUPER", 343),
    KEY_RSHIFT("RSHIFT", 344),
    KEY_RCONTROL("RCONTROL", 345),
    KEY_RALT("RALT", 346),
    KEY_RSUPER("RSUPER", 347),
    MOUSE_3("MOUSE3", 2),
    MOUSE_4("MOUSE4", 3),
    MOUSE_5("MOUSE5", 4),
    MOUSE_6("MOUSE6", 5),
    MOUSE_7("MOUSE7", 6),
    MOUSE_8("MOUSE8", 7);

    public final String name;
    public final int keyCode;

    Key(String name, int keyCode) {
        this.name = name;
        this.keyCode = keyCode;
    }

    /** The name of the key with this code; an unknown code gives an empty name. */
    public static String getKeyName(int keyCode) {
        for (Key key : values()) {
            if (key.keyCode == keyCode) return key.name;
        }
        return "";
    }

    /** The code of the key with this name, in any case; an unknown name gives KEY_NONE's code. */
    public static int getKeyCode(String name) {
        for (Key key : values()) {
            if (key.name.equalsIgnoreCase(name)) return key.keyCode;
        }
        return KEY_NONE.keyCode;
    }

    /** Whether the keyboard key with this code is held in the game window. */
    public static boolean isKeyDown(int keyCode) {
        return InputConstants.isKeyDown(mc.getWindow(), keyCode);
    }
}
