// Stand-in for Minecraft's FeatureRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Turns a frame's submitted nodes into draws, bucket by bucket in order. */
public class FeatureRenderDispatcher {
    private final ModelFeatureRenderer modelFeatureRenderer = new ModelFeatureRenderer();

    /** Takes the storage's nodes, sorted by order bucket; closing the frame empties the storage. */
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) {
        List<SubmitNodeStorage.Node> nodes = storage.nodes.stream()
                .sorted(Comparator.comparingInt(SubmitNodeStorage.Node::order)).toList();
        return new PreparedFrame(this, storage, nodes);
    }

    /**
     * Runs every node of the frame: models are posed, and they and custom geometry write their vertices into a scratch
     * buffer; the vertices are then dropped, as there is no GPU pass to draw them.
     */
    public static void renderAllFeatures(RenderPass pass, PreparedFrame frame) {
        try (ByteBufferBuilder scratch = new ByteBufferBuilder(1 << 12)) {
            for (SubmitNodeStorage.Node node : frame.nodes) {
                BufferBuilder buffer = new BufferBuilder(scratch, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
                if (node.payload() instanceof ModelFeatureRenderer.Submit<?> submit) {
                    frame.dispatcher.modelFeatureRenderer.render(submit, buffer);
                } else if (node.payload() instanceof SubmitNodeCollector.CustomGeometryRenderer geometry) {
                    geometry.render(node.pose(), buffer);
                }
                buffer.build();
            }
        }
    }

    public static final class PreparedFrame implements AutoCloseable {
        private final FeatureRenderDispatcher dispatcher;
        private final SubmitNodeStorage storage;
        private final List<SubmitNodeStorage.Node> nodes;

        PreparedFrame(FeatureRenderDispatcher dispatcher, SubmitNodeStorage storage, List<SubmitNodeStorage.Node> nodes) {
            this.dispatcher = dispatcher;
            this.storage = storage;
            this.nodes = nodes;
        }

        @Override
        public void close() {
            this.storage.clear();
        }
    }
}
