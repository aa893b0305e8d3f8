/*
 * The bundled MSDF fonts, one per FontFamily slot. Each is read from
 * assets/evolution/fonts/msdf/<name>.json with its <name>.png atlas when this class is first used,
 * which happens after the client's resource manager exists.
 */
package evo.systems.base.font;

public final class Fonts {

    public static final MsdfFont REGULAR = load("regular");
    public static final MsdfFont MEDIUM = load("medium");
    public static final MsdfFont SEMIBOLD = load("semibold");
    public static final MsdfFont BOLD = load("bold");
    public static final MsdfFont ROUND_BOLD = load("round_bold");
    public static final MsdfFont ICONS = load("icons");

    private Fonts() {
    }

    private static MsdfFont load(String name) {
        return MsdfFont.builder().name(name).data(name).atlas(name).build();
    }
}
