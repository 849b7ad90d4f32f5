// Stand-in for Minecraft's ItemFrame: only what this mod calls.
package net.minecraft.world.entity.decoration;

public class ItemFrame {
}
