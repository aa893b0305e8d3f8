// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderType: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

/** A named draw state: a pipeline with its textures and transforms. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public RenderSetup setup() {
        return setup;
    }

    public VertexFormat format() {
        return setup.pipeline().getVertexFormat();
    }

    public PrimitiveTopology primitiveTopology() {
        return setup.pipeline().getPrimitiveTopology();
    }

    public boolean isOutline() {
        return setup.isOutline();
    }

    public boolean sortOnUpload() {
        return setup.sortOnUpload();
    }

    /** Draws the mesh with this type's pipeline; the stand-in has nothing to draw on, so it only releases the mesh. */
    public void draw(MeshData mesh) {
        mesh.close();
    }

    @Override
    public String toString() {
        return name;
    }
}
