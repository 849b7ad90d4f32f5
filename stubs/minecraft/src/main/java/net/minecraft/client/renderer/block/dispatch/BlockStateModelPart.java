// Stand-in for Minecraft's BlockStateModelPart: only what this mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

/** One baked piece of a block model: its quads per cull face, and those with none (null). */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction face);
}
