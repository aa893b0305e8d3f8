/*
 * Works out which mod contributed a title-screen widget and returns that mod's display name and
 * icon texture. resolve finds the first non-platform class behind the widget and maps its class
 * name to a mod id through the loader. It tries the code-source path first and a package-name
 * match second, then turns the id into a badge. Both lookups are memoised in concurrent maps for
 * the life of the process, misses included. Each class is therefore resolved, and each icon
 * texture registered, at most once.
 */
package evo.systems.client.screens.title;

import com.mojang.blaze3d.platform.NativeImage;

import evo.Evolution;
import evo.mixin.ButtonAccessor;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.experimental.UtilityClass;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

@UtilityClass
public class ModBadgeResolver {

    private static final String ICON_LOAD_FAILURE = "mod icon load failed for {}";
    private static final String OWNER_LOOKUP_FAILURE = "mod owner lookup failed for {}";
    private static final String TEXTURE_PREFIX = "modicons/";
    private static final String TEXTURE_LABEL_PREFIX = "evolution_mod_icon_";
    private static final String FALLBACK_ICON_PATH = "assets/%s/icon.png";
    /**
     * Class-name prefixes that count as platform or this client's own code; a widget made only of
     * such classes has no owning mod.
     */
    private static final String[] PLATFORM_PACKAGES = {"net.minecraft.", "com.mojang.", "evo.", "java.", "jdk.", "sun."};
    private static final String ID_SEPARATORS = "[-_]";
    private static final String EMPTY = "";
    private static final char PACKAGE_SEPARATOR = '.';
    private static final int ICON_SIZE = 32;
    /**
     * Maps class name to mod id. An empty id records that no mod was found, so the miss is never
     * looked up again.
     */
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();
    /**
     * Maps mod id to badge, filled once per id. A failed icon load is cached as a badge with a
     * null icon.
     */
    private static final Map<String, ModBadge> BADGES = new ConcurrentHashMap<>();

    public record ModBadge(@Nullable Identifier icon, String name) {}

    public @Nullable ModBadge resolve(AbstractWidget widget) {
        Class<?> owner = ownerOf(widget);
        if (owner == null) return null;

        String modId = OWNERS.computeIfAbsent(owner.getName(), name -> findMod(owner));
        // An empty cached id returns null before BADGES is touched.
        return modId.isEmpty() ? null : BADGES.computeIfAbsent(modId, ModBadgeResolver::loadBadge);
    }

    private @Nullable Class<?> ownerOf(AbstractWidget widget) {
        Class<?> type = widget.getClass();
        // Walks from the concrete class up through its superclasses and returns the first one
        // outside the platform prefixes, e.g. a mod's subclass of a vanilla button.
        while (type != null) {
            if (!platform(type.getName())) return type;
            type = type.getSuperclass();
        }

        // Fallback when every class in the chain is platform code: the press handler, read through
        // the accessor, becomes the owner if its own class is outside the platform prefixes.
        return widget instanceof Button button && ((ButtonAccessor) button).evolution$getOnPress() instanceof Button.OnPress onPress && !platform(onPress.getClass().getName()) ? onPress.getClass() : null;
    }

    private boolean platform(String name) {
        for (int i = 0; i < PLATFORM_PACKAGES.length; i++) if (name.startsWith(PLATFORM_PACKAGES[i])) return true;

        return false;
    }

    private String findMod(Class<?> type) {
        Collection<ModContainer> mods = FabricLoader.getInstance().getAllMods();
        Path source = codeSource(type);

        // The first mod whose path origin contains the owning class's code source wins.
        if (source != null) for (ModContainer mod : mods) if (provides(mod, source)) return mod.getMetadata().getId();

        // Reached when there is no code source or no path matched; mod ids are then matched
        // against package names instead.
        return byPackage(type.getName(), mods);
    }

