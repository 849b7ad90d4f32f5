// Stand-in for Minecraft's BuiltinDimensionTypes: only what this mod calls.
package net.minecraft.world.level.dimension;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The game's three dimension types, by id. */
public final class BuiltinDimensionTypes {
    /**
     * Minecraft's class holds only resource keys, whereas here the types are fixed values built in
     * code.
     */
    public static final DimensionType OVERWORLD = new DimensionType(false, true, 1.0D, -64, 384, 384,
            DimensionType.Skybox.OVERWORLD, Optional.empty());
    public static final DimensionType NETHER = new DimensionType(true, false, 8.0D, 0, 256, 128,
            DimensionType.Skybox.NONE, Optional.empty());
    public static final DimensionType END = new DimensionType(true, false, 1.0D, 0, 256, 256,
            DimensionType.Skybox.END, Optional.empty());
    public static final Map<Identifier, DimensionType> BY_ID = Map.of(
            Identifier.withDefaultNamespace("overworld"), OVERWORLD,
            Identifier.withDefaultNamespace("the_nether"), NETHER,
            Identifier.withDefaultNamespace("the_end"), END);

    private BuiltinDimensionTypes() {
    }
}
