// Stand-in for ViaFabricPlus's com.viaversion.viafabricplus.ViaFabricPlus: only what the mod calls (see README).
package com.viaversion.viafabricplus;

import com.viaversion.viafabricplus.api.ViaFabricPlusAPI;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.protocoltranslator.ProtocolTranslationImpl;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/** ViaFabricPlus's entry point. The stand-in keeps the target version and an empty settings list; its server-list screens open nothing. */
public class ViaFabricPlus {
    private static final ViaFabricPlusAPI API = new ViaFabricPlusAPI() {
        private final List<SettingGroup> groups = new ArrayList<>();
        private ProtocolVersion target = ProtocolTranslationImpl.NATIVE_VERSION;

        @Override
        public ProtocolVersion targetVersion() {
            return target;
        }

        @Override
        public void setTargetVersion(ProtocolVersion version) {
            target = version;
        }

        @Override
        public Settings settings() {
            return () -> groups;
        }

        @Override
        public Screens screens() {
            return new Screens() {
                @Override
                public void openClassiCubeServerListScreen(Screen parent) {
                }

                @Override
                public void openBetaCraftServerListScreen(Screen parent) {
                }
            };
        }
    };

    public static ViaFabricPlusAPI api() {
        return API;
    }
}
