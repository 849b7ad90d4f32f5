// Stand-in for Minecraft's NoteBlockInstrument: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

/** The sound a note block plays, chosen by the block beneath it. */
public enum NoteBlockInstrument {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL,
    DIDGERIDOO, BIT, BANJO, PLING, TRUMPET, TRUMPET_EXPOSED, TRUMPET_WEATHERED, TRUMPET_OXIDIZED
}
