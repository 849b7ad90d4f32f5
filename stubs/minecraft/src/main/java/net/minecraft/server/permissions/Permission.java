// Stand-in for Minecraft's Permission: only what this mod calls.
package net.minecraft.server.permissions;

/** Something a source may be allowed to do; granted from a permission level upward. */
public record Permission(String name, int requiredLevel) {
}
