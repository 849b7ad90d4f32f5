// Stand-in for Minecraft's HumanoidMobRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemDisplayContext;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /** Copies a humanoid's crouch, riding, main arm and held items into its state. */
    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
            ItemModelResolver itemModelResolver) {
        // Minecraft also copies swimming, elytra, arm swing, item use timing and worn armour here;
        // this stub copies only these fields.
        state.isCrouching = entity.isCrouching();
        state.isPassenger = entity.isPassenger();
        state.mainArm = entity.getMainArm();
        state.useItemHand = entity.getUsedItemHand();
        boolean rightMain = state.mainArm == HumanoidArm.RIGHT;
        itemModelResolver.updateForLiving(state.rightHandItemState,
                rightMain ? entity.getMainHandItem() : entity.getOffhandItem(),
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
        itemModelResolver.updateForLiving(state.leftHandItemState,
                rightMain ? entity.getOffhandItem() : entity.getMainHandItem(),
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
    }
}
