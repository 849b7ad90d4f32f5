/*
 * Turns the world seam's cloth simulation into render submissions. snap freezes one cloth side at
 * a partial tick into a Flap holding interpolated and rest particle positions, plus per-cell block
 * state, position and light. cloth and hems then submit custom geometry built from lists of those
 * Flaps, while edgeTooth and model place single zipper models through seamSpace basis poses.
 * Particles are indexed column-major as k = i*rows + j and cells as i*(rows-1) + j, and every
 * method here relies on that layout. Texture coordinates for block faces come from SeamFaces
 * layers, which cloth looks up per state and face.
 */
package com.milelor.fwip.client.absurd.worldseam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.portal.PortalFrame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class SeamDraw {
	private SeamDraw() {}

	static final Identifier ZIPPER = Fwip.id("textures/entity/world_seam/zipper.png");
	static final Identifier HEM = Fwip.id("textures/entity/world_seam/hem.png");
	static final Identifier VOID = Fwip.id("textures/entity/world_seam/void.png");

	/**
	 * Model ids resolved through FwipModels.get in model(); an id with no loaded model draws
	 * nothing.
	 */
	static final Identifier M_STOP = Fwip.id("world_seam/stop");
	static final Identifier M_TEETH = Fwip.id("world_seam/teeth");
	static final Identifier M_TOOTH = Fwip.id("world_seam/tooth");
	static final Identifier M_SLIDER = Fwip.id("world_seam/slider");
	static final Identifier M_TAB = Fwip.id("world_seam/tab");

	/** A flap frozen for one frame: interpolated particle positions, rest positions, and per-cell payload. */
	static final class Flap {
		/**
		 * cols and rows count particles, so a flap has (cols-1)*(rows-1) cells; a negative aSign
		 * switches on local texture mode.
		 */
		int cols, rows, side, aSign;
		/**
		 * Current particle positions as x,y,z triples at k*3. The rest positions have origin added
		 * before they are compared with block coordinates.
		 */
		float[] p;
		float[] rest;
		boolean[] drawn; // [cols-1][rows-1]
		BlockState[] states; // [(cols-1)*(rows-1)]
		BlockPos[] cells;
		/**
		 * Packed light per cell, indexed like states.
		 */
		int[] light;
		Direction face = Direction.UP;
		boolean local;
		PortalFrame frame;
		Vec3 origin = Vec3.ZERO;
	}

	/** Sample one cloth side at partial tick {@code pt}. */
	static Flap snap(WorldSeamClient.Flaps f, int side, float pt) {
		// The arrays are filled fresh or cloned, so later simulation ticks cannot change what this
		// frame draws.
		SeamCloth c = f.cloth[side];
		Flap s = new Flap();
		s.cols = c.cols;
		s.rows = c.rows;
		s.side = side;
		s.aSign = f.aSign;
		s.local = f.aSign < 0;
		s.frame = f.frame;
		s.origin = f.origin;
		int n = c.x.length;
		s.p = new float[n * 3];
		s.rest = new float[n * 3];
		for (int k = 0; k < n; k++) {
			s.p[k * 3] = c.ix(k, pt);
			s.p[k * 3 + 1] = c.iy(k, pt);
			s.p[k * 3 + 2] = c.iz(k, pt);
			s.rest[k * 3] = c.rx[k];
			s.rest[k * 3 + 1] = c.ry[k];
			s.rest[k * 3 + 2] = c.rz[k];
		}
		// A missing payload becomes an empty array, and the loop below then marks every cell
		// undrawn.
		s.states = f.state[side] == null ? new BlockState[0] : f.state[side].clone();
		s.cells = f.cell[side] == null ? new BlockPos[0] : f.cell[side].clone();
		s.light = f.light[side] == null ? new int[0] : f.light[side].clone();
		s.face = f.face;
		s.drawn = new boolean[(c.cols - 1) * (c.rows - 1)];
		for (int i = 0; i + 1 < c.cols; i++) {
			for (int j = 0; j + 1 < c.rows; j++) {
				// With cols=4 and rows=3, cell (2,1) maps to 2*2+1 = 5, the last of 6 cells.
				int ci = i * (c.rows - 1) + j;
				// A cell is drawn only when a non-null state exists for it, so a shorter state
				// array leaves the trailing cells undrawn.
				s.drawn[ci] = ci < s.states.length && s.states[ci] != null;
			}
		}
		return s;
	}

	static RenderType zipperType() {
		return RenderTypes.entityCutout(ZIPPER);
	}

	/**
	 * Apply a basis pose: +X along {@code x}, +Z along {@code z}, +Y their cross (z × x), with the origin moved to {@code p}.
	 */
	static void seamSpace(PoseStack poseStack, Vec3 x, Vec3 z, Vec3 p) {
		// With x=(1,0,0) and z=(0,0,1), y = z × x = (0,1,0), which keeps the basis right-handed.
		Vec3 y = z.cross(x);
		// JOML's sixteen-float constructor is column-major, so x, y and z become the basis columns
		// and p the translation.
		Matrix4f m = new Matrix4f((float) x.x, (float) x.y, (float) x.z, 0,
			(float) y.x, (float) y.y, (float) y.z, 0,
			(float) z.x, (float) z.y, (float) z.z, 0,
			(float) p.x, (float) p.y, (float) p.z, 1);
		poseStack.mulPose(m);
	}

	/** Submits a zipper model centred in X/Y with the cutout zipper render type; does nothing if the model is missing. */
	static void model(Identifier id, PoseStack poseStack, SubmitNodeCollector collector, int light, int outline) {
		FwipModel model = FwipModels.get(id);
		if (model == null) return;
		// Centres the model's unit square on the pose origin in X and Y and leaves Z unchanged.
		poseStack.translate(-0.5f, -0.5f, 0);
		model.submit(poseStack, collector, zipperType(), null, false, null,
			light, OverlayTexture.NO_OVERLAY, -1, outline);
	}

	static Vec3 pt(Flap f, int i, int j) {
		// With rows=5, particle (2,3) has k = 13 and its floats at 39..41.
		int k = (i * f.rows + j) * 3;
		return new Vec3(f.p[k], f.p[k + 1], f.p[k + 2]);
	}

	/**
	 * Draws one tooth on the flap's boundary edge at {@code along}, lifted by {@code chatter} along the face normal.
	 * Returns false if the cell there is not drawn.
	 */
	static boolean edgeTooth(Flap f, double along, double length, float chatter,
		PoseStack poseStack, SubmitNodeCollector collector, int light, int outline) {
		// Maps distance along the edge to a fractional column: along=1.5, length=3 and cols=7 give
		// c=3, i0=3, t=0.
		double c = along / length * (f.cols - 1);
		// Clamping keeps i0+1 valid; along == length gives c = cols-1, which clamps to cols-2 with
		// t=1 and lands on the last particle.
		int i0 = Math.min(f.cols - 2, Math.max(0, (int) Math.floor(c)));
		// Checks the row-0 cell of column i0, which is the cell touching the edge.
		if (!f.drawn[i0 * (f.rows - 1)]) return false;
		float t = (float) (c - i0);
		Vec3 p0 = pt(f, i0, 0), p1 = pt(f, i0 + 1, 0);
		Vec3 p = p0.lerp(p1, t);
		Vec3 tangent = p1.subtract(p0);
		// Points from the edge row toward row 1, so it runs across the flap into the cloth.
		Vec3 in = pt(f, i0, 1).lerp(pt(f, i0 + 1, 1), t).subtract(p);
		// A collapsed edge or row still counts as drawn but places no tooth.
		if (tangent.lengthSqr() < 1e-10 || in.lengthSqr() < 1e-10) return true;
		tangent = tangent.normalize();
		in = in.normalize();
		Vec3 nf = tangent.cross(in).normalize();
		Vec3 front = f.frame.normal();
		// Turns the normal toward the frame's front, unless the flap's inward direction points
		// strongly against it (dot ≤ -0.5), as when the flap folds back.
		if (nf.dot(front) < 0 && in.dot(front) > -0.5) nf = nf.scale(-1);
		Vec3 x = tangent;
		// seamSpace makes +Y = nf × x, so this choice keeps the model's +Y pointing away from the
		// cloth, off the edge.
		if (nf.cross(x).dot(in) > 0) x = x.scale(-1);
		poseStack.pushPose();
		seamSpace(poseStack, x, nf, p.add(nf.scale(chatter)));
		model(M_TOOTH, poseStack, collector, light, outline);
		poseStack.popPose();
		return true;
	}

	/**
	 * Draws the flaps' block faces, two-sided and tinted: a cutout pass, plus a translucent pass when any layer needs one.
	 */
	static void cloth(List<Flap> flaps, PoseStack poseStack, SubmitNodeCollector collector) {
		if (flaps.isEmpty()) return;
		// The cutout pass is always submitted; a layer-less flap simply adds no vertices.
		collector.submitCustomGeometry(poseStack, RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS),
			(pose, buf) -> {
				for (Flap f : flaps) clothLayers(f, pose, buf, false);
			});
		// Scans every drawn state's cached layers, so the translucent pass is only submitted when
		// at least one layer needs it.
		boolean anyTranslucent = false;
		for (Flap f : flaps)
			for (BlockState st : f.states)
				if (st != null)
					for (SeamFaces.Layer l : SeamFaces.layers(st, f.face)) anyTranslucent |= l.translucent();
		if (anyTranslucent) {
			collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS),
				(pose, buf) -> {
					for (Flap f : flaps) clothLayers(f, pose, buf, true);
				});
		}
	}

	private static void clothLayers(Flap f, PoseStack.Pose pose, VertexConsumer buf, boolean translucent) {
		// Tint lookup needs a level; without one this pass draws nothing.
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		for (int i = 0; i + 1 < f.cols; i++) {
			for (int j = 0; j + 1 < f.rows; j++) {
				int ci = i * (f.rows - 1) + j;
				if (!f.drawn[ci]) continue;
				BlockState st = f.states[ci];
				List<SeamFaces.Layer> layers = SeamFaces.layers(st, f.face);
				int light = f.light[ci];
				BlockPos cell = f.cells[ci];

				// The cell's displaced parallelogram: one normal keeps every layer of the cell moving as a rigid plate.
				int k00 = i * f.rows + j, k10 = (i + 1) * f.rows + j, k11 = (i + 1) * f.rows + j + 1, k01 = i * f.rows + j + 1;
				float ax = f.p[k10 * 3] - f.p[k00 * 3], ay = f.p[k10 * 3 + 1] - f.p[k00 * 3 + 1], az = f.p[k10 * 3 + 2] - f.p[k00 * 3 + 2];
				float bx = f.p[k01 * 3] - f.p[k00 * 3], by = f.p[k01 * 3 + 1] - f.p[k00 * 3 + 1], bz = f.p[k01 * 3 + 2] - f.p[k00 * 3 + 2];
				if (ax * ax + ay * ay + az * az < 1e-9f) { // degenerate edge: use the opposite edge
					ax = f.p[k11 * 3] - f.p[k01 * 3];
					ay = f.p[k11 * 3 + 1] - f.p[k01 * 3 + 1];
					az = f.p[k11 * 3 + 2] - f.p[k01 * 3 + 2];
				}
				float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
				float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				// A cell whose normal has collapsed is skipped entirely.
				if (l < 1e-9f) continue;
				nx /= l;
				ny /= l;
				nz /= l; // current normal
				// The rest normal against the frame normal decides which side is up whatever the cut's winding.
				Vec3 front = f.frame.normal();
				float rax = f.rest[k10 * 3] - f.rest[k00 * 3], ray = f.rest[k10 * 3 + 1] - f.rest[k00 * 3 + 1], raz = f.rest[k10 * 3 + 2] - f.rest[k00 * 3 + 2];
				if (rax * rax + ray * ray + raz * raz < 1e-9f) {
					rax = f.rest[k11 * 3] - f.rest[k01 * 3];
					ray = f.rest[k11 * 3 + 1] - f.rest[k01 * 3 + 1];
					raz = f.rest[k11 * 3 + 2] - f.rest[k01 * 3 + 2];
				}
				float rbx = f.rest[k01 * 3] - f.rest[k00 * 3], rby = f.rest[k01 * 3 + 1] - f.rest[k00 * 3 + 1], rbz = f.rest[k01 * 3 + 2] - f.rest[k00 * 3 + 2];
				float rnx = ray * rbz - raz * rby, rny = raz * rbx - rax * rbz, rnz = rax * rby - ray * rbx;
				// When the rest normal faces away from the front, the normal is inverted here and
				// quad also reverses the winding.
				boolean flip = rnx * front.x + rny * front.y + rnz * front.z < 0;
				if (flip) {
					nx = -nx;
					ny = -ny;
					nz = -nz;
				}
				int layerIndex = 0;
				for (SeamFaces.Layer layer : layers) {
					// Layers belonging to the other pass are skipped but still counted, so each
					// layer gets the same lift in both passes.
					if (layer.translucent() != translucent) {
						layerIndex++;
						continue;
					}
					int tint = f.local ? SeamFaces.tint(level, st, cell, layer) : SeamFaces.tint(level, st, cell, layer);
					// Separates stacked layers against z-fighting: the third layer (index 2) sits
					// 0.003 off the plate.
					float lift = 0.0015f * layerIndex;
					quad(f, pose, buf, layer, cell, k00, k10, k11, k01, nx, ny, nz, lift, tint, light, flip, false, i, j);
					// The back face reuses the corners with the normal negated, 82% brightness and
					// reversed winding, which makes the cloth two-sided under culling.
					quad(f, pose, buf, layer, cell, k00, k10, k11, k01, -nx, -ny, -nz, lift, shade(tint, 0.82f), light, flip, true, i, j);
					layerIndex++;
				}
			}
		}
	}

	static int shade(int argb, float f) {
		// Scales each colour channel and keeps alpha: 0xFF648CC8 at 0.82 gives R 82, G 114, B 164,
		// so 0xFF5272A4.
		int r = (int) ((argb >> 16 & 255) * f), g = (int) ((argb >> 8 & 255) * f), b = (int) ((argb & 255) * f);
		return argb & 0xff000000 | r << 16 | g << 8 | b;
	}

	private static void quad(Flap f, PoseStack.Pose pose, VertexConsumer buf, SeamFaces.Layer layer, BlockPos cell,
		int k00, int k10, int k11, int k01, float nx, float ny, float nz, float lift, int color, int light, boolean flip, boolean backSide,
		int ci, int cj) {
		// Exactly one of flip and backSide reverses the corner order by swapping k10 and k01, so
		// the culled face points along the given normal.
		boolean reverse = flip ^ backSide;
		TextureAtlasSprite sp = layer.sprite();
		// A sprite may store U0 > U1, so min and max give the clamping bounds.
		float uLo = Math.min(sp.getU0(), sp.getU1()), uHi = Math.max(sp.getU0(), sp.getU1());
		float vLo = Math.min(sp.getV0(), sp.getV1()), vHi = Math.max(sp.getV0(), sp.getV1());
		double ox = f.origin.x, oy = f.origin.y, oz = f.origin.z;
		// In local mode the texture is anchored at the frame-local cell containing the cell's rest midpoint.
		double cellX = 0, cellY = 0;
		if (f.local) {
			// Averages the rest diagonal k00–k11 and adds origin to reach world space, then
			// flooring in frame space picks the anchoring cell.
			Vec3 mid = f.frame.toLocal(new Vec3((f.rest[k00 * 3] + f.rest[k11 * 3]) * 0.5 + ox,
				(f.rest[k00 * 3 + 1] + f.rest[k11 * 3 + 1]) * 0.5 + oy,
				(f.rest[k00 * 3 + 2] + f.rest[k11 * 3 + 2]) * 0.5 + oz));
			cellX = Math.floor(mid.x);
			cellY = Math.floor(mid.y);
		}
		for (int q = 0; q < 4; q++) {
			int k = switch (q) {
				case 0 -> k00;
				case 1 -> reverse ? k01 : k10;
				case 2 -> k11;
				default -> reverse ? k10 : k01;
			};
			// The lift follows the normal passed in, so the back face is pushed to the opposite
			// side.
			float x = f.p[k * 3] + nx * lift, y = f.p[k * 3 + 1] + ny * lift, z = f.p[k * 3 + 2] + nz * lift;
			float a, b;
			if (f.local) {
				// frame-local rest position relative to the anchored cell
				Vec3 l = f.frame.toLocal(new Vec3(f.rest[k * 3] + ox, f.rest[k * 3 + 1] + oy, f.rest[k * 3 + 2] + oz));
				a = clamp01((float) (l.x - cellX));
				b = clamp01((float) (l.y - cellY));
			} else {
				// Offsets of the rest vertex from the cell's block corner, clamped to 0..1, then
				// projected onto the face's two tangential axes.
				float lx = clamp01((float) (f.rest[k * 3] + ox - cell.getX()));
				float ly = clamp01((float) (f.rest[k * 3 + 1] + oy - cell.getY()));
				float lz = clamp01((float) (f.rest[k * 3 + 2] + oz - cell.getZ()));
				a = SeamFaces.faceA(f.face, lx, ly, lz);
				b = SeamFaces.faceB(f.face, lx, ly, lz);
			}
			float u = Math.max(uLo, Math.min(uHi, layer.u(a, b))); // keep the strip inside its own sprite
			float v = Math.max(vLo, Math.min(vHi, layer.v(a, b)));
			buf.addVertex(pose, x, y, z).setColor(color).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
		}
	}

	static float clamp01(float v) {
		return Math.max(0, Math.min(1, v));
	}

	/**
	 * The seam's hem: strips over the first two rows of each drawn column along the flap's edge.
	 */
	static void hems(List<Flap> flaps, PoseStack poseStack, SubmitNodeCollector collector) {
		if (flaps.isEmpty()) return;
		collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentCull(HEM), (pose, buf) -> {
			for (Flap f : flaps) {
				for (int i = 0; i + 1 < f.cols; i++) {
					// Row-0 cell of column i, the one on the seam edge.
					int ci = i * (f.rows - 1);
					if (!f.drawn[ci]) continue;
					int light = f.light[ci];
					// The texture repeats every 8 columns: column 10 uses u from 2/8 to 3/8.
					float u0 = (i % 8) / 8f, u1 = ((i % 8) + 1) / 8f; // hem texture tiles along the seam
					// The two rows take v 0..0.5 and 0.5..1; a flap with only two particle rows
					// gets just the first strip.
					for (int j = 0; j < 2 && j + 1 < f.rows; j++) {
						hemCell(f, pose, buf, i, j, u0, u1, j / 2f, (j + 1) / 2f, light);
					}
				}
			}
		});
	}

	private static void hemCell(Flap f, PoseStack.Pose pose, VertexConsumer buf, int i, int j,
		float u0, float u1, float v0, float v1, int light) {
		int k00 = i * f.rows + j, k10 = (i + 1) * f.rows + j, k11 = (i + 1) * f.rows + j + 1, k01 = i * f.rows + j + 1;
		float ax = f.p[k10 * 3] - f.p[k00 * 3], ay = f.p[k10 * 3 + 1] - f.p[k00 * 3 + 1], az = f.p[k10 * 3 + 2] - f.p[k00 * 3 + 2];
		float bx = f.p[k01 * 3] - f.p[k00 * 3], by = f.p[k01 * 3 + 1] - f.p[k00 * 3 + 1], bz = f.p[k01 * 3 + 2] - f.p[k00 * 3 + 2];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// A cell with no area draws no hem.
		if (l < 1e-9f) return;
		nx /= l;
		ny /= l;
		nz /= l;
		for (int side = 0; side < 2; side++) {
			float s = side == 0 ? 1 : -1;
			float lift = 0.004f * s; // each hem side sits just off the cloth: +n on one face, -n on the other
			// The second side winds the corners reversed so it faces the other way.
			int[] order = side == 1 ? new int[]{k00, k01, k11, k10} : new int[]{k00, k10, k11, k01};
			for (int k : order) {
				// Recovers the grid position from k to choose the UV corner: with rows=5, k=13
				// gives (2,3).
				int ii = k / f.rows, jj = k % f.rows;
				float uu = ii == i ? u0 : u1, vv = jj == j ? v0 : v1;
				buf.addVertex(pose, f.p[k * 3] + nx * lift, f.p[k * 3 + 1] + ny * lift, f.p[k * 3 + 2] + nz * lift)
					.setColor(0xFFFFFFFF).setUv(uu, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx * s, ny * s, nz * s);
			}
		}
	}

	static float clamp(float f) {
		// Same 0..1 clamp as clamp01.
		return Math.max(0, Math.min(1, f));
	}

	/** easeOutBack: overshoots 1 then settles back. */
	static float backOut(float t) {
		// backOut(0) = 1 - 2.70158 + 1.70158 = 0 and backOut(1) = 1, while t=0.8 gives about
		// 1.046, the overshoot.
		float c1 = 1.70158f, c3 = c1 + 1f;
		float u = t - 1;
		return 1 + c3 * u * u * u + c1 * u * u;
	}
}
