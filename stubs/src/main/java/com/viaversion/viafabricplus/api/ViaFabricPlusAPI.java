// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.api.ViaFabricPlusAPI: only what the mod calls (see README).
package com.viaversion.viafabricplus.api;

import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/** What other mods may ask ViaFabricPlus: the target version, its settings and its screens. */
public interface ViaFabricPlusAPI {
    ProtocolVersion targetVersion();

    void setTargetVersion(ProtocolVersion version);

    Settings settings();

    Screens screens();

    interface Settings {
        List<SettingGroup> groups();
    }

    interface Screens {
        void openClassiCubeServerListScreen(Screen parent);

        void openBetaCraftServerListScreen(Screen parent);
    }
}
