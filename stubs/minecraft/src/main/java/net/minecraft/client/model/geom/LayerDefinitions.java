// Stand-in for Minecraft's LayerDefinitions: only what this mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.ArmorModelSet;

/**
 * The game's own model layers that the renderers here bake: the player bodies and their armour are built as humanoids;
 * the arrow, frog, wolf and dragon models are not rebuilt, so their layers hold an empty root. Loaders add the mods'
 * layers to what this returns.
 */
public class LayerDefinitions {
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        armor(roots, ModelLayers.PLAYER_ARMOR);
        armor(roots, ModelLayers.PLAYER_SLIM_ARMOR);
        for (ModelLayerLocation empty : new ModelLayerLocation[] {ModelLayers.ARROW, ModelLayers.FROG, ModelLayers.WOLF,
                ModelLayers.ENDER_DRAGON}) {
            roots.put(empty, LayerDefinition.create(new MeshDefinition(), 64, 32));
        }
        return roots;
    }

    /** Armour pieces: a humanoid grown by a pixel, the leggings by half of one. */
    private static void armor(Map<ModelLayerLocation, LayerDefinition> roots,
            ArmorModelSet<ModelLayerLocation> layers) {
        LayerDefinition outer = LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(1.0F), false), 64, 32);
        LayerDefinition inner = LayerDefinition.create(PlayerModel.createMesh(new CubeDeformation(0.5F), false), 64, 32);
        roots.put(layers.head(), outer);
        roots.put(layers.chest(), outer);
        roots.put(layers.legs(), inner);
        roots.put(layers.feet(), outer);
    }
}
