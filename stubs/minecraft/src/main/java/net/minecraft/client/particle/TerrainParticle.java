// Stand-in for Minecraft's TerrainParticle: only what this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends SingleQuadParticle {
    protected final BlockState blockState;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
            BlockState state) {
        // The sprite stays null here; Minecraft takes the block's particle sprite.
        super(level, x, y, z, xd, yd, zd, null);
        this.blockState = state;
        this.gravity = 1.0F;
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
    }

    @Override
    protected Layer getLayer() {
        return Layer.OPAQUE;
    }
}
