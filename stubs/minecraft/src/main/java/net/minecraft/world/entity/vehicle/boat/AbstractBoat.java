// Stand-in for Minecraft's AbstractBoat: only what this mod calls.
package net.minecraft.world.entity.vehicle.boat;

public class AbstractBoat {
}
