// Stand-in for Minecraft's PlayerModel: only what this mod calls.
package net.minecraft.client.model.player;

import java.util.List;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition.Box;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    /** A player body on a 64x64 skin: head with hat, torso, arms three (slim) or four pixels wide, and legs. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        // This mesh has no jacket, sleeve or trouser parts, which Minecraft's player mesh adds
        // over the body, arms and legs.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3.0F : 4.0F;
        PartDefinition head = root.addOrReplaceChild("head",
                List.of(new Box(0, 0, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow, false)), PartPose.ZERO);
        head.addOrReplaceChild("hat", List.of(new Box(32, 0, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F,
                new CubeDeformation(grow.growX() + 0.5F), false)), PartPose.ZERO);
        root.addOrReplaceChild("body",
                List.of(new Box(16, 16, -4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, grow, false)), PartPose.ZERO);
        root.addOrReplaceChild("right_arm",
                List.of(new Box(40, 16, -arm + 1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, grow, false)),
                PartPose.offset(-5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.addOrReplaceChild("left_arm",
                List.of(new Box(32, 48, -1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, grow, false)),
                PartPose.offset(5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.addOrReplaceChild("right_leg",
                List.of(new Box(0, 16, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow, false)),
                PartPose.offset(-1.9F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg",
                List.of(new Box(16, 48, -2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow, false)),
                PartPose.offset(1.9F, 12.0F, 0.0F));
        return mesh;
    }
}
