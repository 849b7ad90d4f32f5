// Stand-in for Minecraft's Boat: only what this mod calls.
package net.minecraft.world.entity.vehicle.boat;

public class Boat {
}
