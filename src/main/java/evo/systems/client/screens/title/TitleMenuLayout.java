/*
 * Sorts the title screen's child widgets into sections and computes a pixel rectangle for each
 * one, all through the single shared INSTANCE. update rebuilds the sorted slot lists only when the
 * identity signature of the children changes. place then picks the roomiest metrics step and
 * column count whose panel fits the height, stacks the sections top to bottom, and anchors the
 * corner and footer slots to the screen edges. Widgets in concealed sections are made invisible
 * after placement, and reveal restores them at the start of every update and in forget. A widget's
 * style comes from TitleButtonRegistry first, then from a weak per-widget cache, and last from
 * classification by translation key, label and height.
 */
package evo.systems.client.screens.title;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.TextRole;
import evo.systems.client.BootSplash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import lombok.Getter;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

/**
 * 타이틀 메뉴의 배치를 한 곳에서, 픽셀 단위로 결정한다.
 *
 * <p>패널 폭은 화면 폭에 맞춰 {@value #MIN_PANEL_WIDTH} ~ {@value #PANEL_WIDTH} px 사이로 잡고,
 * 패널이 화면 높이에 들어갈 때까지 더 촘촘한 치수와 더 많은 열로 내려간다. 화면이 충분히 높으면
 * 패널은 세로 중앙에 놓이고, 짧으면 위 여백에 붙는다.
 *
 * <p>배치는 {@link #update} / {@link #place} 에서 한 번에 끝내고, 그리기와 입력은
 * 결정된 좌표만 읽는다. 직접 그리는 구역의 원래 위젯은 숨겨 두었다가 {@link #reveal()} 로
 * 다시 보이게 한다.
 */
@Getter
public final class TitleMenuLayout {

  /**
   * classify compares these keys with a widget's TranslatableContents key, while LABEL_TEST_WORLD
   * is compared with the rendered message string.
   */
  private static final String KEY_SINGLEPLAYER = "menu.singleplayer";
  private static final String KEY_MULTIPLAYER = "menu.multiplayer";
  private static final String KEY_REALMS = "menu.online";
  private static final String KEY_PLAY_DEMO = "menu.playdemo";
  private static final String KEY_RESET_DEMO = "menu.resetdemo";
  private static final String KEY_OPTIONS = "menu.options";
  private static final String KEY_QUIT = "menu.quit";
  private static final String KEY_LANGUAGE = "options.language";
  private static final String KEY_ACCESSIBILITY = "options.accessibility";
  private static final String KEY_ACCESSIBILITY_ONBOARDING = "accessibility.onboarding.accessibility.button";
  private static final String KEY_FRIENDS = "gui.friends.open";
  private static final String KEY_CREDITS = "title.credits";
  private static final String LABEL_TEST_WORLD = "TW";

  /**
   * Lower values sort first within a section. Unknown widgets get PRIORITY_UNKNOWN_BASE plus their
   * child index, so they follow every known button and keep screen order.
   */
  private static final int PRIORITY_SINGLEPLAYER = 0;
  private static final int PRIORITY_PLAY_DEMO = 5;
  private static final int PRIORITY_MULTIPLAYER = 10;
  private static final int PRIORITY_RESET_DEMO = 15;
  private static final int PRIORITY_REALMS = 20;
  private static final int PRIORITY_ICON_OPTIONS = 0;
  private static final int PRIORITY_ICON_FRIENDS = 10;
  private static final int PRIORITY_ICON_LANGUAGE = 20;
  private static final int PRIORITY_ICON_ACCESSIBILITY = 30;
  private static final int PRIORITY_ICON_TEST_WORLD = 40;
  private static final int PRIORITY_ICON_QUIT = 100;
  private static final int PRIORITY_UNKNOWN_BASE = 1000;

  /**
   * A widget that matches no key and is at most this tall goes to FOOTER; a taller one goes to
   * MODS.
   */
  private static final int FOOTER_MAX_HEIGHT = 12;

