// Stand-in for Minecraft's FileToIdConverter: only what this mod calls.
package net.minecraft.resources;

public class FileToIdConverter {
}
