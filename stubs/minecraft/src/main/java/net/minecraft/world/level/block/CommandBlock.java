// Stand-in for Minecraft's CommandBlock: only what this mod calls.
package net.minecraft.world.level.block;

/** A command block: a game master's block, which only a game master may break or place. */
public class CommandBlock extends Block implements GameMasterBlock {
    public CommandBlock(Properties properties) {
        super(properties);
    }
}
