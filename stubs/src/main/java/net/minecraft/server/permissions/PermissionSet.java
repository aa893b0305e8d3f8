// Stand-in for the host's net.minecraft.server.permissions.PermissionSet: only what the mod calls (see README).
package net.minecraft.server.permissions;

public class PermissionSet {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet();
}