  private static final float PANEL_WIDTH = 210.0F;
  private static final float MIN_PANEL_WIDTH = 120.0F;
  private static final float MARGIN_X = 12.0F;
  private static final float MARGIN_Y = 14.0F;
  /**
   * Corner and footer sizes are fixed pixels and do not scale with the chosen Metrics step.
   */
  private static final float CORNER_SIZE = 16.0F;
  private static final float CORNER_GAP = 4.0F;
  private static final float CORNER_MARGIN = 8.0F;
  private static final float FOOTER_MARGIN = 4.0F;
  private static final float FOOTER_HEIGHT = 9.0F;
  private static final float FOOTER_GAP = 2.0F;
  private static final float FOOTER_PAD = 2.0F;

  /**
   * The highest column count tried for extras and mods, and also the fallback when no combination
   * fits.
   */
  private static final int MAX_EXTRA_COLUMNS = 3;

  /**
   * Ordered from roomiest to tightest, with values in Metrics field order (pad, brand, row,
   * rowGap, icon, iconGap, sectionGap, account, caption). The last step has a caption of zero, so
   * section captions take no height.
   */
  private static final Metrics[] METRICS_LADDER = {
      new Metrics(12.0F, 30.0F, 22.0F, 3.0F, 20.0F, 4.0F, 10.0F, 26.0F, 9.0F),
      new Metrics(9.0F, 24.0F, 18.0F, 2.0F, 17.0F, 3.0F, 7.0F, 21.0F, 8.0F),
      new Metrics(6.0F, 18.0F, 14.0F, 2.0F, 13.0F, 3.0F, 5.0F, 16.0F, 0.0F)
  };

  /**
   * Equal priorities fall back to the child index, so ties keep the order the screen added them.
   */
  private static final Comparator<TitleButtonSlot> ORDER = Comparator
      .comparingInt(TitleButtonSlot::getPriority)
      .thenComparingInt(TitleButtonSlot::getOrder);

  private static final Map<String, TitleButtonStyle> VANILLA_STYLES = vanillaStyles();

  /**
   * Must stay below METRICS_LADDER, because the constructor reads METRICS_LADDER[0] and static
   * fields initialise in textual order.
   */
  public static final TitleMenuLayout INSTANCE = new TitleMenuLayout();

  /** 브랜드 영역 크기 대비 로고 크기의 비율. */
  public static final float BRAND_LOGO_RATIO = 0.62F;

  /**
   * The logo is centred in a brand-by-brand square whose top-left is at contentX, brandTop.
   */
  private static final float BRAND_CENTER = 0.5F;

  /**
   * slots holds every AbstractWidget child in child order, and the section lists below share those
   * same slot objects, sorted by ORDER.
   */
  private final List<TitleButtonSlot> slots = new ArrayList<>();
  private final List<TitleButtonSlot> primary = new ArrayList<>();
  private final List<TitleButtonSlot> extras = new ArrayList<>();
  private final List<TitleButtonSlot> mods = new ArrayList<>();
  private final List<TitleButtonSlot> icons = new ArrayList<>();
  private final List<TitleButtonSlot> corner = new ArrayList<>();
  private final List<TitleButtonSlot> footer = new ArrayList<>();
  /**
   * Only widgets this class itself turned invisible, so reveal restores exactly these and no
   * others.
   */
  private final List<AbstractWidget> concealed = new ArrayList<>();
  /**
   * Weak keys let entries go once their widgets are collected; the synchronized wrapper serialises
   * each get and put.
   */
  private final Map<AbstractWidget, TitleButtonStyle> classified =
      Collections.synchronizedMap(new WeakHashMap<>());

  private final Spring intro = Spring.layout(MotionRole.SLOW, 0.0F);

  private Screen screen;
  /**
   * Identity hash of the children list last rebuilt from, reset to 0 when the screen changes.
   */
  private int signature;
  private boolean active;

