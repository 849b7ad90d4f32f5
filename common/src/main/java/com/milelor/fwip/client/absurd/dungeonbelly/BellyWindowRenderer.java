/*
 * Draws exit and throat view blocks in two steps: extractRenderState copies the block kind,
 * facing, cell and, for throats, which sides have no matching throat neighbour, and submit draws
 * only from that copy. When the cell's link has a frame for this block kind and a picture exists,
 * the quad uses that picture at full brightness; otherwise it uses the tissue texture with world
 * light. An exit draws a 1 by 2 screen with a rim on all sides. Each throat draws its own slice of
 * the linked frame, so adjacent throats with the same facing piece together one picture, and each
 * draws a rim only on its free edges.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyContent;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDimension;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyExitBlock;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyThroatBlock;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyViewBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One renderer for both view blocks: the exit screen and the throat flap.
 * Both draw the cell's live picture at full brightness when one exists,
 * otherwise the bare tissue texture.
 */
public final class BellyWindowRenderer implements BlockEntityRenderer<BellyViewBlockEntity, BellyWindowRenderer.State> {

    /**
     * The context is not used; the renderer keeps no state of its own.
     */
    public BellyWindowRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static final class State extends BlockEntityRenderState {
        boolean exit;
        /**
         * NORTH stays in place when the block has neither FACING property.
         */
        Direction facing = Direction.NORTH;
        /**
         * Stays -1 outside the belly dimension, and submit then skips the link lookup entirely.
         */
        int cell = -1;
        // True where the neighbour on that side is not a throat with the same
        // facing; the rim is only drawn along those edges.
        boolean edgeL, edgeR, edgeD, edgeU;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BellyViewBlockEntity be, State s, float pt, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The base extraction supplies blockPos and lightCoords, which submit reads later.
        BlockEntityRenderer.super.extractRenderState(be, s, pt, camera, crumbling);
        BlockState st = be.getBlockState();
        s.exit = st.is((Block) BellyContent.EXIT.get());
        // The exit property is tried first, and the throat property only when the exit one is
        // absent.
        s.facing = st.hasProperty(BellyExitBlock.FACING)
                ? st.getValue(BellyExitBlock.FACING)
                : st.hasProperty(BellyThroatBlock.FACING)
                        ? st.getValue(BellyThroatBlock.FACING)
                        : Direction.NORTH;
        s.cell = be.getLevel() != null && BellyDimension.is(be.getLevel()) ? BellyDimension.cellAt(be.getBlockPos()) : -1;
        // Edges are computed only for throats; an exit's rim is always drawn on all four sides.
        if (!s.exit && be.getLevel() != null) {
            BlockPos p = be.getBlockPos();
            // For facing NORTH, left is EAST and right is WEST.
            var left = s.facing.getClockWise();
            var right = s.facing.getCounterClockWise();
            s.edgeL = !same(be, p.relative(left));
            s.edgeR = !same(be, p.relative(right));
            s.edgeD = !same(be, p.below());
            s.edgeU = !same(be, p.above());
        }
    }

    /**
     * Precondition: be is a throat with a non-null level, since its own FACING is read through the
     * throat property.
     */
    private static boolean same(BellyViewBlockEntity be, BlockPos p) {
        var n = be.getLevel().getBlockState(p);
        return n.is((Block) BellyContent.THROAT.get())
                && n.getValue(BellyThroatBlock.FACING) == be.getBlockState().getValue(BellyThroatBlock.FACING);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Missing cell, link, frame or picture each fall through to null, which selects the tissue
        // texture.
        BellyClientState.Link link = s.cell >= 0 ? BellyClientState.link(s.cell) : null;
        BellyFrame frame = link == null ? null : s.exit ? link.exit() : link.throat();
        Identifier pic = frame == null ? null : BellyViews.picture(s.exit ? BellyViews.Kind.EXIT : BellyViews.Kind.THROAT, s.cell);
        RenderType type = pic != null ? RenderTypes.text(pic) : RenderTypes.entityCutout(MouthLayer.THROAT);
        // 0xF000F0 packs block and sky light 15, so a picture ignores the world's light.
        int light = pic != null ? 0xF000F0 : s.lightCoords;
        BlockPos pos = s.blockPos;

        if (s.exit) {
            // The centre sits one block above the block's bottom centre, so the screen, which is
            // two blocks tall, spans from pos.y to pos.y + 2.
            Vec3 c = Vec3.atLowerCornerOf(pos).add(0.5, 1.0, 0.5);
            BellyFrame f = BellyFrame.vertical(c, s.facing, 0.5, 1.0);
            quad(poseStack, collector, type, f, pos, -0.5, -1.0, 0.5, 1.0, light, 0.0);
            rim(poseStack, collector, f, pos, s.lightCoords, true, true, true, true, EXIT_RIM, 0.18);
            return;
        }

        if (frame == null) {
            // No linked frame: draw the bare tissue flap.
            Vec3 c = Vec3.atCenterOf(pos).add(s.facing.getStepX() * 0.502, 0.0, s.facing.getStepZ() * 0.502);
            BellyFrame f = BellyFrame.vertical(c, s.facing, 0.5, 0.5);
            quad(poseStack, collector, RenderTypes.entityCutout(MouthLayer.THROAT), f, pos, -0.5, -0.5, 0.5, 0.5, s.lightCoords, 0.0);
            return;
        }

        // This block's share of the linked picture, found by mapping its face
        // centre into the linked frame.
        Vec3 fc = Vec3.atCenterOf(pos).add(s.facing.getStepX() * 0.502, 0.0, s.facing.getStepZ() * 0.502);
        Vec3 local = frame.toLocal(fc);
        quad(poseStack, collector, type, frame, pos, local.x - 0.5, local.y - 0.5, local.x + 0.5, local.y + 0.5, light, 0.0);
        // The rim is drawn around this block's own face, on its free edges.
        BellyFrame own = BellyFrame.vertical(fc, s.facing, 0.5, 0.5);
        rim(poseStack, collector, own, pos, s.lightCoords, s.edgeL, s.edgeR, s.edgeD, s.edgeU, THROAT_RIM, 0.14);
    }

