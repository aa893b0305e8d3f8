/*
 * Names each palette slot of a Theme and binds it to method references for reading, raw reading,
 * writing and looking up the default. The methods from, raw, apply and defaultFrom only forward to
 * the stored references, so the behaviour of each role lives wholly in its constant. Most roles
 * pass the same getter for both read paths; ON_SURFACE_MUTED, ON_SURFACE_FAINT and ICON_INACTIVE
 * pass different ones. The three accent roles take their defaults from the stops of the defaults'
 * accent ramp.
 */
package evo.systems.base.theme;

import evo.util.color.Color;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The named palette slots of a {@link Theme}.
 *
 * <p>A role is a purpose, not a location, so callers say what should change
 * without knowing which field of {@link Theme} holds it.
 */
public enum ColorRole {

  /** Screen clear colour behind every surface. */
  BACKGROUND("Background", "Screen behind the window",
      Theme::getBackgroundColor, Theme::getBackgroundColor,
      Theme::setBackgroundColor, Theme.Defaults::background),

  /** Default panel fill. */
  SURFACE("Surface", "Default panel fill",
      Theme::getForegroundColor, Theme::getForegroundColor,
      Theme::setForegroundColor, Theme.Defaults::foreground),

  /** Fill of surfaces that sit above the panel. */
  SURFACE_RAISED("Surface raised", "Fill of surfaces that sit above the panel",
      Theme::getForegroundLight, Theme::getForegroundLight,
      Theme::setForegroundLight, Theme.Defaults::foregroundLight),

  /** Fill of recessed areas such as card bodies. */
  SURFACE_SUNKEN("Surface sunken", "Fill of recessed areas such as card bodies",
      Theme::getForegroundDark, Theme::getForegroundDark,
      Theme::setForegroundDark, Theme.Defaults::foregroundDark),

  /** Fill of inactive controls. */
  SURFACE_MUTED("Surface muted", "Fill of inactive controls",
      Theme::getForegroundGray, Theme::getForegroundGray,
      Theme::setForegroundGray, Theme.Defaults::foregroundGray),

  /** Thin border around surfaces. */
  OUTLINE("Outline", "Thin border around surfaces",
      Theme::getForegroundStroke, Theme::getForegroundStroke,
      Theme::setForegroundStroke, Theme.Defaults::foregroundStroke),

  /** Border of raised surfaces and popups. */
  OUTLINE_STRONG("Outline strong", "Border of raised surfaces and popups",
      Theme::getForegroundLightStroke, Theme::getForegroundLightStroke,
      Theme::setForegroundLightStroke, Theme.Defaults::foregroundLightStroke),

  /** Primary text and icons. */
  ON_SURFACE("Text", "Primary text and icons",
      Theme::getBaseWhite, Theme::getBaseWhite,
      Theme::setWhite, Theme.Defaults::white),

  /** Secondary text such as setting descriptions. */
  ON_SURFACE_MUTED("Text muted", "Secondary text such as setting descriptions",
      Theme::getGrayLight, Theme::getBaseGrayLight,
      Theme::setGrayLight, Theme.Defaults::grayLight),

  /** Least important text, hints and placeholders. */
  ON_SURFACE_FAINT("Text faint", "Least important text, hints and placeholders",
      Theme::getGray, Theme::getBaseGray,
      Theme::setGray, Theme.Defaults::gray),

  /** Icons of disabled or unselected items. */
  ICON_INACTIVE("Icon inactive", "Icons of disabled or unselected items",
      Theme::getWhiteGray, Theme::getBaseWhiteGray,
      Theme::setWhiteGray, Theme.Defaults::whiteGray),

  /** Start of the three stop accent gradient. */
  ACCENT("Accent", "Start of the accent gradient",
      Theme::getColor, Theme::getColor,
      Theme::setColor, defaults -> defaults.accent().start()),

  /** Middle stop of the three stop accent gradient. */
  ACCENT_MIDDLE("Accent middle", "Middle stop of the accent gradient",
      Theme::getMiddleColor, Theme::getMiddleColor,
      Theme::setMiddleColor, defaults -> defaults.accent().middle()),

  /** End of the three stop accent gradient. */
  ACCENT_END("Accent end", "End of the accent gradient",
      Theme::getSecondColor, Theme::getSecondColor,
      Theme::setSecondColor, defaults -> defaults.accent().end()),

  /** Highlight used for players marked as friends. */
  FRIEND("Friend", "Highlight used for players marked as friends",
      Theme::getFriendColor, Theme::getFriendColor,
      Theme::setFriendColor, Theme.Defaults::friendColor);

  /** Number of roles. */
  public static final int COUNT = values().length;

  private final String label;
  private final String description;
  /**
   * Getter used by from. It is the same reference as rawResolver except for ON_SURFACE_MUTED,
   * ON_SURFACE_FAINT and ICON_INACTIVE, which pair getGrayLight, getGray and getWhiteGray here
   * with their getBase counterparts in rawResolver.
   */
  private final Function<Theme, Color> resolver;
  private final Function<Theme, Color> rawResolver;
  /**
   * Setter used by apply. Its name does not always follow the getters; ON_SURFACE reads
   * getBaseWhite on both paths but writes through setWhite.
   */
  private final BiConsumer<Theme, Color> mutator;
  /**
   * Reads one colour from a Theme.Defaults. For the accent roles it reads start, middle or end of
   * defaults.accent().
   */
  private final Function<Theme.Defaults, Color> defaultResolver;

  /**
   * Binds one role to the theme field it stands for and its default.
   *
   * @param label          display name
   * @param description    one line explanation of what the slot paints
   * @param resolver       reads the value
   * @param rawResolver    reads the raw stored value
   * @param mutator        writes a value into the matching theme field
   * @param defaultResolver reads this role's default
   */
  ColorRole(String label, String description, Function<Theme, Color> resolver,
            Function<Theme, Color> rawResolver, BiConsumer<Theme, Color> mutator,
            Function<Theme.Defaults, Color> defaultResolver) {
    // The references are stored as given with no null check, so every constant must supply all six
    // or the matching method will throw when first called.
    this.label = label;
    this.description = description;
    this.resolver = resolver;
    this.rawResolver = rawResolver;
    this.mutator = mutator;
    this.defaultResolver = defaultResolver;
  }

  /**
   * Returns the display name.
   */
  public String label() {
    return label;
  }

  /**
   * Returns the one line explanation.
   */
  public String description() {
    return description;
  }

  /**
   * Resolves this role against the given theme.
   *
   * @param theme source theme
   */
  public Color from(Theme theme) {
    // For the three roles whose two getters differ this can give a different value than raw on the
    // same theme.
    return resolver.apply(theme);
  }

  /**
   * Reads this role's raw stored value.
   *
   * @param theme source theme
   */
  public Color raw(Theme theme) {
    return rawResolver.apply(theme);
  }

  /**
   * Writes a value into this role.
   *
   * @param theme target theme
   * @param color value to store
   */
  public void apply(Theme theme, Color color) {
    // Writes straight through the role's setter; nothing is checked or converted here.
    mutator.accept(theme, color);
  }

  /**
   * Reads this role's default value.
   *
   * @param theme source theme whose defaults are read
   */
  public Color defaultFrom(Theme theme) {
    // The default comes from whatever Defaults the given theme returns, so two themes can give
    // different defaults for the same role.
    return defaultResolver.apply(theme.getDefaults());
  }

}
