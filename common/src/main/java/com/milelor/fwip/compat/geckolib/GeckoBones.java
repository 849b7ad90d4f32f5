package com.milelor.fwip.compat.geckolib;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.stuck.BoneProviders;
import com.milelor.fwip.client.stuck.NonVanillaStuckDarts;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.stuck.BodyPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * {@link BoneProviders.Provider} for GeckoLib models. Bone data is derived from the model's rest
 * pose and cached per entity and per {@link BakedGeoModel} in weak-keyed synchronized maps.
 */
public final class GeckoBones implements BoneProviders.Provider {

	private GeckoBones() {}

	private static final GeckoBones INSTANCE = new GeckoBones();

	private static final Map<Entity, EntityBonesImpl> BY_ENTITY = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<BakedGeoModel, RestPose> REST = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Makes init idempotent; repeated calls do not register the provider twice.
	 */
	private static boolean initialized;

	public static void init() {
		if (initialized) return;
		initialized = true;
		BoneProviders.register(INSTANCE);
		NonVanillaStuckDarts.register();
		FwipCompat.activated("geckolib", "bone lookup + per-bone attachments on GeckoLib entity renderers");
	}

	@Override public String id() { return "geckolib"; }

	@Override public BoneProviders.@Nullable EntityBones bones(Entity entity) {
		return BY_ENTITY.get(entity);
	}

	/**
	 * Returns the entity's cached bones, rebuilding them when the model or the scale has changed.
	 * Called from {@link FwipGeoLayer#preRender}.
	 */
	static EntityBonesImpl update(Entity entity, BakedGeoModel model, float totalScale) {
		EntityBonesImpl cur = BY_ENTITY.get(entity);
		// The model is compared by identity. Changes in scale of up to 1e-4 are ignored so that
		// float noise does not rebuild the cache every frame.
		if (cur == null || cur.model != model || Math.abs(cur.scale - totalScale) > 1.0e-4f) {
			// RestPose is built once per model instance and shared by every entity using that
			// model. The new instance starts with an empty position cache.
			cur = new EntityBonesImpl(model, REST.computeIfAbsent(model, RestPose::new), totalScale);
			BY_ENTITY.put(entity, cur);
		}
		return cur;
	}

	static @Nullable EntityBonesImpl cached(Entity entity) {
		return BY_ENTITY.get(entity);
	}

	/** Entity-local point to model space: x and z negated, all axes divided by the scale. */
	static Vector3f toModel(Vec3 local, float scale, Vector3f out) {
		// Example: local (1, 2, 3) at scale 2 gives model (-0.5, 1, -1.5).
		return out.set(
				(float) (-local.x / scale),
				(float) ( local.y / scale),
				(float) (-local.z / scale));
	}

	/** Rest-pose per-bone chain matrices — computed once per {@link BakedGeoModel}. */
	static final class RestPose {

		final List<String> names;
		final Map<String, Vector3f> pivots = new HashMap<>();
		final Map<String, Matrix4f> chain = new HashMap<>();
		final Map<String, Matrix4f> chainInverse = new HashMap<>();
		final Map<String, Boolean> hasCubes = new HashMap<>();
		final Map<String, String> byNormalized = new HashMap<>();
		final Map<BodyPart, String> named = new EnumMap<>(BodyPart.class);

		RestPose(BakedGeoModel model) {
			List<String> names = new ArrayList<>();
			PoseStack ps = new PoseStack();
			for (GeoBone b : model.topLevelBones()) walk(b, ps, names);
			this.names = List.copyOf(names);

			// For each body part, the first candidate name present in this model wins.
			for (Map.Entry<BodyPart, List<String>> e : BoneProviders.NAMES.entrySet()) {
				for (String candidate : e.getValue()) {
					String bone = byNormalized.get(candidate);
					if (bone != null) {
						named.put(e.getKey(), bone);
						break;
					}
				}
			}
		}

