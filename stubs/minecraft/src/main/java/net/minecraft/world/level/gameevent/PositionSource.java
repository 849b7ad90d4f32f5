// Stand-in for Minecraft's PositionSource: only what this mod calls.
package net.minecraft.world.level.gameevent;

import java.util.Optional;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Where a listener is. */
public interface PositionSource {
    Optional<Vec3> getPosition(Level level);
}
