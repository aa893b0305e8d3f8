/*
 * Draws the menu's category sidebar on every frame. It shows a glass card, a logo that slides and
 * fades with the expand spring, and category rows split into an upper and a lower group with a
 * divider between them. A selection pill glides between the rows, and a user avatar at the bottom
 * has a hover plate and a tooltip. render lays out the rows and stores their positions, x, width
 * and height in fields, and handleMouseClicked reuses those fields for hit testing, so clicks only
 * land after at least one render. A click that the selection predicate accepts restarts the pill
 * spring, so the pill slides from wherever it currently sits to the new row.
 */
package evo.systems.client.screens.menu;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.auth.AuthService;
import evo.systems.auth.UserInfo;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class Sidebar {
	private static final float HALF = 2f;
	private static final float GROUP_DIVIDER_INSET = 10f;
	private static final float ROW_INSET = 4f;
	private static final float ROW_HOVER_SCALE = 1.05f;
	private static final float PILL_ALPHA = 0.08f;
	private static final float ACCENT_BAR_INSET = 1.5f;
	private static final float ACCENT_BAR_WIDTH = 2.5f;
	private static final float ACCENT_BAR_HEIGHT_RATIO = 0.45f;
	private static final float COLLAPSED_LABEL_THRESHOLD = 0.02f;

	private static final String AVATAR_TOOLTIP_JOIN = " - ";
	private static final float LOGO_SIZE = 16f;
	private static final float LOGO_PAD_ALL = 4f;
	private static final float LOGO_TEXT_GAP = 6f;
	private static final float LOGO_TEXT_VERTICAL_OFFSET = 0.5f;
	private static final float LOGO_SURFACE_ALPHA = 0.6f;
	private static final float LOGO_TEXT_ALPHA_FACTOR = 2f;
	private static final float SIDEBAR_FADE_THRESHOLD = 0.01f;
	private static final float AVATAR_SIZE = 18f;
	private static final float AVATAR_BOTTOM_PAD = 8f;
	private static final float AVATAR_TEXT_GAP = 8f;
	private static final float AVATAR_NAME_OFFSET_Y = 2.5f;
	private static final float AVATAR_ROLE_BOTTOM_PAD = 2f;
	private static final int AVATAR_BORDER_ALPHA_IDLE = 190;
	private static final int AVATAR_BORDER_ALPHA_HOVER = 200;

	private static final float TOP_PAD_STANDARD = 7f;
	private static final float TOP_PAD_MIN = 5f;
	private static final float BOTTOM_PAD_STANDARD = 8f;
	private static final float BOTTOM_PAD_MIN = 6f;
	private static final float PADDING_ADAPT_THRESHOLD = 210f;
	private static final float PADDING_ADAPT_BASE = 170f;
	private static final float PADDING_ADAPT_RANGE = 40f;
	private static final float MAX_ROW_PITCH = 17.5f;
	private static final float MIN_ROW_PITCH = 15.2f;
	private static final float MIN_ROW_HEIGHT = 12.2f;
	private static final float SECTION_GAP_STANDARD = 20f;
	private static final float SECTION_GAP_MIN = 14f;
	private static final float SECTION_GAP_MAX = 24f;
	private static final float MIN_DIVIDER_GAP = 12f;
	private static final float DIVIDER_VISIBILITY_RATIO = 0.75f;
	private static final float EXTRA_GAP_DISTRIBUTION_FACTOR = 0.15f;

	private static CornerRadii RADIUS_SIDEBAR() { return RadiusFactory.all(RadiusRole.PANEL); }
	private static CornerRadii RADIUS_LOGO_AREA() { return RadiusFactory.all(RadiusRole.CARD); }
	private static CornerRadii RADIUS_LOGO_ICON() { return RadiusFactory.all(RadiusRole.INNER); }
	private static CornerRadii RADIUS_PILL() { return RadiusFactory.all(RadiusRole.CONTROL); }
	private static CornerRadii RADIUS_ACCENT_BAR() { return RadiusFactory.all(RadiusRole.CHIP); }
	private static CornerRadii RADIUS_AVATAR() { return RadiusFactory.all(RadiusRole.CONTROL); }
	private static CornerRadii RADIUS_AVATAR_BORDER() { return RadiusFactory.all(RadiusRole.INNER); }

	/**
	 * pillAnimation runs from 0 to 1 as the progress of a slide from pillFromOffsetY to the
	 * current target, and pillPresence fades the pill in and out. The offsets are relative to the
	 * sidebar top, so they stay correct when the sidebar moves.
	 */
	private final Spring pillAnimation = Spring.layout(MotionRole.SETTLED, 1f);
	private final Spring pillPresence = Spring.layout(MotionRole.MEDIUM, 1f);
	private final Spring avatarHover = HoverPlates.spring();
	private float pillFromOffsetY;
	private float pillOffsetY;
	/**
	 * Holds the pill target from the last frame. It becomes the target when the selected category
	 * has no row, so the pill fades out in place instead of jumping.
	 */
	private float lastPillTarget;
	private boolean pillInitialized;

	private final Spring sidebarAnimation;
	private final boolean isSidebarExpanded;
	private final Predicate<Category> onCategorySelect;
	/**
	 * Rows are kept in Category.listed() order. rowY is parallel to this list and is rewritten on
	 * every render.
	 */
	private final List<SidebarRow> categories = new ArrayList<>();
	private final float[] rowY;
	/**
	 * Module counts are indexed by category ordinal, so both arrays are sized for every category,
	 * listed or not.
	 */
	private final int[] enabledCounts = new int[Category.values().length];
	private final int[] totalCounts = new int[Category.values().length];
	private final int bottomCategoryCount;

	/**
	 * Row geometry from the latest render. It stays zero until the first render, and
	 * handleMouseClicked ignores clicks while it is zero.
	 */
	private float rowX;
	private float rowWidth;
	private float rowHeight;
	private int hoveredRow = SidebarPicker.NONE;

	/**
	 * Builds one row per listed category and counts once how many rows belong to the lower group.
	 * The layout relies on this count staying fixed afterwards.
	 */
	public Sidebar(Spring sidebarAnimation, boolean isSidebarExpanded, Predicate<Category> onCategorySelect) {
		this.sidebarAnimation = sidebarAnimation;
		this.isSidebarExpanded = isSidebarExpanded;
		this.onCategorySelect = onCategorySelect;
		for (Category listedCategory : Category.listed())
			categories.add(new SidebarRow(listedCategory));
		this.rowY = new float[categories.size()];
		int bottomCount = 0;
		for (SidebarRow categoryRow : categories)
			if (isBottomCategory(categoryRow.getCategory()))
				bottomCount++;
		this.bottomCategoryCount = bottomCount;
	}

	/**
	 * Caches the avatar tooltip text, so the string is only rebuilt when the name or role changes
	 * rather than on every frame.
	 */
	private String cachedAvatarName = "";
	private String cachedAvatarRole = "";
	private String cachedAvatarTooltip = "";

	private void refreshAvatarTooltip(String name, String role) {
		if (name.equals(cachedAvatarName) && role.equals(cachedAvatarRole)) return;
		cachedAvatarName = name;
		cachedAvatarRole = role;
		// An empty role yields the bare name. Otherwise name "A" and role "B" give "A - B".
		cachedAvatarTooltip = role.isEmpty() ? name : name + AVATAR_TOOLTIP_JOIN + role;
	}

	/**
	 * Recounts from zero on every render. Modules that are not available are skipped entirely, so
	 * they count toward neither the enabled nor the total figure.
	 */
	private void refreshCategoryCounts() {
		Arrays.fill(enabledCounts, 0);
		Arrays.fill(totalCounts, 0);
		var modules = evo.Evolution.getInstance().getModuleManager().getModules();
		for (int i = 0; i < modules.size(); i++) {
			var module = modules.get(i);
			if (!module.isAvailable()) continue;
			int ordinal = module.getCategory().ordinal();
			totalCounts[ordinal]++;
			if (module.isEnabled())
				enabledCounts[ordinal]++;
		}
	}

	public void render(RenderContext ctx, ClickGuiLayout layout, float alpha, Theme theme, Category selectedCategory, Color accentColor, Color textColor, Color grayColor, float mouseX, float mouseY) {
		// The spring value acts as expansion progress: near 0 the sidebar is collapsed and its
		// labels are hidden. It also eases the logo icon between its two positions.
		float collapsedT = sidebarAnimation.update();

		float collapsedSidebarWidth = ClickGuiLayout.sidebarCollapsedWidth();
		float fullSidebarWidth = ClickGuiLayout.sidebarExpandedWidth();

		float surfaceWidth = layout.getSidebarWidth();
		float surfaceX = layout.getSidebarX();
		float surfaceY = layout.getSidebarY();
		float surfaceHeight = layout.getSidebarHeight();
		Color neutral = theme.getForegroundLight().brighter(0.05f).mulAlpha(alpha * 0.55f);
		Color glassTint = theme.getWhite().mulAlpha(alpha * 0.05f);
		// glassMix scales the alpha of the sidebar, logo and divider borders and the glass tint.
		// At 0 the tint pass is skipped.
		float glassMix = GlassBackdrop.classicFade();
		OverlayDrawer.shadow(ctx, surfaceX, surfaceY, surfaceWidth, surfaceHeight, RADIUS_SIDEBAR(), Elevation.LOW, alpha);
		ctx.drawSurface(SurfaceKind.CARD, surfaceX, surfaceY, surfaceWidth, surfaceHeight, RADIUS_SIDEBAR(), neutral.getRGB());
		if (glassMix > 0f)
			ctx.drawRoundedRect(surfaceX, surfaceY, surfaceWidth, surfaceHeight, RADIUS_SIDEBAR(), glassTint.getRGBWithAlpha(glassMix));
		ShapeRenderer.drawRoundedBorder(ctx.pose(), surfaceX, surfaceY, surfaceWidth, surfaceHeight,
				HudMetrics.borderHairline(), RADIUS_SIDEBAR(), theme.getForegroundLightStroke().brighter(0.04f).mulAlpha(alpha * 0.8f * glassMix));

		SizedFont logoFont = Fonts.SEMIBOLD.getFont(8f);
		String logoTitle = "Evolution";
		// The title reaches full opacity at half expansion: progress 0.25 gives alpha 0.5, and 0.5
		// or more gives 1.
		float titleAlpha = Math.min(1f, collapsedT * LOGO_TEXT_ALPHA_FACTOR);

		float logoCardHeight = 24f;
		float logoCardWidth = surfaceWidth - LOGO_PAD_ALL * HALF;
		float logoCardX = surfaceX + LOGO_PAD_ALL;
		float logoCardY = surfaceY + LOGO_PAD_ALL;

		float sidebarContentTop = logoCardY + logoCardHeight;

		// When collapsed, the icon is centred in the collapsed width. When expanded, it is centred
		// in the gap between the card's left edge and the point where the title would start if it
		// were centred in the full width. The icon eases between these two positions with the
		// spring, and the text follows 6 units to its right.
		float collapsedIconX = surfaceX + LOGO_PAD_ALL + (collapsedSidebarWidth - LOGO_PAD_ALL * HALF - LOGO_SIZE) / HALF;
		float expandedIconX = logoCardX + (surfaceX + LOGO_PAD_ALL + (fullSidebarWidth - LOGO_PAD_ALL * HALF - logoFont.width(logoTitle)) / HALF - logoCardX - LOGO_SIZE) / HALF;
		float logoIconX = collapsedIconX + (expandedIconX - collapsedIconX) * collapsedT;
		float logoIconY = logoCardY + LOGO_PAD_ALL;
		float textX = logoIconX + LOGO_SIZE + LOGO_TEXT_GAP;
		ctx.drawSurface(SurfaceKind.CONTROL, logoCardX, logoCardY, logoCardWidth, logoCardHeight, RADIUS_LOGO_AREA(),
				theme.getForegroundColor().getRGBWithAlpha(LOGO_SURFACE_ALPHA * alpha));
		ShapeRenderer.drawRoundedBorder(ctx.pose(), logoCardX, logoCardY, logoCardWidth, logoCardHeight,
				HudMetrics.borderThickness(), RADIUS_LOGO_AREA(), theme.getForegroundStroke().mulAlpha(alpha * glassMix));
		ShapeRenderer.drawRoundedTexture(ctx.pose(), Evolution.id("icons/logo.png"), logoIconX, logoIconY,
				LOGO_SIZE, LOGO_SIZE, RADIUS_LOGO_ICON(), Color.WHITE.mulAlpha(alpha));
		ctx.pushMatrix();
		// Everything drawn after this point (title, divider, pill, rows and avatar) is clipped to
		// the sidebar bounds, so text that slides during the width animation cannot spill out. The
		// clip and matrix are popped in reverse order at the end.
		ctx.clipScroll(surfaceX, surfaceY, surfaceX + surfaceWidth, surfaceY + surfaceHeight, ClipStack.edgeFade());

		Color activeTextColor = textColor.mulAlpha(titleAlpha);
		Color grayLightColor = theme.getGrayLight().mulAlpha(alpha * titleAlpha);
		Color grayNormalColor = theme.getGray().mulAlpha(alpha);

		if (collapsedT > SIDEBAR_FADE_THRESHOLD)
			ctx.drawText(logoFont, logoTitle, textX, logoIconY + (LOGO_SIZE - logoFont.height()) / 2f + LOGO_TEXT_VERTICAL_OFFSET, activeTextColor);

		float avatarX = surfaceX + (collapsedSidebarWidth - AVATAR_SIZE) / 2f;
		float avatarY = surfaceY + surfaceHeight - AVATAR_SIZE - AVATAR_BOTTOM_PAD;

		// The rows must fit between the bottom of the logo card and the top of the avatar.
		// Negative space is floored to 0.
		float availableHeightForRows = Math.max(0, avatarY - sidebarContentTop);
		// At 210 or more of available space the standard paddings apply. Below that, the paddings
		// shrink linearly toward 170. For example, 190 available gives (190 - 170) / 40 = 0.5, so
		// the top padding is 6 and the bottom padding is 7. At or below 170 the paddings clamp to
		// 5 and 6.
		float topPadding = availableHeightForRows >= PADDING_ADAPT_THRESHOLD
				? TOP_PAD_STANDARD
				: Mth.clamp(Mth.lerp((availableHeightForRows - PADDING_ADAPT_BASE) / PADDING_ADAPT_RANGE, TOP_PAD_MIN, TOP_PAD_STANDARD), TOP_PAD_MIN, TOP_PAD_STANDARD);
		float bottomPadding = availableHeightForRows >= PADDING_ADAPT_THRESHOLD
				? BOTTOM_PAD_STANDARD
				: Mth.clamp(Mth.lerp((availableHeightForRows - PADDING_ADAPT_BASE) / PADDING_ADAPT_RANGE, BOTTOM_PAD_MIN, BOTTOM_PAD_STANDARD), BOTTOM_PAD_MIN, BOTTOM_PAD_STANDARD);
		float rowsSpace = Math.max(0f, availableHeightForRows - topPadding - bottomPadding);
		int topCategoryCount = categories.size() - bottomCategoryCount;
		// Gaps are counted within each group only. The jump between the two groups is covered by
		// the section gap instead.
		int rowGapCount = Math.max(0, topCategoryCount - 1) + Math.max(0, bottomCategoryCount - 1);
		float rowSpacing = ResolvedTheme.current().spacing(SpacingStep.XS);
		// Row height is chosen so that a row scaled by the hover factor, plus the XS spacing,
		// still fits in one pitch. The height never drops below 12.2.
		float maxRowPitchHeight = Math.max(MIN_ROW_HEIGHT, (MAX_ROW_PITCH - rowSpacing) / ROW_HOVER_SCALE);
		// The two spans are the heights needed at the largest and the smallest pitch: all in-group
		// gaps, the last row of each group, and the section gap. Space between the two spans maps
		// linearly to a pitch between 15.2 and 17.5. The max(1) guard avoids dividing by zero when
		// the spans are equal.
		float maximumRowSpan = rowGapCount * MAX_ROW_PITCH + maxRowPitchHeight * HALF + SECTION_GAP_STANDARD;
		float minimumRowSpan = rowGapCount * MIN_ROW_PITCH + MIN_ROW_HEIGHT * HALF + SECTION_GAP_MIN;
		float rowPitchProgress = Mth.clamp((rowsSpace - minimumRowSpan) / Math.max(1f, maximumRowSpan - minimumRowSpan), 0f, 1f);
		float rowPitch = MIN_ROW_PITCH + (MAX_ROW_PITCH - MIN_ROW_PITCH) * rowPitchProgress;
		rowHeight = Math.max(MIN_ROW_HEIGHT, (rowPitch - rowSpacing) / ROW_HOVER_SCALE);
		float topBlockHeight = Math.max(0, topCategoryCount - 1) * rowPitch + rowHeight;
		float bottomBlockHeight = Math.max(0, bottomCategoryCount - 1) * rowPitch + rowHeight;
		// Leftover space beyond both blocks and a standard gap widens the section gap by 15% of
		// that leftover, clamped to the range 14 to 24. For example, 40 spare units give 20 + 6 =
		// 26, which clamps to 24.
		float dynamicSectionGap = Mth.clamp(SECTION_GAP_STANDARD + Math.max(0f, rowsSpace - (topBlockHeight + bottomBlockHeight + SECTION_GAP_STANDARD)) * EXTRA_GAP_DISTRIBUTION_FACTOR, SECTION_GAP_MIN, SECTION_GAP_MAX);
		float topStartY = sidebarContentTop + topPadding;
		float topEndY = topStartY + topBlockHeight;
		float preferredBottomStartY = topEndY + dynamicSectionGap;
		float maximumBottomStartY = avatarY - bottomPadding - bottomBlockHeight;
		// The lower group starts after the section gap when it fits above the bottom padding.
		// Otherwise it moves up to the last start that fits, but never closer than 12 to the end
		// of the upper group, which can push it into the bottom padding.
		float bottomStartY = preferredBottomStartY <= maximumBottomStartY ? preferredBottomStartY : Math.max(topEndY + MIN_DIVIDER_GAP, maximumBottomStartY);
		float availableSectionGap = bottomStartY - topEndY;
		float groupDividerY = topEndY + availableSectionGap / HALF;
		// The divider sits midway in the gap and is only drawn when the gap is at least 9, which
		// is 0.75 of 12.
		if (availableSectionGap >= MIN_DIVIDER_GAP * DIVIDER_VISIBILITY_RATIO)
			OverlayDrawer.divider(ctx, surfaceX + GROUP_DIVIDER_INSET, groupDividerY, surfaceWidth - GROUP_DIVIDER_INSET * HALF, alpha * glassMix);

		rowX = surfaceX + ROW_INSET;
		rowWidth = surfaceWidth - ROW_INSET * HALF;

		// Starting from the last frame's target keeps the pill where it was when the selected
		// category has no row in the list.
		float pillTargetY = surfaceY + lastPillTarget;
		int topCategorySlot = 0;
		int bottomCategorySlot = 0;
		for (int i = 0; i < categories.size(); i++) {
			SidebarRow category = categories.get(i);
			boolean categoryInLowerGroup = isBottomCategory(category.getCategory());
			float rowTop = categoryInLowerGroup
					? bottomStartY + bottomCategorySlot++ * rowPitch
					: topStartY + topCategorySlot++ * rowPitch;
			// These positions are read again by hover picking below and by handleMouseClicked.
			rowY[i] = rowTop;
			if (category.getCategory() == selectedCategory)
				pillTargetY = rowTop;
		}
		float pillTargetOffsetY = pillTargetY - surfaceY;
		lastPillTarget = pillTargetOffsetY;
		// On the first frame the slide starts at the target, so the pill appears on the selected
		// row instead of sliding in from elsewhere.
		if (!pillInitialized) {
			pillFromOffsetY = pillTargetOffsetY;
			pillInitialized = true;
		}
		float pillProgress = pillAnimation.update();
		// pillOffsetY is the current eased position. handleMouseClicked copies it into
		// pillFromOffsetY, so a new slide starts from mid-flight.
		pillOffsetY = Mth.lerp(pillProgress, pillFromOffsetY, pillTargetOffsetY);

		// The pill fades out when the selected category is not listed and fades back in when it
		// is.
		float pillEnergy = pillPresence.update(selectedCategory.isListed() ? 1f : 0f);
		float pillAlpha = alpha * pillEnergy;
		float selectionPillY = surfaceY + pillOffsetY;

		if (pillAlpha > 0.01f) {
			ctx.drawSurface(SurfaceKind.ROW, rowX, selectionPillY, rowWidth, rowHeight, RADIUS_PILL(),
					theme.getWhite().getRGBWithAlpha(pillAlpha * PILL_ALPHA));
			ShapeRenderer.drawRoundedBorder(ctx.pose(), rowX, selectionPillY, rowWidth, rowHeight,
					HudMetrics.borderHairline(), RADIUS_PILL(), theme.getForegroundLightStroke().mulAlpha(pillAlpha * glassMix));

			float accentHeight = rowHeight * ACCENT_BAR_HEIGHT_RATIO;
			ctx.drawSurface(SurfaceKind.ACCENT, surfaceX + ACCENT_BAR_INSET, selectionPillY + (rowHeight - accentHeight) / 2f, ACCENT_BAR_WIDTH, accentHeight, RADIUS_ACCENT_BAR(),
					accentColor.mulAlpha(pillEnergy).getRGB());
		}

		refreshCategoryCounts();
		// Hover uses the same enlarged hit boxes as clicks, so the highlighted row is always the
		// row that a click would select.
		hoveredRow = SidebarPicker.pickRow(mouseX, mouseY, rowX, rowWidth, rowY, categories.size(), rowHeight, ROW_HOVER_SCALE);
		// Category tooltips stand in for the labels only while the sidebar is essentially
		// collapsed.
		boolean showCategoryTooltips = collapsedT < COLLAPSED_LABEL_THRESHOLD;

		for (int i = 0; i < categories.size(); i++) {
			SidebarRow category = categories.get(i);
			int categoryIndex = category.getCategory().ordinal();
			boolean selectedRow = category.getCategory() == selectedCategory;
			float selectedAlpha = category.render(ctx, theme, rowX, rowY[i], rowWidth, rowHeight, collapsedT, selectedRow, activeTextColor, grayLightColor, grayNormalColor, accentColor, i == hoveredRow, enabledCounts[categoryIndex], totalCounts[categoryIndex], alpha);
			// A tooltip is shown only when the value returned by the row's render exceeds 0.5.
			if (showCategoryTooltips && selectedAlpha > 0.5f)
				Tooltips.tooltip(category.getCategory(), category.getCategory().getName(), rowX, rowY[i], rowWidth, rowHeight, Tooltips.Anchor.RIGHT);
		}

		float avatarEase = avatarHover.value();
		// The hit test uses the hover value from the previous frame. The spring is then fed the
		// result to produce this frame's motion.
		boolean avatarHovered = HoverPlates.hits(mouseX, mouseY, avatarX, avatarY, AVATAR_SIZE, AVATAR_SIZE, avatarEase, 0.05f);
		float avatarHoverMotion = avatarHover.update(avatarHovered ? 1f : 0f);
		Identifier profileTexture = AuthService.avatarTexture();
		// Falls back to a bundled avatar image when the auth service returns no texture.
		if (profileTexture == null)
			profileTexture = Evolution.id("icons/avatar.png");

		HoverPlates.plateControl(ctx, avatarX, avatarY, AVATAR_SIZE, AVATAR_SIZE, HoverPlates.plateColor(theme), alpha, avatarHoverMotion);
		// push reports whether it applied a scale, and pop receives that flag, so the two calls
		// stay balanced.
		boolean avatarScaled = HoverPlates.push(ctx, avatarX, avatarY, AVATAR_SIZE, AVATAR_SIZE, avatarHoverMotion, 0.05f);
		ShapeRenderer.drawRoundedTexture(ctx.pose(), profileTexture, avatarX, avatarY, AVATAR_SIZE, AVATAR_SIZE, RADIUS_AVATAR(), Color.WHITE.mulAlpha(alpha));
		// The border alpha eases from 190 when idle to 200 when hovered, and the overall alpha is
		// applied after that.
		ShapeRenderer.drawRoundedBorder(ctx.pose(), avatarX, avatarY, AVATAR_SIZE, AVATAR_SIZE, HudMetrics.borderHairline(), RADIUS_AVATAR_BORDER(),
				theme.getColor().withAlpha(Math.round(Mth.lerp(avatarHoverMotion, AVATAR_BORDER_ALPHA_IDLE, AVATAR_BORDER_ALPHA_HOVER))).mulAlpha(alpha));
		HoverPlates.pop(ctx, avatarScaled);

		String username = UserInfo.getUsername();
		String role = UserInfo.getRole();
		if (collapsedT > SIDEBAR_FADE_THRESHOLD) {
			SizedFont nameFont = Fonts.MEDIUM.getFont(6f);
			SizedFont roleFont = Fonts.REGULAR.getFont(5f);

			float avatarTextX = avatarX + AVATAR_SIZE + AVATAR_TEXT_GAP;

			ctx.drawText(nameFont, username, avatarTextX, avatarY + AVATAR_NAME_OFFSET_Y, HoverPlates.liftText(activeTextColor, theme, avatarHoverMotion));
			ctx.drawText(roleFont, role, avatarTextX, avatarY + AVATAR_SIZE - roleFont.height() - AVATAR_ROLE_BOTTOM_PAD, grayLightColor);
		}

		// The tooltip appears once the hover motion passes halfway, and it uses the cached text.
		if (avatarHoverMotion > 0.5f) {
			refreshAvatarTooltip(username, role);
			Tooltips.tooltip(this, cachedAvatarTooltip, avatarX, avatarY, AVATAR_SIZE, AVATAR_SIZE, Tooltips.Anchor.RIGHT);
		}

		ctx.popClip();
		ctx.popMatrix();
	}

	/**
	 * Lower-group membership is a fixed set of four categories. Every other listed category
	 * belongs to the upper group.
	 */
	private boolean isBottomCategory(Category category) {
		return category == Category.THEMES || category == Category.APPEARANCE || category == Category.FRIENDS || category == Category.CONFIGS;
	}

	public boolean handleMouseClicked(double mouseX, double mouseY) {
		// Before the first render the geometry is zero, so every click is ignored.
		if (rowWidth <= 0f || rowHeight <= 0f)
			return false;

		int clickedIndex = SidebarPicker.pickRow(mouseX, mouseY, rowX, rowWidth, rowY, categories.size(), rowHeight, ROW_HOVER_SCALE);
		for (int i = 0; i < categories.size(); i++) {
			if (i == clickedIndex) {
				// A click that lands on a row is always consumed, even if the predicate refuses
				// the selection. Only an accepted selection restarts the pill slide and plays the
				// tab sound.
				if (onCategorySelect.test(categories.get(i).getCategory())) {
					pillFromOffsetY = pillOffsetY;
					// Jumping the progress to 0 before animating to 1 restarts the slide from
					// pillFromOffsetY, even when an earlier slide is unfinished.
					pillAnimation.jumpTo(0f);
					pillAnimation.animateTo(1f);
					// The sound manager is checked for null before the tab sound is played.
					if (evo.Evolution.getInstance().getSoundManager() != null)
						evo.Evolution.getInstance().getSoundManager().playTab();
				}
				return true;
			}
		}

		return false;
	}
}