  /**
   * Outputs of the last place call, read through the Lombok getters.
   */
  private Metrics metrics = METRICS_LADDER[0];
  private int extraColumns = 1;

  private float panelX;
  private float panelY;
  private float panelWidth = PANEL_WIDTH;
  private float panelHeight;
  private float contentX;
  private float contentWidth;
  private float brandTop;
  private float primaryTop;
  private float primaryBottom;
  private float extrasTop;
  private float extrasBottom;
  private float modsTop;
  private float modsBottom;
  private float iconsTop;
  private float iconsBottom;
  private float accountTop;

  private TitleMenuLayout() {
  }

  public void update(
      Screen screen,
      int width,
      int height) {
    // Undoes the previous pass's hiding first, so a widget that no longer lands in a concealed
    // section does not stay invisible.
    reveal();
    // A new screen drops the old slots and restarts the intro from zero.
    if (this.screen != screen) {
      this.screen = screen;
      this.signature = 0;
      this.slots.clear();
      this.intro.jumpTo(0.0F);
    }
    // While the boot splash holds the menu, the intro stays pinned at 0, so it plays from the
    // start once the splash releases the menu.
    if (BootSplash.holdsMenu()) {
      intro.jumpTo(0.0F);
    } else {
      intro.animateTo(1.0F);
    }
    // Rebuilding happens only when the children change in count, order or identity. Placement runs
    // on every call because width and height can change between calls.
    var signature = signature(screen.children());
    if (signature != this.signature) {
      this.signature = signature;
      rebuild(screen.children());
    }
    place(width, height);
    // Hiding runs after placement, so the next update's reveal restores exactly what was hidden
    // here.
    conceal();
    this.active = true;
  }

  /**
   * Asks for a pointing-hand cursor over the first enabled slot in an adopted section that
   * contains the mouse; otherwise it leaves the cursor untouched.
   */
  public void requestCursor(
      GuiGraphicsExtractor extractor,
      int mouseX,
      int mouseY) {
    for (var i = 0; i < slots.size(); i++) {
      var slot = slots.get(i);
      if (!slot.getSection().adopted()) {
        continue;
      }
      if (!slot.enabled()
          || !slot.contains(mouseX, mouseY)) {
        continue;
      }
      extractor.requestCursor(CursorTypes.POINTING_HAND);
      return;
    }
  }

  public void reveal() {
    for (var i = 0; i < concealed.size(); i++) {
      concealed.get(i).visible = true;
    }
    concealed.clear();
  }

  public void forget(
      Screen screen) {
    // Calls for any screen other than the tracked one are ignored, so closing a stale screen
    // cannot wipe the current layout.
    if (this.screen != screen) {
      return;
    }
    reveal();
    active = false;
    this.screen = null;
    signature = 0;
    slots.clear();
    primary.clear();
    extras.clear();
    mods.clear();
    icons.clear();
    corner.clear();
    footer.clear();
  }

  /**
   * Each call advances the intro spring through Spring.update and returns the value it reports.
   */
  public float introProgress() {
    return intro.update();
  }

  /** 브랜드 로고가 앉을 중심 X 좌표. */
  public float brandLogoCenterX() {
    // Example with the first step, where brand is 30: the centre is contentX + 15 and
    // brandLogoSize is 30 × 0.62 = 18.6.
    return contentX + metrics.brand() * BRAND_CENTER;
  }

  /** 브랜드 로고가 앉을 중심 Y 좌표. */
  public float brandLogoCenterY() {
    return brandTop + metrics.brand() * BRAND_CENTER;
  }

  /** 브랜드 로고가 렌더될 정사각형 변 길이. */
  public float brandLogoSize() {
    return metrics.brand() * BRAND_LOGO_RATIO;
  }

  public boolean matches(
      Screen screen) {
    // True only between an update for this same screen and the matching forget.
    return active && this.screen != null && this.screen == screen;
  }

