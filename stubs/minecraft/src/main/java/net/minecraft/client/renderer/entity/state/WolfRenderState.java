// Stand-in for Minecraft's WolfRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class WolfRenderState extends LivingEntityRenderState {
    public boolean isAngry;
    public @Nullable Identifier texture;
}
