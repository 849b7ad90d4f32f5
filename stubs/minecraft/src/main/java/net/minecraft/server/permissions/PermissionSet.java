// Stand-in for Minecraft's PermissionSet: only what this mod calls.
package net.minecraft.server.permissions;

public class PermissionSet {
}
