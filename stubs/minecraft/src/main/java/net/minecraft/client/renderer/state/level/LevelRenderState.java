// Stand-in for Minecraft's LevelRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import org.jspecify.annotations.Nullable;

/** What the level renderer extracted for one frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public float worldPartialTicks;
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
    public @Nullable BlockPos blockOutlinePos;

    public void reset() {
        this.entityRenderStates.clear();
        this.blockEntityRenderStates.clear();
        this.blockOutlinePos = null;
    }
}
