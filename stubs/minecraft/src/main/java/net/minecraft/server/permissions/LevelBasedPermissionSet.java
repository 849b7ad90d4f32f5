// Stand-in for Minecraft's LevelBasedPermissionSet: only what this mod calls.
package net.minecraft.server.permissions;

public class LevelBasedPermissionSet {
}
