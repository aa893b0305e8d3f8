/*
 * Holds the built-in themes, the user themes loaded from the theme folder and the selected theme.
 * Committing a theme selects it and re-resolves the shared ResolvedTheme and ThemeResolver tables
 * from it. A switch goes through OpenTransition, which commits the theme itself once it has
 * captured the old look, or leaves the commit to the switch when no sweep can run. version counts
 * changes to the theme list, so screens know when to rebuild their theme cards.
 */
package evo.systems.base.theme;

import evo.systems.client.screens.menu.OpenTransition;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class ThemeManager {
    /**
     * Length in milliseconds of one pass of the client color along the accent ramp and back.
     */
    private static final long CLIENT_COLOR_PERIOD_MS = 3600L;
    /**
     * getClientColor's index shifts the phase by this many milliseconds per step.
     */
    private static final long CLIENT_COLOR_INDEX_MS = 10L;

    @Getter
    private final List<Theme> builtinThemes = List.of(Theme.DARK, Theme.LIGHT, Theme.OBSIDIAN, Theme.AURORA,
            Theme.NEON, Theme.PRISM, Theme.EMBER, Theme.EMBERGLOW, Theme.MATRIX, Theme.OUTRUN, Theme.VORTEX,
            Theme.CUSTOM_THEME);
    @Getter
    private final List<Theme> userThemes = new ArrayList<>();
    @Getter
    private Theme selectedTheme = Theme.DARK;
    private int version;
    /**
     * The Interface's liquid glass settings, zero until it hands them over through setGlass.
     */
    private float glassFrost;
    private float glassRefraction;
    private float glassTint;

    public ThemeManager() {
        UserThemeStore.loadInto(this);
        commitTheme(selectedTheme);
    }

    /**
     * The built-in themes followed by the user themes, as a new list.
     */
    public List<Theme> getThemes() {
        List<Theme> themes = new ArrayList<>(builtinThemes);
        themes.addAll(userThemes);
        return themes;
    }

    /**
     * The theme everything is drawn with.
     */
    public Theme getCurrentTheme() {
        return selectedTheme;
    }

    public boolean is(Theme theme) {
        return selectedTheme == theme;
    }

    public int version() {
        return version;
    }

    /**
     * Switches to the next theme in list order, wrapping round after the last.
     */
    public void switchTheme() {
        List<Theme> themes = getThemes();
        switchTheme(themes.get((themes.indexOf(selectedTheme) + 1) % themes.size()));
    }

    public void switchTheme(Theme theme) {
        if (!OpenTransition.defer(theme)) commitTheme(theme);
    }

    public void commitTheme(Theme theme) {
        selectedTheme = theme;
        ResolvedTheme.resolveCurrent(theme);
        // No glass progress; the Interface's liquid glass settings are the overrides.
        ThemeResolver.resolveCurrent(theme, 0f, glassFrost, glassRefraction, glassTint);
    }

    /**
     * Takes the Interface's liquid glass Frost, Refraction and Tint and resolves the selected theme
     * again with them.
     */
    public void setGlass(float frost, float refraction, float tint) {
        glassFrost = frost;
        glassRefraction = refraction;
        glassTint = tint;
        commitTheme(selectedTheme);
    }

    /**
     * A color moving along the current accent ramp and back over time; a higher index is further
     * ahead in that motion, so neighbouring indices give a gradient.
     */
    public Color getClientColor(int index) {
        float phase = Math.floorMod(System.currentTimeMillis() + index * CLIENT_COLOR_INDEX_MS, CLIENT_COLOR_PERIOD_MS) / (float) CLIENT_COLOR_PERIOD_MS;
        return getCurrentTheme().getAccent().sample(phase < 0.5f ? phase * 2f : 2f - phase * 2f);
    }

    public boolean isUser(Theme theme) {
        return userThemes.contains(theme);
    }

    public boolean isNameTaken(String name) {
        for (Theme theme : getThemes())
            if (theme.getName().equalsIgnoreCase(name)) return true;
        return false;
    }

    public void registerUser(Theme theme) {
        userThemes.add(theme);
        version++;
    }

    /**
     * Removing the selected theme falls back to the dark theme.
     */
    public void unregisterUser(Theme theme) {
        if (!userThemes.remove(theme)) return;
        version++;
        if (selectedTheme == theme) commitTheme(Theme.DARK);
    }
}
