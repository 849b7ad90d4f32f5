// Stand-in for Minecraft's GameType: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    /** Sets what a player in this mode may do. */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.instabuild = this == CREATIVE;
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        if (this == SPECTATOR) {
            abilities.flying = true;
        } else if (!abilities.mayfly) {
            abilities.flying = false;
        }
        abilities.mayBuild = this != ADVENTURE && this != SPECTATOR;
    }
}
