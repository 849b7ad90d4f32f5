// Stand-in for Minecraft's FluidStateModelSet: only what this mod calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** The model of each fluid; a fluid with none gets the missing model. */
public class FluidStateModelSet {
    private final Map<Fluid, FluidModel> models = new HashMap<>();
    private final FluidModel missing = new FluidModel(null, null);

    public void put(Fluid fluid, FluidModel model) {
        this.models.put(fluid, model);
    }

    public FluidModel get(FluidState state) {
        return this.models.getOrDefault(state.getType(), this.missing);
    }
}
