// Stand-in for Minecraft's EquipmentLayerRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

/** Draws worn equipment models; drawing is not rebuilt, so it only gets handed to armour layers. */
public class EquipmentLayerRenderer {
}
