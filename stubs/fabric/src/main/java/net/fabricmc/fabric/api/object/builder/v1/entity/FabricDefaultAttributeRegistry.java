// Stand-in for Fabric API's FabricDefaultAttributeRegistry: only what this mod calls.
package net.fabricmc.fabric.api.object.builder.v1.entity;

public class FabricDefaultAttributeRegistry {
}
