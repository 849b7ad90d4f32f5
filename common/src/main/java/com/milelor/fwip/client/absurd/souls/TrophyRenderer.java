package com.milelor.fwip.client.absurd.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.trap2.FrozenMobs;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyBlock;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Draws a trophy: the defeated mob's frozen model in a gold finish on top of the plinth (when
 *  {@link FrozenMobs} has a living render state for it), and its name engraved on the front plate,
 *  wrapped and scaled to fit. */
public final class TrophyRenderer implements BlockEntityRenderer<TrophyBlockEntity, TrophyRenderer.State> {

    /** Texture the frozen mob is drawn with. */
    private static final Identifier GOLD = Fwip.id("textures/entity/absurd_souls/gold_finish.png");
    /** Height of the plinth top, in blocks above the base. */
    private static final float TOP = 0.625f;
    /** Engraved plaque footprint on the name face, in pixels, for the text fit. */
    private static final float PLATE_W = 7.2f, PLATE_H = 4.4f;

    public TrophyRenderer(BlockEntityRendererProvider.Context ctx) {}

    public static final class State extends BlockEntityRenderState {
        @Nullable TrophyData data;
        Direction facing = Direction.NORTH;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(TrophyBlockEntity be, State s, float partial, Vec3 camera, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partial, camera, crumbling);
        s.data = be.data();
        BlockState bs = be.getBlockState();
        // A block state without the facing property draws as if facing north.
        s.facing = bs.hasProperty(TrophyBlock.FACING) ? bs.getValue(TrophyBlock.FACING) : Direction.NORTH;
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector col, CameraRenderState cam) {
        TrophyData d = s.data;
        // Nothing, not even the name, is drawn until the block entity has trophy data.
        if (d == null) return;
        pose.pushPose();
        pose.translate(0.5f, 0.0f, 0.5f);
        // turn the plinth to face the way it was placed
        pose.rotate(Axis.YP.rotationDegrees(-s.facing.toYRot() + 180f));
        // Mob (only when a living frozen state exists): stands on the plinth top, shrunk to fit.
        FrozenMobs.Frozen f = FrozenMobs.get(d.mob(), null);
        if (f != null && f.state() instanceof LivingEntityRenderState st) {
            EntityRenderer r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(st);
            if (r instanceof LivingEntityRenderer lr) {
                pose.pushPose();
                pose.translate(0f, TOP, 0f);
                float ms = 0.25f;
                // Footprint at the base 0.25 scale is the larger of the width and 60% of the
                // height, measured against 0.8 blocks. The 0.05 floor keeps a zero-sized mob from
                // dividing by zero. Width 4 gives 1.0, so fit is 0.8 and the scale drops to 0.2;
                // width 2, height 3 gives 0.5 and fit 1.6, so nothing changes.
                float fit = 0.8f / Math.max(0.05f, Math.max(f.width() * ms, f.height() * ms * 0.6f));
                if (fit < 1f) ms *= fit; // only shrink mobs that would overflow the top
                pose.scale(ms, ms, ms);
                float bodyWas = st.bodyRot; // the cached state is reused: mutate, draw, restore
                st.bodyRot = 180f;
                st.yRot = 0f; st.xRot = 0f;  // upright: no leftover yaw/pitch
                st.walkAnimationSpeed = 0.0f; // freeze the gait
                SoulsDraw.model(lr, st, pose, col, RenderTypes.entityCutout(GOLD), s.lightCoords,
                        OverlayTexture.NO_OVERLAY, -1);
                st.bodyRot = bodyWas;
                pose.popPose();
            }
        }
        // Name on the front plate, wrapped by length and scaled to fit the plaque.
        Font font = Minecraft.getInstance().font;
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = plateLines(font, d.name());
        // Starting at 1 keeps the divide below finite for a zero-width name. The list is never
        // empty, because splitForPlate returns either the one-line list or a non-empty split.
        float widest = 1.0f;
        for (FormattedCharSequence l : lines) widest = Math.max(widest, font.width(l));
        pose.pushPose();
        pose.translate(0f, 0.34375f, -0.346875f);
        // Plaque-fit: shrink to fit BOTH the widest line and all the stacked line heights.
        float scale = Math.min(PLATE_W / 16.0f / widest, PLATE_H / 16.0f / (lines.size() * (float) font.lineHeight));
        pose.rotate(Axis.YP.rotationDegrees(180.0f));
        // The negative Y turns the font's downward-growing rows upright.
        pose.scale(scale, -scale, scale);
        float totalH = lines.size() * (float) font.lineHeight;
        // Centres the stacked lines on the plate origin; each line is then drawn one line height
        // lower than the last.
        float top = -totalH / 2.0f + 0.5f;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence l = lines.get(i);
            float x = -font.width(l) / 2.0f;
            col.submitText(pose, x, top + i * font.lineHeight, l, false, Font.DisplayMode.POLYGON_OFFSET,
                    s.lightCoords, 0xFF3A2A0C, 0, 0);
        }
        pose.popPose();
        pose.popPose();
    }

    /** Cached line-wrap per name, so the text isn't re-wrapped every frame. */
    private static final java.util.Map<net.minecraft.network.chat.Component, java.util.List<FormattedCharSequence>> LINES = new java.util.HashMap<>();

    private static java.util.List<FormattedCharSequence> plateLines(Font font, net.minecraft.network.chat.Component name) {
        java.util.List<FormattedCharSequence> hit = LINES.get(name);
        if (hit != null) return hit;
        // The whole map is cleared once it passes 64 entries, so it never holds more than 65
        // names.
        if (LINES.size() > 64) LINES.clear(); // keep the cache bounded
        java.util.List<FormattedCharSequence> wrapped = splitForPlate(font, name);
        LINES.put(name, wrapped);
        return wrapped;
    }

    private static java.util.List<FormattedCharSequence> splitForPlate(Font font, net.minecraft.network.chat.Component name) {
        // Long names wrap into 2–3 lines, but only when wrapping buys a noticeably bigger size.
        // Split into n lines at a width ≈ total/n (never narrower than the longest word); keep a
        // split only if it fits the plaque better than one line.
        int total = Math.max(1, font.width(name));
        java.util.List<FormattedCharSequence> best = java.util.List.of(name.getVisualOrderText());
        float bestScale = Math.min(PLATE_W / total, PLATE_H / (float) font.lineHeight);
        int word = 1; for (String w : name.getString().split(" ")) word = Math.max(word, font.width(w));
        for (int n = 2; n <= 3; n++) {
            // The wrap width is a share of the total plus 6 pixels, but never below the longest
            // word plus one. A total of 120 gives 66 for two lines and 46 for three; a 50-pixel
            // word raises both to 51.
            int wrap = Math.max(net.minecraft.util.Mth.ceil((float) total / n) + 6, word + 1);
            java.util.List<FormattedCharSequence> lines = font.split(name, wrap);
            if (lines.isEmpty() || lines.size() > n) continue;
            int widest = 1; for (FormattedCharSequence l : lines) widest = Math.max(widest, font.width(l));
            float scale = Math.min(PLATE_W / widest, PLATE_H / (lines.size() * (float) font.lineHeight));
            // A split replaces the current choice only if its scale is more than 5% larger. These
            // scales are in pixels rather than blocks, which is fine because they are only
            // compared with each other.
            if (scale > bestScale * 1.05f) { best = lines; bestScale = scale; }
        }
        return best;
    }
}