    private @Nullable Path codeSource(Class<?> type) {
        try {
            ProtectionDomain domain = type.getProtectionDomain();
            CodeSource source = domain == null ? null : domain.getCodeSource();
            URL location = source == null ? null : source.getLocation();
            // Made absolute and normalized so it can equal the normalized origin paths compared in
            // provides.
            return location == null ? null : Paths.get(location.toURI()).toAbsolutePath().normalize();
        } catch (Exception exception) {
            EvoLog.debug(LogCategory.GUI, OWNER_LOOKUP_FAILURE, type.getName());
            return null;
        }
    }

    private boolean provides(ModContainer mod, Path source) {
        try {
            ModOrigin origin = mod.getOrigin();
            // Only mods loaded from filesystem paths can be matched by code source; other origin
            // kinds are skipped.
            if (origin.getKind() != ModOrigin.Kind.PATH) return false;

            List<Path> paths = origin.getPaths();
            for (int i = 0; i < paths.size(); i++) if (paths.get(i).toAbsolutePath().normalize().equals(source)) return true;

            return false;
        } catch (Exception exception) {
            EvoLog.debug(LogCategory.GUI, OWNER_LOOKUP_FAILURE, mod.getMetadata().getId());
            return false;
        }
    }

    private String byPackage(String className, Collection<ModContainer> mods) {
        String best = EMPTY;
        for (ModContainer mod : mods) {
            String id = mod.getMetadata().getId();
            // Separators are removed and the id lower-cased, e.g. cool_mod becomes coolmod.
            String segment = id.replaceAll(ID_SEPARATORS, EMPTY).toLowerCase(Locale.ROOT);
            // The longest matching segment wins, and ties keep the earlier mod. An id that
            // normalizes to empty can never beat the initial empty result.
            if (segment.length() > best.length() && hasSegment(className, segment)) best = id;
        }

        return best;
    }

    private boolean hasSegment(String packageName, String segment) {
        int start = 0;
        while (start < packageName.length()) {
            int end = packageName.indexOf(PACKAGE_SEPARATOR, start);
            // Only segments followed by a dot are compared, so the simple class name never
            // matches. For example, org.foo.coolmod.ui.Widget tests org, foo, coolmod and ui.
            if (end < 0) return false;
            // The segment must match one whole package segment, ignoring case.
            if (end - start == segment.length() && packageName.regionMatches(true, start, segment, 0, segment.length())) return true;

            start = end + 1;
        }

        return false;
    }

    private ModBadge loadBadge(String modId) {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(modId);
        // If the id is known but no container is found, the badge shows the raw id and no icon.
        if (mod.isEmpty()) return new ModBadge(null, modId);

        return new ModBadge(loadIcon(mod.get(), modId), mod.get().getMetadata().getName());
    }

    private @Nullable Identifier loadIcon(ModContainer mod, String modId) {
        // Prefers the metadata icon for a 32-pixel request, resolved inside the mod. If that
        // fails, it tries assets/<modId>/icon.png within the mod.
        Optional<Path> iconPath = mod.getMetadata().getIconPath(ICON_SIZE)
                .flatMap(mod::findPath)
                .or(() -> mod.findPath(String.format(FALLBACK_ICON_PATH, modId)));

        if (iconPath.isEmpty()) return null;

        try (InputStream stream = Files.newInputStream(iconPath.get())) {
            NativeImage image = NativeImage.read(stream);
            Identifier texture = Evolution.id(TEXTURE_PREFIX + modId);
            // The texture is registered under the id Evolution.id builds from modicons/<modId>,
            // and the label supplier names the dynamic texture.
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(() -> TEXTURE_LABEL_PREFIX + modId, image));
            return texture;
        } catch (Exception exception) {
            // A read or registration failure leaves the badge without an icon. Because BADGES
            // caches that badge, the load is not retried.
            EvoLog.warn(LogCategory.GUI, ICON_LOAD_FAILURE, modId, exception);
            return null;
        }
    }

}
