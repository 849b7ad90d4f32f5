// Stand-in for Minecraft's SubmitNodeStorage: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

/** Keeps every submitted node of a frame in a list, tagged with its order bucket and a copy of the pose. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    public final List<Node> nodes = new ArrayList<>();

    /** One submitted thing: its bucket, the pose at submit time, its render type (if any) and the payload. */
    public record Node(int order, PoseStack.Pose pose, @Nullable RenderType renderType, Object payload) {
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new Bucket(order);
    }

    public void clear() {
        this.nodes.clear();
    }

    private void add(int order, PoseStack poseStack, @Nullable RenderType type, Object payload) {
        this.nodes.add(new Node(order, poseStack.last().copy(), type, payload));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
            SubmitNodeCollector.CustomGeometryRenderer renderer) {
        this.order(0).submitCustomGeometry(poseStack, renderType, renderer);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int color, @Nullable TextureAtlasSprite sprite, int outlineColor) {
        this.order(0).submitModel(model, state, poseStack, renderType, lightCoords, overlayCoords, color, sprite,
                outlineColor);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, @Nullable TextureAtlasSprite sprite) {
        this.order(0).submitModelPart(part, poseStack, renderType, lightCoords, overlayCoords, sprite);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext displayContext, int lightCoords,
            int overlayCoords, int outlineColor) {
        this.order(0).submitItem(poseStack, stack, displayContext, lightCoords, overlayCoords, outlineColor);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        this.order(0).submitText(poseStack, x, y, text, dropShadow, displayMode, lightCoords, color, backgroundColor,
                outlineColor);
    }

    @Override
    public void submitNameTag(PoseStack poseStack, @Nullable Vec3 attachment, int offsetY, Component name,
            boolean seeThrough, int lightCoords, CameraRenderState camera) {
        this.order(0).submitNameTag(poseStack, attachment, offsetY, name, seeThrough, lightCoords, camera);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor) {
        this.order(0).submitMovingBlock(poseStack, state, outlineColor);
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
            float lineWidth, boolean seeThrough) {
        this.order(0).submitShapeOutline(poseStack, shape, renderType, color, lineWidth, seeThrough);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress,
            boolean seeThrough) {
        this.order(0).submitBreakingBlockModel(poseStack, parts, progress, seeThrough);
    }

    /** The collector for one order bucket: records into the storage's list. */
    private final class Bucket implements OrderedSubmitNodeCollector {
        private final int order;

        Bucket(int order) {
            this.order = order;
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                SubmitNodeCollector.CustomGeometryRenderer renderer) {
            add(this.order, poseStack, renderType, renderer);
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                int lightCoords, int overlayCoords, int color, @Nullable TextureAtlasSprite sprite, int outlineColor) {
            add(this.order, poseStack, renderType, new ModelFeatureRenderer.Submit<>(poseStack.last().copy(), model, state,
                    renderType, lightCoords, overlayCoords, color, sprite, outlineColor));
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                int overlayCoords, @Nullable TextureAtlasSprite sprite) {
            // Only the part and render type are kept, and light, overlay and sprite are dropped;
            // Minecraft's storage keeps them so it can draw the part.
            add(this.order, poseStack, renderType, part);
        }

        @Override
        public void submitItem(PoseStack poseStack, ItemStack stack, ItemDisplayContext displayContext,
                int lightCoords, int overlayCoords, int outlineColor) {
            // Only a copy of the stack is kept, with no render type, and display context, light,
            // overlay and outline colour are dropped, unlike Minecraft's storage.
            add(this.order, poseStack, null, stack.copy());
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
            // Only the text is kept, and its position, colours, light, shadow and display mode are
            // dropped; Minecraft's storage keeps them so it can draw the text.
            add(this.order, poseStack, null, text);
        }

        @Override
        public void submitNameTag(PoseStack poseStack, @Nullable Vec3 attachment, int offsetY, Component name,
                boolean seeThrough, int lightCoords, CameraRenderState camera) {
            // Only the name is kept, and attachment, offset, light, see-through flag and camera
            // are dropped, unlike in Minecraft.
            add(this.order, poseStack, null, name);
        }

        @Override
        public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int outlineColor) {
            add(this.order, poseStack, null, state);
        }

        @Override
        public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
                float lineWidth, boolean seeThrough) {
            // Colour, line width and see-through flag are dropped, and only the shape and render
            // type are kept.
            add(this.order, poseStack, renderType, shape);
        }

        @Override
        public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress,
                boolean seeThrough) {
            add(this.order, poseStack, null, parts);
        }
    }
}
