// Stand-in for the host's net.minecraft.client.resources.model.EquipmentClientInfo: only what the mod calls (see README).
package net.minecraft.client.resources.model;

/** How an equipment asset is drawn: its texture layers, by the kind of model they go on. */
public record EquipmentClientInfo() {
    public enum LayerType {
        HUMANOID, HUMANOID_LEGGINGS, WINGS;

        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