  private void conceal() {
    for (var i = 0; i < slots.size(); i++) {
      var slot = slots.get(i);
      if (!slot.getSection().concealed()) {
        continue;
      }
      var widget = slot.getWidget();
      // A widget that is already invisible is not recorded, so reveal will not make visible
      // something that this class did not hide.
      if (widget.visible) {
        widget.visible = false;
        concealed.add(widget);
      }
    }
  }

  /**
   * Uses a base-31 hash over the count and each identity hash; children a, b give (2·31 +
   * id(a))·31 + id(b). An equal result is treated as an unchanged list.
   */
  private static int signature(
      List<? extends GuiEventListener> children) {
    var result = 0;
    result = result * 31 + children.size();
    for (var i = 0; i < children.size(); i++) {
      result = result * 31 + System.identityHashCode(children.get(i));
    }
    return result;
  }

  private void rebuild(
      List<? extends GuiEventListener> children) {
    slots.clear();
    primary.clear();
    extras.clear();
    mods.clear();
    icons.clear();
    corner.clear();
    footer.clear();
    for (var i = 0; i < children.size(); i++) {
      // Children that are not AbstractWidget get no slot. The index i still counts them, and it
      // serves as the slot order and as the offset for unknown priorities.
      if (!(children.get(i) instanceof AbstractWidget widget)) {
        continue;
      }
      var style = resolveStyle(widget, i);
      // The final flag is true only for ICONS slots whose icon is "M", which the vanilla table
      // assigns to the quit key.
      var slot = new TitleButtonSlot(
          widget,
          style.section(),
          style.priority(),
          i,
          style.icon(),
          style.label(),
          style.selected(),
          "M".equals(style.icon()) && style.section() == TitleSection.ICONS);
      slots.add(slot);
      switch (style.section()) {
        case PRIMARY -> primary.add(slot);
        case EXTRAS -> extras.add(slot);
        case MODS -> mods.add(slot);
        case ICONS -> icons.add(slot);
        case CORNER -> corner.add(slot);
        case FOOTER -> footer.add(slot);
        // HIDDEN slots land here and live only in slots, where collapseHidden finds them.
        default -> {
        }
      }
    }
    primary.sort(ORDER);
    extras.sort(ORDER);
    mods.sort(ORDER);
    icons.sort(ORDER);
    corner.sort(ORDER);
    footer.sort(ORDER);
  }

  private TitleButtonStyle resolveStyle(
      AbstractWidget widget,
      int index) {
    // A registry style always wins, even over a classification cached earlier, because the
    // registry is checked first.
    var registered = TitleButtonRegistry.styleOf(widget);
    if (registered != null) {
      return registered;
    }
    var cached = classified.get(widget);
    if (cached != null) {
      return cached;
    }
    var classifiedStyle = classify(widget, index);
    classified.put(widget, classifiedStyle);
    return classifiedStyle;
  }

