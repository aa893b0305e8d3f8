/*
 * Describes one editable theme value as a tagged record: the Kind decides which
 * reader/writer/default trio (or the Runnable) is filled in, and every other function field is
 * left null. Instances come only from the static factories, each of which fills exactly the fields
 * its kind uses. The screen reads and writes the live Theme through the kind-matching accessors,
 * compares it against the default with isModified, and restores it with revert, which routes
 * through the same writer. The only mutable state is the tileDriven flag, set from within the
 * package.
 */
package evo.systems.base.theme.token;

import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.PaletteGenerator;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

/** One tunable value in the customise screen. */
public final class ThemeToken {
    /**
     * Tolerance for slider comparisons; a live 0.50003 against a default of 0.5 differs by 3e-5,
     * so the slider does not count as modified.
     */
    private static final float FLOAT_EPSILON = 1.0e-4F;

    /**
     * Every function takes the Theme as an argument, so a token holds no theme of its own and acts
     * on whichever theme it is handed.
     */
    @FunctionalInterface public interface FloatReader { float read(Theme theme); }
    @FunctionalInterface public interface FloatWriter { void write(Theme theme, float value); }
    @FunctionalInterface public interface ColorReader { Color read(Theme theme); }
    @FunctionalInterface public interface ColorWriter { void write(Theme theme, Color value); }
    @FunctionalInterface public interface FlagReader { boolean read(Theme theme); }
    @FunctionalInterface public interface FlagWriter { void write(Theme theme, boolean value); }
    @FunctionalInterface public interface TextReader { String read(Theme theme); }
    @FunctionalInterface public interface TextWriter { void write(Theme theme, String value); }

    /**
     * SLIDER uses the float trio plus min, max and step; COLOR the colour trio, plus role for
     * palette colours; FLAG the flag trio; CHOICE the text trio plus options; ACTION only the
     * Runnable.
     */
    public enum Kind { SLIDER, COLOR, FLAG, CHOICE, ACTION }

    private final Kind kind;
    private final TokenGroup group;
    private final String label;
    private final String description;
    private final float min;
    private final float max;
    private final float step;
    private final String[] options;
    private final ColorRole role;

    private final FloatReader floatReader;
    private final FloatWriter floatWriter;
    /**
     * Default readers take the theme too, so a default can be derived from the theme's current
     * state, as role::defaultFrom does.
     */
    private final FloatReader floatDefault;
    private final ColorReader colorReader;
    private final ColorWriter colorWriter;
    private final ColorReader colorDefault;
    private final FlagReader flagReader;
    private final FlagWriter flagWriter;
    private final FlagReader flagDefault;
    private final TextReader textReader;
    private final TextWriter textWriter;
    private final TextReader textDefault;
    private final Runnable action;

    /** Whether a preset tile drives this value. */
    private boolean tileDriven;

    public boolean isTileDriven() { return this.tileDriven; }

    /**
     * Nothing in this class ever clears the flag once it is set.
     */
    void markTileDriven() { this.tileDriven = true; }

    /**
     * Private so that the factories alone decide which fields a kind gets.
     */
    private ThemeToken(Kind kind, TokenGroup group, String label, String description,
                       float min, float max, float step, String[] options, ColorRole role,
                       FloatReader floatReader, FloatWriter floatWriter, FloatReader floatDefault,
                       ColorReader colorReader, ColorWriter colorWriter, ColorReader colorDefault,
                       FlagReader flagReader, FlagWriter flagWriter, FlagReader flagDefault,
                       TextReader textReader, TextWriter textWriter, TextReader textDefault,
                       Runnable action) {
        this.kind = kind;
        this.group = group;
        this.label = label;
        this.description = description;
        this.min = min;
        this.max = max;
        this.step = step;
        this.options = options;
        this.role = role;
        this.floatReader = floatReader;
        this.floatWriter = floatWriter;
        this.floatDefault = floatDefault;
        this.colorReader = colorReader;
        this.colorWriter = colorWriter;
        this.colorDefault = colorDefault;
        this.flagReader = flagReader;
        this.flagWriter = flagWriter;
        this.flagDefault = flagDefault;
        this.textReader = textReader;
        this.textWriter = textWriter;
        this.textDefault = textDefault;
        this.action = action;
    }

    public static ThemeToken slider(TokenGroup group, String label, String description,
                                    float min, float max, float step,
                                    FloatReader reader, FloatWriter writer, FloatReader dflt) {
        // min, max and step are only stored here; writeFloat passes values through without
        // clamping or snapping to them.
        return new ThemeToken(Kind.SLIDER, group, label, description, min, max, step,
                null, null, reader, writer, dflt, null, null, null, null, null, null, null, null, null, null);
    }