		private void walk(GeoBone bone, PoseStack ps, List<String> names) {
			names.add(bone.name());
			// When two bones normalize to the same name, the first one in depth-first order keeps
			// the entry.
			byNormalized.putIfAbsent(BoneProviders.normalize(bone.name()), bone.name());
			ps.pushPose();

			// Pivots are in sixteenths of a block. A pivot of 8 becomes 0.5.
			float px = bone.pivotX() / 16f, py = bone.pivotY() / 16f, pz = bone.pivotZ() / 16f;
			// The pivot is transformed by the parent chain only, before this bone's own rotation
			// is pushed.
			pivots.put(bone.name(), ps.last().pose().transformPosition(px, py, pz, new Vector3f()));
			hasCubes.put(bone.name(), bone instanceof CuboidGeoBone c && c.cubes.length > 0);

			// Apply the bone's base rotation about its pivot.
			ps.translate(px, py, pz);
			// The rotation is applied in Z, Y, X order. A bone with no base rotation keeps its
			// parent's matrix unchanged.
			if (bone.baseRotZ() != 0 || bone.baseRotY() != 0 || bone.baseRotX() != 0)
				ps.rotate(new Quaternionf().rotationZYX(bone.baseRotZ(), bone.baseRotY(), bone.baseRotX()));
			ps.translate(-px, -py, -pz);

			Matrix4f m = new Matrix4f(ps.last().pose());
			chain.put(bone.name(), m);
			// invertAffine holds because the chain is built only from translations and rotations.
			chainInverse.put(bone.name(), new Matrix4f(m).invertAffine());

			for (GeoBone child : bone.children()) walk(child, ps, names);
			ps.popPose();
		}
	}

	static final class EntityBonesImpl implements BoneProviders.EntityBones {

		final BakedGeoModel model;
		final RestPose rest;
		final float scale;

		private final Map<String, Vec3> positionCache = new HashMap<>();

		EntityBonesImpl(BakedGeoModel model, RestPose rest, float scale) {
			this.model = model;
			this.rest = rest;
			// A near-zero or negative scale is replaced by 1, so toModel and 1/scale never divide
			// by zero.
			this.scale = scale <= 1.0e-4f ? 1f : scale;
		}

		@Override public List<String> boneNames() { return rest.names; }

		@Override public @Nullable String boneFor(BodyPart part) {
			return rest.named.get(part);
		}

		@Override public @Nullable String nearestBone(Vec3 localPoint) {
			// Prefers the nearest bone that has cubes, falling back to the nearest bone of any kind.
			Vector3f m = GeckoBones.toModel(localPoint, scale, new Vector3f());
			String best = null, bestAny = null;
			float bestD = Float.MAX_VALUE, bestAnyD = Float.MAX_VALUE;
			for (Map.Entry<String, Vector3f> e : rest.pivots.entrySet()) {
				float d = e.getValue().distanceSquared(m);
				if (d < bestAnyD) { bestAnyD = d; bestAny = e.getKey(); }
				// A bone missing from hasCubes counts as having no cubes.
				if (Boolean.TRUE.equals(rest.hasCubes.get(e.getKey())) && d < bestD) { bestD = d; best = e.getKey(); }
			}
			// Null is returned only when the model has no bones.
			return best != null ? best : bestAny;
		}

		@Override public @Nullable Vec3 bonePosition(String bone) {
			// Rest-pose pivot converted back to entity-local space, cached per bone.
			synchronized (positionCache) {
				Vec3 cached = positionCache.get(bone);
				if (cached != null) return cached;
				Vector3f p = rest.pivots.get(bone);
				if (p == null) return null;
				// This is the inverse of toModel. Pivot (-0.5, 1, -1.5) at scale 2 gives (1, 2,
				// 3).
				Vec3 v = new Vec3(-p.x * scale, p.y * scale, -p.z * scale);
				positionCache.put(bone, v);
				return v;
			}
		}

		@Override public @Nullable Matrix4f attachTransform(String bone, Vec3 point, Vec3 direction) {
			Matrix4f inv = rest.chainInverse.get(bone);
			if (inv == null) return null;
			// Point and direction go to model space (x and z negated) and then into the bone's local frame.
			Vector3f p = inv.transformPosition(GeckoBones.toModel(point, scale, new Vector3f()));
			Vector3f d = inv.transformDirection(new Vector3f(
					-(float) direction.x, (float) direction.y, -(float) direction.z));
			// A zero direction defaults to -Z so that normalize does not produce NaN.
			if (d.lengthSquared() < 1.0e-8f) d.set(0, 0, -1);
			d.normalize();
			// The attachment's -Z axis is rotated onto the direction. Scaling by 1/scale undoes
			// the renderer's scale, so the attachment keeps its entity-space size.
			return new Matrix4f().translation(p)
					.rotate(new Quaternionf().rotationTo(0, 0, -1, d.x, d.y, d.z))
					.scale(1f / scale);
		}

	}

}
