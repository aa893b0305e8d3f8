// Stand-in for the host's net.minecraft.client.renderer.rendertype.OutputTarget: only what the mod calls (see README).
package net.minecraft.client.renderer.rendertype;

/** Which target a render type draws into. */
public enum OutputTarget {
    MAIN_TARGET,
    ITEM_ENTITY_TARGET
}
