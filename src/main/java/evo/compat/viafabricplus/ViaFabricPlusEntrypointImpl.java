/*
 * Once the game has finished loading, switches the target protocol version to auto-detection if
 * none is set or if it equals the native version. The work is queued onto the client thread and
 * runs through EvoLog.run under the compat category with a fixed action label.
 */
package evo.compat.viafabricplus;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.ViaFabricPlusAPI;
import com.viaversion.viafabricplus.api.entrypoint.ViaFabricPlusEntrypoint;
import com.viaversion.viafabricplus.protocoltranslator.ProtocolTranslationImpl;
import com.viaversion.viafabricplus.protocoltranslator.util.ProtocolVersionDetector;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import net.minecraft.client.Minecraft;

public final class ViaFabricPlusEntrypointImpl implements ViaFabricPlusEntrypoint {

    private static final String DEFAULT_VERSION_ACTION = "viafabricplus default protocol version";

    @Override
    public void onPostGameLoading() {
        final var client = Minecraft.getInstance();
        client.execute(() -> EvoLog.run(LogCategory.COMPAT, DEFAULT_VERSION_ACTION, ViaFabricPlusEntrypointImpl::applyDefaultTargetVersion));
    }

    private static void applyDefaultTargetVersion() {
        final ViaFabricPlusAPI api = ViaFabricPlus.api();
        final ProtocolVersion targetVersion = api.targetVersion();
        // An explicit non-native choice is left alone; only a missing target or the native version
        // is replaced with auto-detect.
        if (targetVersion == null || ProtocolTranslationImpl.NATIVE_VERSION.equals(targetVersion)) {
            api.setTargetVersion(ProtocolVersionDetector.AUTO_DETECT_VERSION);
        }
    }
}
