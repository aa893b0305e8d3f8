package evo.systems.client.screens.menu;

import evo.render.RenderContext;

/**
 * Supplies the content of the side preview panel.
 */
public interface SidePreviewRenderer {
	/**
	 * Renders preview content in the supplied rectangle.
	 *
	 * @param context drawing context
	 * @param x preview origin x
	 * @param y preview origin y
	 * @param width preview width
	 * @param height preview height
	 * @param alpha opacity
	 * @param animation entry progress from zero to one
	 */
	void renderSidePreview(
		RenderContext context,
		float x,
		float y,
		float width,
		float height,
		float alpha,
		float animation
	);
}
