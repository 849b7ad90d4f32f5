// Stand-in for Minecraft's BlockSetType: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.sounds.SoundEvent;

/** The material family of a door or trapdoor: whether a hand opens it, and its sounds. */
public record BlockSetType(String name, boolean canOpenByHand, SoundEvent doorOpen, SoundEvent doorClose) {
}