    private static void quad(PoseStack poseStack, SubmitNodeCollector collector, RenderType type,
                             BellyFrame f, BlockPos pos, double x0, double y0, double x1, double y1, int light, double lift) {
        // Corners are made relative to the block's lower corner, because the pose stack is
        // positioned there when block entities are drawn.
        Vec3 origin = Vec3.atLowerCornerOf(pos);
        double hw = f.halfW(), hh = f.halfH();
        // Corners in the frame's local coordinates; UVs map the whole frame
        // onto 0..1, so a sub-rectangle shows the matching part of the picture.
        Vec3[] corners = {
                f.fromLocal(x0, y0, lift), f.fromLocal(x1, y0, lift),
                f.fromLocal(x1, y1, lift), f.fromLocal(x0, y1, lift)
        };
        // Example: x0 = -hw gives u 0 and x1 = hw gives u 1; the same rule maps y onto v.
        float[][] uv = {
                {(float) (0.5 + x0 / (2 * hw)), (float) (0.5 + y0 / (2 * hh))},
                {(float) (0.5 + x1 / (2 * hw)), (float) (0.5 + y0 / (2 * hh))},
                {(float) (0.5 + x1 / (2 * hw)), (float) (0.5 + y1 / (2 * hh))},
                {(float) (0.5 + x0 / (2 * hw)), (float) (0.5 + y1 / (2 * hh))},
        };
        // The frame is flat, so all four vertices share one normal.
        Vec3 n = f.normal();
        collector.submitCustomGeometry(poseStack, type, (pose, buf) -> {
            for (int i = 0; i < 4; i++) {
                Vec3 p = corners[i].subtract(origin);
                buf.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                        .setColor(0xFFFFFFFF)
                        .setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
            }
        });
    }

    // The rim: one strip per flagged edge. The bottom and top strips extend
    // into the corners where the side strip next to them is drawn too.
    private static void rim(PoseStack poseStack, SubmitNodeCollector collector, BellyFrame f, BlockPos pos, int light,
                            boolean l, boolean r, boolean d, boolean u, Identifier tex, double band) {
        Vec3 origin = Vec3.atLowerCornerOf(pos);
        double hw = f.halfW(), hh = f.halfH();
        double z = 0.012; // a hair off the face plane
        Vec3 n = f.normal();
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutoutCull(tex), (pose, buf) -> {
            // Example: with all edges flagged, hw 0.5 and band 0.14, the bottom strip spans x
            // -0.64 to 0.64 and covers both lower corners.
            if (d) strip(pose, buf, origin, n, light,
                    f.fromLocal(-hw - (l ? band : 0), -hh - band, z), f.fromLocal(hw + (r ? band : 0), -hh - band, z),
                    f.fromLocal(hw, -hh, z), f.fromLocal(-hw, -hh, z), (float) (2 * hw));
            // Each strip lists its outer edge first, which keeps every strip wound the same way,
            // with v 0 on the outside and v 1 against the face.
            if (u) strip(pose, buf, origin, n, light,
                    f.fromLocal(hw + (r ? band : 0), hh + band, z), f.fromLocal(-hw - (l ? band : 0), hh + band, z),
                    f.fromLocal(-hw, hh, z), f.fromLocal(hw, hh, z), (float) (2 * hw));
            // Side strips stay within ±hh, so they never overlap the corners that the bottom and
            // top strips fill.
            if (l) strip(pose, buf, origin, n, light,
                    f.fromLocal(-hw - band, hh, z), f.fromLocal(-hw - band, -hh, z),
                    f.fromLocal(-hw, -hh, z), f.fromLocal(-hw, hh, z), (float) (2 * hh));
            if (r) strip(pose, buf, origin, n, light,
                    f.fromLocal(hw + band, -hh, z), f.fromLocal(hw + band, hh, z),
                    f.fromLocal(hw, hh, z), f.fromLocal(hw, -hh, z), (float) (2 * hh));
        });
    }

    // One quad of the rim, u 0..length along the edge so the band texture
    // tiles along it, v 0..1 across the band.
    private static void strip(PoseStack.Pose pose, VertexConsumer buf, Vec3 origin, Vec3 n, int light,
                              Vec3 a, Vec3 b, Vec3 c, Vec3 d, float length) {
        Vec3[] p = {a, b, c, d};
        float[][] uv = {{0, 0}, {length, 0}, {length, 1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            Vec3 q = p[i].subtract(origin);
            buf.addVertex(pose, (float) q.x, (float) q.y, (float) q.z)
                    .setColor(0xFFFFFFFF)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // The geometry extends past the block's own cell (the exit screen reaches a block higher,
        // and the rims stick out by their band), so it keeps being submitted when the block itself
        // is off screen.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Measured in blocks; this is farther than the default range for block entities.
        return 96;
    }

    static final Identifier EXIT_RIM = Fwip.id("textures/entity/belly/exit_rim.png");
    static final Identifier THROAT_RIM = Fwip.id("textures/entity/belly/throat_rim.png");
}
