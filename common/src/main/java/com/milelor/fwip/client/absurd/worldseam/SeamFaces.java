package com.milelor.fwip.client.absurd.worldseam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The baked face layers a block state shows on one face, cached per state and face.
 *
 * <p>Each quad on the face becomes an affine map from the face's two tangential coordinates to atlas UV. Blocks
 * without a usable quad fall back to one layer carrying the particle sprite.</p>
 */
final class SeamFaces {
	private SeamFaces() {}

	/** One block face layer: its sprite, affine UV maps u/v over tangential coordinates (a, b), tint index and translucency. */
	record Layer(TextureAtlasSprite sprite, float ua, float ub, float u0,
				 float va, float vb, float v0, int tintIndex, boolean translucent) {
		float u(float a, float b) {
			return ua * a + ub * b + u0;
		}

		float v(float a, float b) {
			return va * a + vb * b + v0;
		}
	}

	/** Tangential coordinates on a face: the two axes other than the normal. */
	static float faceA(Direction face, float lx, float ly, float lz) {
		return face.getAxis() == Direction.Axis.X ? lz : lx;
	}

	static float faceB(Direction face, float lx, float ly, float lz) {
		return face.getAxis() == Direction.Axis.Y ? lz : ly;
	}

	/** Cache key: one block state seen through one face. */
	private record Key(BlockState state, Direction face) {}

	/**
	 * Entries stay until clear(), and the map has no synchronisation.
	 */
	private static final Map<Key, List<Layer>> CACHE = new HashMap<>();

	static void clear() {
		CACHE.clear();
	}

	/** The layers {@code state} shows on {@code face}, built on first use. */
	static List<Layer> layers(BlockState state, Direction face) {
		return CACHE.computeIfAbsent(new Key(state, face), k -> build(k.state(), k.face()));
	}

	private static List<Layer> build(BlockState state, Direction face) {
		List<Layer> out = new ArrayList<>();
		BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
		List<BlockStateModelPart> parts = new ArrayList<>();
		// A fixed seed makes every build pick the same model variant, so cached layers stay
		// consistent.
		model.collectParts(RandomSource.create(42L), parts);
		// Prefer the face's culled quads; fall back to unculled quads facing the same way.
		for (BlockStateModelPart part : parts) {
			for (BakedQuad q : part.getQuads(face)) addQuad(out, q, face);
		}
		if (out.isEmpty()) {
			for (BlockStateModelPart part : parts) {
				for (BakedQuad q : part.getQuads(null)) {
					// Unculled quads count only when their direction matches the face.
					if (q.direction() == face) addQuad(out, q, face);
				}
			}
		}
		if (out.isEmpty()) {
			TextureAtlasSprite s = model.particleMaterial().sprite();
			float du = s.getU1() - s.getU0(), dv = s.getV1() - s.getV0();
			// NORTH and EAST mirror the a axis, so the particle texture reads the same way from
			// outside. Starting v at V1 with -dv puts b=0 at the sprite's bottom edge.
			boolean flipA = face == Direction.NORTH || face == Direction.EAST;
			out.add(new Layer(s,
				flipA ? -du : du, 0, flipA ? s.getU1() : s.getU0(),
				0, -dv, s.getV1(),
				-1, false));
		}
		return out;
	}

	private static void addQuad(List<Layer> out, BakedQuad q, Direction face) {
		float[] a = new float[4], b = new float[4], u = new float[4], v = new float[4];
		for (int i = 0; i < 4; i++) {
			Vector3fc p = q.position(i);
			a[i] = faceA(face, p.x(), p.y(), p.z());
			b[i] = faceB(face, p.x(), p.y(), p.z());
			long uv = q.packedUV(i);
			u[i] = UVPair.unpackU(uv);
			v[i] = UVPair.unpackV(uv);
		}
		// The affine map is solved from vertices 0, 1 and 2 by Cramer's rule. Vertex 3 is taken to
		// lie on the same plane map.
		float da1 = a[1] - a[0], db1 = b[1] - b[0], da2 = a[2] - a[0], db2 = b[2] - b[0];
		float det = da1 * db2 - da2 * db1;
		if (Math.abs(det) < 1e-6f) return; // a degenerate face with no area to sample
		float du1 = u[1] - u[0], du2 = u[2] - u[0], dv1 = v[1] - v[0], dv2 = v[2] - v[0];
		float ua = (du1 * db2 - du2 * db1) / det, ub = (da1 * du2 - da2 * du1) / det;
		float va = (dv1 * db2 - dv2 * db1) / det, vb = (da1 * dv2 - da2 * dv1) / det;
		// Re-root at the quad's tangential min corner and scale by its extent, so 0..1 spans the quad's UVs.
		float amin = Math.min(Math.min(a[0], a[1]), Math.min(a[2], a[3]));
		float amax = Math.max(Math.max(a[0], a[1]), Math.max(a[2], a[3]));
		float bmin = Math.min(Math.min(b[0], b[1]), Math.min(b[2], b[3]));
		float bmax = Math.max(Math.max(b[0], b[1]), Math.max(b[2], b[3]));
		// Scaling by the quad's extent makes a=0..1 cover the whole quad. For example, a quad over
		// a 0.25..0.75 has sa=0.5. The 0.001 floor keeps a thin quad from flattening the map to
		// zero.
		float sa = Math.max(0.001f, amax - amin), sb = Math.max(0.001f, bmax - bmin);
		float u0 = u[0] + ua * (amin - a[0]) + ub * (bmin - b[0]);
		float v0 = v[0] + va * (amin - a[0]) + vb * (bmin - b[0]);
		var m = q.materialInfo();
		out.add(new Layer(m.sprite(),
			ua * sa, ub * sb, u0,
			va * sa, vb * sb, v0,
			m.tintIndex(), m.layer() == ChunkSectionLayer.TRANSLUCENT));
	}

	/** The layer's tint at a block position, or opaque white when it has none. */
	static int tint(Level level, BlockState state, BlockPos pos, Layer layer) {
		// A negative index means untinted; the fallback layer uses -1.
		if (layer.tintIndex() < 0) return 0xFFFFFFFF;
		BlockTintSource src = Minecraft.getInstance().getBlockColors().getTintSource(state, layer.tintIndex());
		if (src == null) return 0xFFFFFFFF;
		int c = level instanceof BlockAndTintGetter g ? src.colorInWorld(state, g, pos) : src.color(state);
		// Tint sources give RGB, so alpha is forced opaque.
		return 0xff000000 | c;
	}

	/**
	 * Air counts as no state.
	 */
	static @Nullable BlockState stateOrNull(@Nullable BlockState s) {
		return s == null || s.isAir() ? null : s;
	}
}
