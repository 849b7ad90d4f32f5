// Stand-in for Minecraft's Fluid: only what this mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.resources.Identifier;

/** A kind of fluid, with the ids of the fluid tags it belongs to. */
public class Fluid {
    private final String name;
    private final Set<Identifier> tags;
    private final FluidState source;
    private final FluidState empty;

    public Fluid(String name, Set<Identifier> tags) {
        this.name = name;
        this.tags = Set.copyOf(tags);
        this.source = new FluidState(this, 8, true);
        this.empty = new FluidState(this, 0, false);
    }

    public FluidState defaultFluidState() {
        return this == Fluids.EMPTY ? empty : source;
    }

    public FluidState getSource(boolean falling) {
        return source;
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(this, amount, false);
    }

    public boolean isIn(Identifier tag) {
        return tags.contains(tag);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
