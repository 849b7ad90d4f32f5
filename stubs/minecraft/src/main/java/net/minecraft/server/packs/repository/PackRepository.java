// Stand-in for Minecraft's PackRepository: only what this mod calls.
package net.minecraft.server.packs.repository;

public class PackRepository {
}
