// Stand-in for Minecraft's Fireworks: only what this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

/** A rocket's flight duration and its explosions. */
public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
