/*
 * Menu pages. Module categories come first, then the pages the sidebar keeps in its lower group,
 * and last the pages that are reached from the top bar only. Each page has a display name and a
 * glyph of the icon font.
 */
package evo.systems.base.modules;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Category {
    COMBAT("Combat", "1", true),
    RENDER("Render", "2", true),
    MISC("Misc", "3", true),
    COSMETICS("Cosmetics", "4", true),
    BUILDERS("Builders", "5", true),
    WAYPOINTS("Waypoints", "6", true),
    THEMES("Themes", "7", true),
    APPEARANCE("Appearance", "8", true),
    FRIENDS("Friends", "9", true),
    CONFIGS("Configs", "0", true),
    TICKETS("Tickets", "T", false);

    private static final Category[] LISTED = Arrays.stream(values()).filter(Category::isListed).toArray(Category[]::new);

    private final String name;
    private final String icon;
    /**
     * Whether the sidebar shows a row for this page.
     */
    private final boolean listed;

    /**
     * The categories that have a sidebar row, in declaration order. A copy, so callers may change it.
     */
    public static Category[] listed() {
        return LISTED.clone();
    }
}
