package com.milelor.fwip.client.trap2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.dart.behavior.trap.DecoyEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Renders a decoy as a player: its profile's skin on the wide or slim model, with armour, held
 * items and head items.
 */
public final class DecoyRenderer extends LivingEntityRenderer<DecoyEntity, AvatarRenderState, PlayerModel> {

    /** The wide model handed to the super constructor, kept so it can be swapped back in. */
    private final PlayerModel wide;
    /**
     * Swapped into the renderer's model field in submit when the skin is slim.
     */
    private final PlayerModel slim;

    public DecoyRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        // model still holds the wide PlayerModel passed to super on the line above.
        this.wide = model; // the model the super constructor stored
        this.slim = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);

        // One armour layer per model, each drawn only for the matching skin type.
        addLayer(onlyFor(false, new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(), p -> new PlayerModel(p, false)),
                context.getEquipmentRenderer())));
        // Armour meshes must match the body's arm width, so each set is wrapped by onlyFor and
        // only one of the two draws per decoy.
        addLayer(onlyFor(true, new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(ModelLayers.PLAYER_SLIM_ARMOR, context.getModelSet(), p -> new PlayerModel(p, true)),
                context.getEquipmentRenderer())));
        addLayer(new PlayerItemInHandLayer<>(this));
        addLayer(new CustomHeadLayer<>(this, context.getModelSet(), context.getPlayerSkinRenderCache()));
        // No cape, elytra or shoulder parrot layers are added.
    }

    /** Wraps a layer so it only draws when the skin's model type matches {@code slimSkin}. */
    private RenderLayer<AvatarRenderState, PlayerModel> onlyFor(boolean slimSkin,
            RenderLayer<AvatarRenderState, PlayerModel> inner) {
        return new RenderLayer<>(this) {
            @Override
            public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, AvatarRenderState state,
                    float yRot, float xRot) {
                // Example: a slim skin makes the left side true, so only the layer built with
                // slimSkin true passes through.
                if ((state.skin.model() == PlayerModelType.SLIM) == slimSkin) {
                    inner.submit(poseStack, collector, light, state, yRot, xRot);
                }
            }
        };
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(DecoyEntity decoy, AvatarRenderState state, float partialTicks) {
        super.extractRenderState(decoy, state, partialTicks);
        // Must follow super.extractRenderState; the arm poses below are assigned after this call,
        // so they are the ones that stand.
        HumanoidMobRenderer.extractHumanoidRenderState(decoy, state, partialTicks,
                this.itemModelResolver);

        // Arm poses follow the item in each hand, mapped to left/right by the main arm.
        HumanoidArm main = decoy.getMainArm();
        HumanoidModel.ArmPose mainPose = pose(decoy.getMainHandItem());
        HumanoidModel.ArmPose offPose = pose(decoy.getOffhandItem());
        // For a left-handed decoy the main-hand pose goes to the left arm and the off-hand pose to
        // the right.
        state.rightArmPose = main == HumanoidArm.RIGHT ? mainPose : offPose;
        state.leftArmPose = main == HumanoidArm.RIGHT ? offPose : mainPose;

        // Read on every extract rather than stored on the decoy, so the state follows the cache's
        // current entry for the profile.
        state.skin = Minecraft.getInstance().playerSkinRenderCache().getOrDefault(decoy.profile()).playerSkin();

        state.showHat = decoy.isModelPartShown(PlayerModelPart.HAT);
        state.showJacket = decoy.isModelPartShown(PlayerModelPart.JACKET);
        state.showLeftPants = decoy.isModelPartShown(PlayerModelPart.LEFT_PANTS_LEG);
        state.showRightPants = decoy.isModelPartShown(PlayerModelPart.RIGHT_PANTS_LEG);
        state.showLeftSleeve = decoy.isModelPartShown(PlayerModelPart.LEFT_SLEEVE);
        state.showRightSleeve = decoy.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE);

        // A decoy never shows a cape, spectator look or shoulder parrots.
        state.showCape = false;
        state.isSpectator = false;
        state.id = decoy.getId();
        state.parrotOnLeftShoulder = null;
        state.parrotOnRightShoulder = null;
    }

    private static HumanoidModel.ArmPose pose(ItemStack stack) {
        if (stack.isEmpty()) {
            return HumanoidModel.ArmPose.EMPTY;
        }
        // Only a charged crossbow gets the crossbow hold; an uncharged one is held like any other
        // item.
        if (stack.is(Items.CROSSBOW) && CrossbowItem.isCharged(stack)) {
            return HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // Pick the model that matches this decoy's skin; set per frame since one renderer draws all decoys.
        super.model = state.skin.model() == PlayerModelType.SLIM ? slim : wide;
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    protected void scale(AvatarRenderState state, PoseStack poseStack) {
        // Same scale as a player.
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }
}
