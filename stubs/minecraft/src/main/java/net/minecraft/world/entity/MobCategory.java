// Stand-in for Minecraft's MobCategory: only what this mod calls.
package net.minecraft.world.entity;

/**
 * Minecraft's MobCategory has more categories than these five.
 */
public enum MobCategory {
    MONSTER(false),
    CREATURE(true),
    AMBIENT(true),
    WATER_CREATURE(true),
    MISC(true);

    private final boolean friendly;

    MobCategory(boolean friendly) {
        this.friendly = friendly;
    }

    public boolean isFriendly() {
        return friendly;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
