// Stand-in for Minecraft's Marker: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<? extends Marker> type, Level level) {
        super(type, level);
    }
}
