// Stand-in for Minecraft's NoteBlock: only what this mod calls.
package net.minecraft.world.level.block;


public class NoteBlock extends Block {
    public NoteBlock(Properties properties) {
        super(properties);
    }

    /** The pitch a note block plays for a note 0..24. */
    public static float getPitchFromNote(int note) {
        return (float) Math.pow(2.0D, (note - 12) / 12.0D);
    }
}
