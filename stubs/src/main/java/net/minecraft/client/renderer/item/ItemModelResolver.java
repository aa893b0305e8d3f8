// Stand-in for the host's net.minecraft.client.renderer.item.ItemModelResolver: only what the mod calls (see README).
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Resolves an item stack to the quads of its model. The stand-in has no textures, so every item has the model the host
 * generates for a flat item whose 16×16 sprite is opaque all over: a front and a back face one pixel apart, and a
 * one-pixel strip for each border pixel along the four edges.
 */
public class ItemModelResolver {
    private static final float PIXEL = 1.0f / 16.0f;
    private static final float BACK = 7.5f * PIXEL;
    private static final float FRONT = 8.5f * PIXEL;
    private static final List<BakedQuad> FLAT_ITEM = flatItem();

    public void updateForLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
            net.minecraft.world.entity.LivingEntity entity) {
        updateForNonLiving(output, stack, displayContext, entity);
    }

    /** An enchanted stack's layer shimmers with the standard foil. */
    public void updateForNonLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext, Entity entity) {
        output.clear();
        if (stack.isEmpty()) return;
        output.displayContext = displayContext;
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.prepareQuadList().addAll(FLAT_ITEM);
        layer.setFoilType(stack.hasFoil() ? ItemStackRenderState.FoilType.STANDARD : ItemStackRenderState.FoilType.NONE);
    }

    private static List<BakedQuad> flatItem() {
        List<BakedQuad> quads = new ArrayList<>();
        quads.add(quad(Direction.SOUTH, 0, 0, FRONT, 1, 1, FRONT));
        quads.add(quad(Direction.NORTH, 0, 0, BACK, 1, 1, BACK));
        for (int i = 0; i < 16; i++) {
            float from = i * PIXEL, to = from + PIXEL;
            quads.add(quad(Direction.UP, from, 1, BACK, to, 1, FRONT));
            quads.add(quad(Direction.DOWN, from, 0, BACK, to, 0, FRONT));
            quads.add(quad(Direction.WEST, 0, from, BACK, 0, to, FRONT));
            quads.add(quad(Direction.EAST, 1, from, BACK, 1, to, FRONT));
        }
        return List.copyOf(quads);
    }

    /** A quad spanning the box between two corners, one of whose sizes is zero. */
    private static BakedQuad quad(Direction direction, float x0, float y0, float z0, float x1, float y1, float z1) {
        Vector3fc[] corners = x0 == x1
                ? new Vector3fc[] {new Vector3f(x0, y0, z0), new Vector3f(x0, y1, z0), new Vector3f(x0, y1, z1), new Vector3f(x0, y0, z1)}
                : new Vector3fc[] {new Vector3f(x0, y0, z0), new Vector3f(x1, y0, z0), new Vector3f(x1, y1, z1), new Vector3f(x0, y1, z1)};
        return new BakedQuad(corners, direction, new BakedQuad.MaterialInfo(-1, false));
    }
}
