// Stand-in for Minecraft's EntityRenderers: only what this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

/** The renderer provider registered for each entity type: the game's own, then those the mods register. */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    static {
        // Minecraft gives each of these types its own renderer; here they all share the partless
        // mob renderer, so only layers and name tags come out.
        for (EntityType<? extends LivingEntity> type : List.of(EntityTypes.ALLAY, EntityTypes.ARMOR_STAND,
                EntityTypes.BAT, EntityTypes.BEE, EntityTypes.BLAZE, EntityTypes.CAT, EntityTypes.CHICKEN, EntityTypes.COW,
                EntityTypes.CREEPER, EntityTypes.ELDER_GUARDIAN, EntityTypes.ENDERMAN, EntityTypes.EVOKER, EntityTypes.FOX,
                EntityTypes.FROG, EntityTypes.GHAST, EntityTypes.GIANT, EntityTypes.GOAT, EntityTypes.HUSK,
                EntityTypes.ILLUSIONER, EntityTypes.IRON_GOLEM, EntityTypes.OCELOT, EntityTypes.PHANTOM, EntityTypes.PIG,
                EntityTypes.PIGLIN, EntityTypes.PILLAGER, EntityTypes.RABBIT, EntityTypes.RAVAGER, EntityTypes.SHEEP,
                EntityTypes.SHULKER, EntityTypes.SKELETON, EntityTypes.SLIME, EntityTypes.SPIDER, EntityTypes.STRAY,
                EntityTypes.VEX, EntityTypes.VILLAGER, EntityTypes.VINDICATOR, EntityTypes.WANDERING_TRADER,
                EntityTypes.WARDEN, EntityTypes.WITCH, EntityTypes.WITHER, EntityTypes.WITHER_SKELETON, EntityTypes.ZOMBIE,
                EntityTypes.ZOMBIFIED_PIGLIN)) {
            register(type, EntityRenderers::mob);
        }
        register(EntityTypes.ENDER_DRAGON, EnderDragonRenderer::new);
        register(EntityTypes.ITEM, ItemEntityRenderer::new);
        register(EntityTypes.WOLF, WolfRenderer::new);
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Builds one renderer per registered type. */
    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?, ?>> out = new LinkedHashMap<>();
        // A provider that throws propagates as thrown, whereas Minecraft rethrows it wrapped in an
        // exception naming the type.
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.create(context)));
        return out;
    }

    /**
     * A vanilla mob as far as it is rebuilt here: the living renderer's pass (its layers, its name tag) around a model
     * with no parts, textured after its type.
     */
    private static EntityRenderer<LivingEntity, ?> mob(EntityRendererProvider.Context context) {
        EntityModel<LivingEntityRenderState> model = new EntityModel<>(new ModelPart(List.of(), Map.of())) {
        };
        return new LivingEntityRenderer<LivingEntity, LivingEntityRenderState, EntityModel<LivingEntityRenderState>>(
                context, model, 0.5F) {
            @Override
            public LivingEntityRenderState createRenderState() {
                return new LivingEntityRenderState();
            }

            @Override
            public Identifier getTextureLocation(LivingEntityRenderState state) {
                // Many of Minecraft's entity textures sit in subfolders, so for those types this
                // path does not match the game's.
                return EntityType.getKey(state.entityType).withPath(path -> "textures/entity/" + path + ".png");
            }
        };
    }
}
