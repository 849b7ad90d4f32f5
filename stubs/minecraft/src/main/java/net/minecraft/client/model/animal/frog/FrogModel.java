// Stand-in for Minecraft's FrogModel: only what this mod calls.
package net.minecraft.client.model.animal.frog;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FrogRenderState;

public class FrogModel extends EntityModel<FrogRenderState> {
    public FrogModel(ModelPart root) {
        super(root);
    }
}
