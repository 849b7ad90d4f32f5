// Stand-in for Minecraft's RegistryOps: only what this mod calls.
package net.minecraft.resources;

public class RegistryOps<T> {
}
