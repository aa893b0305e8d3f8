/*
 * Maps a pointer position to the sidebar row under it, using hit boxes enlarged by the hover
 * scale, and returns NONE when nothing matches.
 */
package evo.systems.client.screens.menu;

public final class SidebarPicker {
	private static final float HALF = 2f;

	public static final int NONE = -1;

	private SidebarPicker() {}

	public static int pickRow(double mouseX, double mouseY, float rowX, float rowWidth, float[] rowY, int rowCount, float rowHeight, float hoverScale) {
		if (rowWidth <= 0f || rowHeight <= 0f || rowCount <= 0)
			return NONE;

		// Each box grows by half the extra scale on each side, so a row 100 wide at scale 1.05
		// gains 2.5 per side. Where boxes overlap, the row with the nearest centre wins.
		float hitInsetX = rowWidth * (hoverScale - 1f) / HALF;
		float hitInsetY = rowHeight * (hoverScale - 1f) / HALF;
		if (mouseX < rowX - hitInsetX || mouseX > rowX + rowWidth + hitInsetX)
			return NONE;

		int bestIndex = NONE;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < rowCount; i++) {
			if (mouseY < rowY[i] - hitInsetY || mouseY > rowY[i] + rowHeight + hitInsetY)
				continue;
			float dy = Math.abs((float) mouseY - (rowY[i] + rowHeight / HALF));
			if (dy < bestDistance) {
				bestDistance = dy;
				bestIndex = i;
			}
		}

		return bestIndex;
	}
}
