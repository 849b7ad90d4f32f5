/*
 * Builds a per-frame snapshot of a seam-rift entity and draws the rift from that snapshot.
 * extractRenderState interpolates the open fraction, takes the lens shape for that fraction and
 * fixes an anchor on the frame together with its offset from the entity's render position. When
 * WorldSeamClient returns flaps for the entity, it also stores one flap snapshot per side. submit
 * moves into the anchor's space and draws the void fill when the shape has area, then the cloth,
 * hems and teeth only when flap snapshots exist.
 */
package com.milelor.fwip.client.absurd.worldseam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.portal.OutlineDraw;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamRiftEntity;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The seam-rift seen from outside: the void-fill silhouette of the opening,
 * the cloth flaps on either side with their hems, and the teeth along both
 * edges.
 */
public final class SeamRiftRenderer extends EntityRenderer<SeamRiftEntity, SeamRiftRenderer.State> {
  /**
   * Filled by extractRenderState and read only by submit and teeth; ox, oy, oz hold the anchor
   * minus the entity's render position, so translating by them moves drawing from entity space to
   * anchor space.
   */
  public static final class State extends EntityRenderState {
    @Nullable PortalFrame frame;
    @Nullable PortalShape shape;
    Vec3 origin = Vec3.ZERO;
    float ox, oy, oz;
    float open;
    double length;
    boolean warning;
    long time;
    /** The two cloth flaps, one per side; empty when the client has none. */
    final List<SeamDraw.Flap> flaps = new ArrayList<>();
  }

  public SeamRiftRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.shadowRadius = 0.0f;
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public boolean shouldRender(SeamRiftEntity e, Frustum frustum, double x, double y, double z, float pt) {
    // Culling tests the rift's own bounds rather than the entity's hitbox, so a rift wider than
    // its entity box is still drawn when only its outer part is in view.
    return frustum.isVisible(e.riftBounds());
  }

  @Override
  public void extractRenderState(SeamRiftEntity e, State s, float pt) {
    super.extractRenderState(e, s, pt);
    PortalFrame f = e.frame();
    s.frame = f;
    // Interpolated between the previous and current tick, e.g. openO 0.2, open 0.6 and pt 0.5 give
    // 0.4, and the lens shape is taken for that same fraction.
    s.open = Mth.lerp(pt, e.openO, e.open());
    s.shape = e.lens(s.open);
    // Length is the full width of the frame, and the anchor sits at local (halfW, 0, 0) on it.
    s.length = f.halfW() * 2;
    s.origin = f.fromLocal(f.halfW(), 0, 0);
    s.ox = (float) (s.origin.x - s.x);
    s.oy = (float) (s.origin.y - s.y);
    s.oz = (float) (s.origin.z - s.z);
    s.warning = e.warning();
    s.time = e.level().getGameTime();

    // Cleared first so snapshots from an earlier extraction into this state do not pile up past
    // the two sides.
    s.flaps.clear();
    WorldSeamClient.Flaps flaps = WorldSeamClient.rift(e);
    if (flaps != null) {
      for (int side = 0; side < 2; side++) {
        s.flaps.add(SeamDraw.snap(flaps, side, pt));
      }
    }
  }

  @Override
  public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    if (s.frame == null || s.shape == null) {
      return;
    }
    poseStack.pushPose();
    poseStack.translate(s.ox, s.oy, s.oz);
    if (!s.shape.empty()) {
      // Void fill of the opening, inset slightly.
      OutlineDraw.submit(poseStack, collector, RenderTypes.entityCutoutCull(SeamDraw.VOID),
          s.frame, s.shape, s.origin, -0.02, -1, LightCoordsUtil.pack(4, 0));
    }
    if (!s.flaps.isEmpty()) {
      SeamDraw.cloth(s.flaps, poseStack, collector);
      SeamDraw.hems(s.flaps, poseStack, collector);
      // Teeth reuse the entity's sampled light and outline colour, while the fill above uses a
      // fixed light.
      teeth(s, poseStack, collector, s.lightCoords);
    }
    poseStack.popPose();
    // Called after popPose so the base renderer submits in the untranslated entity pose.
    super.submit(s, poseStack, collector, camera);
  }

  /** Teeth along both edges, over the part of the length below the open fraction. */
  private static void teeth(State s, PoseStack poseStack,
                            SubmitNodeCollector collector, int light) {
    // There are about four teeth per block of length, with at least one, e.g. length 2.0 gives
    // total 8 and pitch 0.25.
    int total = Math.max(1, (int) Math.round(s.length * 4.0));
    double pitch = s.length / total;
    double openTo = s.open * s.length;
    // Index the flaps by side so each tooth can walk BOTH of its edges.
    SeamDraw.Flap[] front = new SeamDraw.Flap[2];
    for (SeamDraw.Flap f : s.flaps) {
      front[f.side] = f;
    }
    // Each tooth position draws on both sides, so nothing is drawn unless both sides have a flap.
    if (front[0] == null || front[1] == null) {
      return;
    }
    for (int q = 0; q < total; q++) {
      double centre = (q + 0.5) * pitch;
      // Only teeth whose centre lies below the open length are drawn: with length 2.0 and open
      // 0.5, openTo is 1.0, so centres 0.125 to 0.875 (four teeth) draw and 1.125 onward are
      // skipped.
      if (centre >= openTo) {
        continue;
      }

      // While warning, each tooth jitters by a hashed per-tick amount.
      float ch = 0;
      if (s.warning) {
        long h = s.time * 73856093L ^ q * 19349663L;
        // Four bits of the hash scale to a jitter between 0 and 0.035 in sixteen steps; it depends
        // only on game time and tooth index, so it changes once per tick.
        ch = (((h >>> 16) & 0xf) / 15f) * 0.035f;
      }

      for (int side = 0; side < 2; side++) {
        // The two sides are staggered a quarter pitch either way from the centre, e.g. pitch 0.25
        // puts them 0.0625 before and after it.
        double at = centre + (side == 0 ? -0.25 : 0.25) * pitch;
        SeamDraw.edgeTooth(front[side], at, s.length, ch, poseStack, collector, light,
            s.outlineColor);
      }
    }
  }

}
