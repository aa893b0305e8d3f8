// Stand-in for the host's com.mojang.blaze3d.shaders.ShaderType: only what the mod calls (see README).
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.FileToIdConverter;

/** A shader stage; its converter maps a shader id to its file under shaders/. */
public enum ShaderType {
    VERTEX(".vsh"),
    FRAGMENT(".fsh");

    private final FileToIdConverter converter;

    ShaderType(String extension) {
        this.converter = new FileToIdConverter("shaders", extension);
    }

    public FileToIdConverter idConverter() {
        return converter;
    }
}
