/*
 * Marks a GUI layer (the auction overlay's tooltip layer) that is captured separately from the
 * rest of the screen. Nothing reads from it yet; AuctionOverlay holds one for the session.
 */
package evo.render;

public final class GuiLayerCapture {
}
