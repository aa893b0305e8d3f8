/*
 * One line of an element's sheet, handed to HudElement.renderXLine; no element draws one yet.
 */
package evo.systems.base.modules.hud;

public final class SheetCode {
}
