// Stand-in for Minecraft's ModelLayers: only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/** The model layers of the game's own entities that this mod (and the renderers it extends) bakes. */
public class ModelLayers {
    public static final ModelLayerLocation ARROW = main("arrow");
    public static final ModelLayerLocation ENDER_DRAGON = main("ender_dragon");
    public static final ModelLayerLocation FROG = main("frog");
    public static final ModelLayerLocation WOLF = main("wolf");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = armor("player");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_SLIM_ARMOR = armor("player_slim");

    /**
     * Unlike Minecraft's ModelLayers, these helpers keep no set of known layers and so never
     * reject a duplicate name.
     */
    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), "main");
    }

    private static ArmorModelSet<ModelLayerLocation> armor(String model) {
        Identifier id = Identifier.withDefaultNamespace(model);
        return new ArmorModelSet<>(new ModelLayerLocation(id, "helmet"), new ModelLayerLocation(id, "chestplate"),
                new ModelLayerLocation(id, "leggings"), new ModelLayerLocation(id, "boots"));
    }
}