  private static TitleButtonStyle classify(
      AbstractWidget widget,
      int index) {
    // Example: an unknown widget at child index 7 that is 20 px tall becomes MODS with priority
    // 1007, and a 10 px one becomes FOOTER.
    var message = widget.getMessage();
    var key = translationKey(message);
    if (key != null) {
      var vanilla = VANILLA_STYLES.get(key);
      if (vanilla != null) {
        return vanilla;
      }
    }
    if (LABEL_TEST_WORLD.equals(message.getString())) {
      return TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_TEST_WORLD, "o");
    }
    var priority = PRIORITY_UNKNOWN_BASE + index;
    if (widget.getHeight() <= FOOTER_MAX_HEIGHT) {
      return TitleButtonStyle.of(TitleSection.FOOTER, priority, "s");
    }
    return TitleButtonStyle.of(TitleSection.MODS, priority, "K");
  }

  private static @Nullable String translationKey(
      Component message) {
    ComponentContents contents = message.getContents();
    if (!(contents instanceof TranslatableContents translatable)) {
      // Literal and other non-translatable messages return null and skip the key table.
      return null;
    }
    return translatable.getKey();
  }

  private void place(
      int width,
      int height) {
    // Width 200 gives min(210, 176) = 176. Width 100 gives 76, which is raised to 120, so the
    // panel then exceeds the usable width.
    panelWidth = Math.max(MIN_PANEL_WIDTH, Math.min(PANEL_WIDTH, width - MARGIN_X * 2.0F));
    var usable = height - MARGIN_Y * 2.0F;
    var chosen = false;
    // The tightest step with three columns is kept when nothing fits; the panel then overflows,
    // and panelY falls back to MARGIN_Y.
    metrics = METRICS_LADDER[METRICS_LADDER.length - 1];
    extraColumns = MAX_EXTRA_COLUMNS;
    // 가장 넉넉한 치수부터, 열 수를 늘려 가며 높이에 들어가는 첫 조합을 고른다.
    for (var candidate : METRICS_LADDER) {
      for (var columns = 1; columns <= MAX_EXTRA_COLUMNS; columns++) {
        // The loop tries every column count of one step before moving to a tighter step, so
        // roomier dimensions win over fewer columns.
        if (panelHeight(candidate, columns) <= usable) {
          metrics = candidate;
          extraColumns = columns;
          chosen = true;
          break;
        }
      }
      if (chosen) {
        break;
      }
    }
    panelHeight = panelHeight(metrics, extraColumns);
    // The panel is centred both ways, but never starts left of 0 or above MARGIN_Y.
    panelX = Math.max(0.0F, (width - panelWidth) * 0.5F);
    panelY = Math.max(MARGIN_Y, (height - panelHeight) / 2.0F);
    contentX = panelX + metrics.pad();
    contentWidth = panelWidth - metrics.pad() * 2.0F;

    brandTop = panelY + metrics.pad();
    // Each section top is where its caption starts, and its buttons begin one caption height
    // lower.
    primaryTop = brandTop + (metrics.brand() + metrics.sectionGap());
    var y = stack(primary, contentX, primaryTop + metrics.caption(), contentWidth, 1, metrics.row(), metrics.rowGap());
    primaryBottom = y;
    // An empty section adds neither a gap nor height, which matches panelHeight skipping it; its
    // top and bottom both equal y.
    if (!extras.isEmpty()) {
      extrasTop = y + metrics.sectionGap();
      y = stack(extras, contentX, extrasTop + metrics.caption(), contentWidth, extraColumns, metrics.row(), metrics.rowGap());
      extrasBottom = y;
    } else {
      extrasTop = y;
      extrasBottom = y;
    }
    if (!mods.isEmpty()) {
      modsTop = y + metrics.sectionGap();
      y = stack(mods, contentX, modsTop + metrics.caption(), contentWidth, extraColumns, metrics.row(), metrics.rowGap());
      modsBottom = y;
    } else {
      modsTop = y;
      modsBottom = y;
    }
    if (!icons.isEmpty()) {
      iconsTop = y + metrics.sectionGap();
      y = iconStack(icons, contentX, iconsTop, contentWidth, metrics.icon(), metrics.iconGap());
      iconsBottom = y;
    } else {
      iconsTop = y;
      iconsBottom = y;
    }
    // The account area starts one gap below the last section, and its height is reserved only
    // through metrics.account in panelHeight.
    accountTop = y + metrics.sectionGap();

    placeCorner(width);
    placeFooter(width, height);
    collapseHidden();
  }

  private void placeCorner(
      int width) {
    // Placement runs right to left from the top-right corner: the last slot sits at x = width −
    // 24, and each earlier slot sits 20 px further left.
    var x = width - CORNER_MARGIN - CORNER_SIZE;
    for (var i = corner.size() - 1; i >= 0; i--) {
      corner.get(i).place(x, CORNER_MARGIN, CORNER_SIZE, CORNER_SIZE);
      x -= CORNER_SIZE + CORNER_GAP;
    }
  }

  private void placeFooter(
      int width,
      int height) {
    // Pills stack upward from the bottom-right with the last slot lowest. With height 240 the rows
    // sit at y 227, 216 and so on, each pill being its MICRO text width plus 4 px.
    var y = height - FOOTER_MARGIN - FOOTER_HEIGHT;
    for (var i = footer.size() - 1; i >= 0; i--) {
      var slot = footer.get(i);
      var pillWidth = TextRenderer.width(TextRole.MICRO, slot.text()) + FOOTER_PAD * 2.0F;
      slot.place(width - FOOTER_MARGIN - pillWidth, y, pillWidth, FOOTER_HEIGHT);
      y -= FOOTER_HEIGHT + FOOTER_GAP;
    }
  }

  private void collapseHidden() {
    for (var i = 0; i < slots.size(); i++) {
      var slot = slots.get(i);
      // HIDDEN slots get no rectangle from the stacks; collapse is applied to them on every pass.
      if (slot.getSection() == TitleSection.HIDDEN) {
        slot.collapse();
      }
    }
  }

  /**
   * Repeats place's vertical walk without placing anything, so the two must change together or the
   * fit test will choose the wrong step. It reads panelWidth, which place sets before the loop.
   */
  private float panelHeight(
      Metrics metrics,
      int columns) {
    var result = metrics.pad() * 2.0F + metrics.brand() + metrics.sectionGap();
    result += metrics.caption() + stackHeight(primary.size(), 1, metrics.row(), metrics.rowGap());
    if (!extras.isEmpty()) {
      result += metrics.sectionGap() + metrics.caption() + stackHeight(extras.size(), columns, metrics.row(), metrics.rowGap());
    }
    if (!mods.isEmpty()) {
      result += metrics.sectionGap() + metrics.caption() + stackHeight(mods.size(), columns, metrics.row(), metrics.rowGap());
    }
    if (!icons.isEmpty()) {
      result += metrics.sectionGap() + stackHeight(
          icons.size(),
          iconsPerLine(contentWidthOf(metrics), metrics.icon(), metrics.iconGap()),
          metrics.icon(),
          metrics.iconGap());
    }
    return result + metrics.sectionGap() + metrics.account();
  }

  private float contentWidthOf(
      Metrics metrics) {
    // Derived from the candidate's pad because the contentWidth field is not yet set for that
    // candidate.
    return panelWidth - metrics.pad() * 2.0F;
  }

  private static int iconsPerLine(
      float contentWidth,
      float iconSize,
      float iconGap) {
    // One extra gap is added because n icons need only n − 1 gaps. Content 186, icon 20, gap 4
    // gives 190 / 24 = 7 per line, with a floor of 1.
    return Math.max(1, (int) ((contentWidth + iconGap) / (iconSize + iconGap)));
  }

  private static float stackHeight(
      int count,
      int perRow,
      float rowHeight,
      float rowGap) {
    // An empty section is zero tall, not a negative gap. For example, 5 items in 2 columns with
    // row 30 and gap 3 make 3 rows: 90 + 6 = 96.
    if (count <= 0) {
      return 0.0F;
    }
    var rows = ceilDiv(count, perRow);
    return rows * rowHeight + (rows - 1) * rowGap;
  }

  private static float stack(
      List<TitleButtonSlot> items,
      float left,
      float top,
      float width,
      int columns,
      float rowHeight,
      float rowGap) {
    if (items.isEmpty()) {
      return top;
    }
    // rowGap doubles as the column gap. Width 186 with 3 columns and gap 3 gives cells of (186 −
    // 6) / 3 = 60.
    var cellWidth = (width - rowGap * (columns - 1)) / (float) columns;
    for (var i = 0; i < items.size(); i++) {
      // Cells fill row-major, left to right.
      var row = i / columns;
      var column = i % columns;
      items.get(i).place(
          left + column * (cellWidth + rowGap),
          top + row * (rowHeight + rowGap),
          cellWidth,
          rowHeight);
    }
    // Returns the bottom of the last row, which becomes the next section's starting y.
    return top + stackHeight(items.size(), columns, rowHeight, rowGap);
  }

  private static float iconStack(
      List<TitleButtonSlot> items,
      float left,
      float top,
      float width,
      float iconSize,
      float iconGap) {
    if (items.isEmpty()) {
      return top;
    }
    var perRow = iconsPerLine(width, iconSize, iconGap);
    var rows = ceilDiv(items.size(), perRow);
    for (var i = 0; i < items.size(); i++) {
      var row = i / perRow;
      var column = i % perRow;
      // 마지막 줄은 남은 아이콘 수만큼의 폭으로 가운데 정렬한다.
      var rowCount = row == rows - 1 ? items.size() - row * perRow : perRow;
      var rowWidth = rowCount * iconSize + (rowCount - 1) * iconGap;
      var originX = left + (width - rowWidth) * 0.5F;
      items.get(i).place(
          originX + column * (iconSize + iconGap),
          top + row * (iconSize + iconGap),
          iconSize,
          iconSize);
    }
    return top + stackHeight(items.size(), perRow, iconSize, iconGap);
  }

  private static int ceilDiv(
      int a,
      int b) {
    // Valid for positive values. Every caller passes b ≥ 1, since columns run from 1 to 3 and
    // iconsPerLine returns at least 1.
    return (a + b - 1) / b;
  }

  /**
   * Returns an immutable copy. Both accessibility keys share one style, credits go to FOOTER and
   * Realms to HIDDEN.
   */
  private static Map<String, TitleButtonStyle> vanillaStyles() {
    var styles = new HashMap<String, TitleButtonStyle>();
    styles.put(KEY_SINGLEPLAYER, TitleButtonStyle.of(TitleSection.PRIMARY, PRIORITY_SINGLEPLAYER, "b"));
    styles.put(KEY_PLAY_DEMO, TitleButtonStyle.of(TitleSection.PRIMARY, PRIORITY_PLAY_DEMO, "b"));
    styles.put(KEY_MULTIPLAYER, TitleButtonStyle.of(TitleSection.PRIMARY, PRIORITY_MULTIPLAYER, "p"));
    styles.put(KEY_RESET_DEMO, TitleButtonStyle.of(TitleSection.PRIMARY, PRIORITY_RESET_DEMO, "E"));
    styles.put(KEY_REALMS, TitleButtonStyle.of(TitleSection.HIDDEN, PRIORITY_REALMS, "H"));
    styles.put(KEY_OPTIONS, TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_OPTIONS, "F"));
    styles.put(KEY_FRIENDS, TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_FRIENDS, "u"));
    styles.put(KEY_LANGUAGE, TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_LANGUAGE, "4"));
    styles.put(
        KEY_ACCESSIBILITY,
        TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_ACCESSIBILITY, "P"));
    styles.put(
        KEY_ACCESSIBILITY_ONBOARDING,
        TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_ACCESSIBILITY, "P"));
    styles.put(KEY_QUIT, TitleButtonStyle.of(TitleSection.ICONS, PRIORITY_ICON_QUIT, "M"));
    styles.put(KEY_CREDITS, TitleButtonStyle.of(TitleSection.FOOTER, 0, "s"));
    return Map.copyOf(styles);
  }

  /**
   * Pixel sizes for one fit step: caption is the label height above a section's buttons, and
   * account is the height reserved below the last section.
   */
  record Metrics(
      float pad,
      float brand,
      float row,
      float rowGap,
      float icon,
      float iconGap,
      float sectionGap,
      float account,
      float caption) {}
}
