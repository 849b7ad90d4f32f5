// Stand-in for Minecraft's Fluids: only what this mod calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.resources.Identifier;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", Set.of());
    public static final Fluid WATER = new Fluid("water", Set.of(Identifier.withDefaultNamespace("water")));
    public static final Fluid LAVA = new Fluid("lava", Set.of(Identifier.withDefaultNamespace("lava")));
}
