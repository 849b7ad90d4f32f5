// Stand-in for NeoForge's RenderLevelStageEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** A stage of level rendering finished. */
public abstract class RenderLevelStageEvent extends Event {
    /** The translucent blocks were drawn, into {@code renderPass} when one is still open. */
    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        private final @Nullable RenderPass renderPass;

        public AfterTranslucentBlocks(@Nullable RenderPass renderPass) {
            this.renderPass = renderPass;
        }

        public @Nullable RenderPass getRenderPass() {
            return renderPass;
        }
    }
}
