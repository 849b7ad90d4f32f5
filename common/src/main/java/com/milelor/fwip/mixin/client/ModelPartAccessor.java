package com.milelor.fwip.mixin.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct access to a model part's named children and cubes. */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {

    /**
     * Both accessors return the live collections held by the part, so changes made through them
     * alter the part itself.
     */
    @Accessor("children")
    Map<String, ModelPart> fwip$children();

    @Accessor("cubes")
    List<ModelPart.Cube> fwip$cubes();
}
