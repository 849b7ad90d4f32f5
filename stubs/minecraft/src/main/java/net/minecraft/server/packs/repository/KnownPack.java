// Stand-in for Minecraft's KnownPack: only what this mod calls.
package net.minecraft.server.packs.repository;

/** A data pack known by namespace, id and version. */
public record KnownPack(String namespace, String id, String version) {
}
