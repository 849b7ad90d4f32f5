// Stand-in for Minecraft's TypedEntityData: only what this mod calls.
package net.minecraft.world.item.component;

public class TypedEntityData<T> {
}
