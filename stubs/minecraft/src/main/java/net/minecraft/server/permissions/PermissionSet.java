// Stand-in for Minecraft's PermissionSet: only what this mod calls.
package net.minecraft.server.permissions;

/** What a command source is allowed to do. */
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}