    public static ThemeToken color(TokenGroup group, String label, String description,
                                   ColorReader reader, ColorWriter writer, ColorReader dflt) {
        return new ThemeToken(Kind.COLOR, group, label, description, 0, 0, 0, null, null, null, null, null,
                reader, writer, dflt, null, null, null, null, null, null, null);
    }

    /**
     * A colour that is part of the generated palette. Editing it locks that role (unless it is
     * the accent) while the palette is generated, then re-runs palette generation.
     */
    public static ThemeToken paletteColor(TokenGroup group, ColorRole role) {
        // The value is applied first, then the role is locked (only while the palette is generated
        // and the role is not ACCENT), and palette generation runs last, so that run already sees
        // both the new value and the lock.
        ColorWriter writer = (theme, value) -> {
            role.apply(theme, value);
            if (theme.getPalette().generated() && role != ColorRole.ACCENT) {
                theme.setPalette(theme.getPalette().withLock(role, true));
            }
            PaletteGenerator.apply(theme);
        };
        // Label and description come from the role; the current value is read through role::raw
        // and the default through role::defaultFrom.
        return new ThemeToken(Kind.COLOR, group, role.label(), role.description(), 0, 0, 0, null, role, null, null, null,
                role::raw, writer, role::defaultFrom, null, null, null, null, null, null, null);
    }

    public static ThemeToken flag(TokenGroup group, String label, String description,
                                  FlagReader reader, FlagWriter writer, FlagReader dflt) {
        return new ThemeToken(Kind.FLAG, group, label, description, 0, 0, 0, null, null, null, null, null, null, null, null,
                reader, writer, dflt, null, null, null, null);
    }

    public static ThemeToken choice(TokenGroup group, String label, String description,
                                    String[] options, TextReader reader, TextWriter writer, TextReader dflt) {
        // The options array is stored as given, and options() hands back that same array.
        return new ThemeToken(Kind.CHOICE, group, label, description, 0, 0, 0, options, null, null, null, null,
                null, null, null, null, null, null, reader, writer, dflt, null);
    }

    public static ThemeToken action(TokenGroup group, String label, String description, Runnable action) {
        return new ThemeToken(Kind.ACTION, group, label, description, 0, 0, 0, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, action);
    }

    public Kind kind() { return this.kind; }
    public TokenGroup group() { return this.group; }
    public String label() { return this.label; }
    public String description() { return this.description; }
    public float min() { return this.min; }
    public float max() { return this.max; }
    public float step() { return this.step; }
    public String[] options() { return this.options; }
    public ColorRole role() { return this.role; }

    /**
     * Each accessor calls one function field, which is non-null only for its own kind; calling a
     * different kind's accessor throws NullPointerException.
     */
    public float readFloat(Theme theme) { return this.floatReader.read(theme); }
    public void writeFloat(Theme theme, float value) { this.floatWriter.write(theme, value); }
    public Color readColor(Theme theme) { return this.colorReader.read(theme); }
    public void writeColor(Theme theme, Color value) { this.colorWriter.write(theme, value); }
    public boolean readFlag(Theme theme) { return this.flagReader.read(theme); }
    public void writeFlag(Theme theme, boolean value) { this.flagWriter.write(theme, value); }
    public String readText(Theme theme) { return this.textReader.read(theme); }
    public void writeText(Theme theme, String value) { this.textWriter.write(theme, value); }
    public void run() { this.action.run(); }

    /** Whether the live theme differs from the default. */
    public boolean isModified(Theme theme) {
        return switch (this.kind) {
            case SLIDER -> Math.abs(this.floatReader.read(theme) - this.floatDefault.read(theme)) > FLOAT_EPSILON;
            // Colours are compared by their packed getRGB ints, so any channel difference counts
            // as modified.
            case COLOR -> this.colorReader.read(theme).getRGB() != this.colorDefault.read(theme).getRGB();
            case FLAG -> this.flagReader.read(theme) != this.flagDefault.read(theme);
            // The live text is the receiver of equals, so the text reader must not return null.
            case CHOICE -> !this.textReader.read(theme).equals(this.textDefault.read(theme));
            case ACTION -> false;
        };
    }

    /** Writes the default back into the theme. */
    public void revert(Theme theme) {
        switch (this.kind) {
            // The default is read at call time; for a palette colour the writer also locks the
            // role and regenerates the palette, just as a manual edit would.
            case SLIDER -> this.floatWriter.write(theme, this.floatDefault.read(theme));
            case COLOR -> this.colorWriter.write(theme, this.colorDefault.read(theme));
            case FLAG -> this.flagWriter.write(theme, this.flagDefault.read(theme));
            case CHOICE -> this.textWriter.write(theme, this.textDefault.read(theme));
            case ACTION -> { }
        }
    }
}
