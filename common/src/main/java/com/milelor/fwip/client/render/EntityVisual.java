package com.milelor.fwip.client.render;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.pull.PullPhase;
import com.milelor.fwip.stuck.BodyPart;
import com.milelor.fwip.stuck.StuckDart;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Per-mob client-side render data: the inputs the renderers use, with every
 * interpolated quantity captured once at extraction.
 * <p>
 * Created lazily at extraction and evicted once a target has been out of
 * view and shows nothing ({@link ClientVisuals}). Owns the animation
 * machinery: the sleep-blink blend and the pull release blend.
 */
public final class EntityVisual {
	public final int id;

	/** The entity's type. */
	public net.minecraft.world.entity.@Nullable EntityType<?> type;

	/** Stuck darts on this mob. */
	public List<StuckDart> stuck = List.of();

	/** The mob's pull state, or null. */
	public ClientState.@Nullable PullAnim pull;

	/** This frame's interpolation factor. */
	public float partialTick;

	// Snapshot inputs of the other animation systems, captured at extraction.
	public float ageInTicks;
	public float bodyYaw;
	/**
	 * These defaults apply until the first refresh.
	 */
	public float bbWidth = 0.6F;
	public float bbHeight = 1.8F;
	public float entityScale = 1;
	public float longBreath;
	public boolean usingBlowgun;

	/**
	 * The aim line in the puller's body-local space: where the thread comes
	 * from, captured at extraction.
	 */
	public final Vector3f aimLocal = new Vector3f();
	public boolean hasAim;
	public BodyPart aimPart = BodyPart.BODY;

	/** The dart shown in the puller's hand during the pull, or null. */
	public @Nullable StuckDart held;

	/** Last tick this entity was extracted - drives eviction. */
	public int lastSeenTick;

	/** Model scale for the current frame's pose. */
	public float modelScale = 1;

	/**
	 * The pass's view transform and camera position, used to turn view-space
	 * positions back into world positions.
	 */
	private final Matrix4f passView = new Matrix4f();
	private final org.joml.Matrix4f passViewInverse = new org.joml.Matrix4f();
	private boolean passKnown;
	private boolean passInverted; // the inverse is computed once, on first use this pass
	private double passX, passY, passZ;

	public void passOrigin(org.joml.Matrix4fc view, double cameraX, double cameraY, double cameraZ) {
		passView.set(view);
		// A new view invalidates the cached inverse.
		passInverted = false;
		passX = cameraX;
		passY = cameraY;
		passZ = cameraZ;
		passKnown = true;
	}

	/** A view-space position as a world position, or null before the
	 *  first {@link #passOrigin}. */
	public net.minecraft.world.phys.@Nullable Vec3 passToWorld(org.joml.Vector3fc p) {
		if (!passKnown) return null;
		if (!passInverted) {
			// Inverted at most once per pass. Later calls reuse the inverse.
			passView.invert(passViewInverse);
			passInverted = true;
		}
		// The view is camera-relative, so the camera position is added back.
		Vector3f w = passViewInverse.transformPosition(p, new Vector3f());
		return new net.minecraft.world.phys.Vec3(passX + w.x, passY + w.y, passZ + w.z);
	}

	/** Per-dart bind state, by serial. */
	final Int2ObjectMap<StuckBinding> bindings = new Int2ObjectOpenHashMap<>();

	// Sleep: 0 awake -> 1 asleep, blended with an eased envelope.
	float sleep, sleepO;
	boolean sleepTarget; // the direction of the current blend
	// Pull release: the pose blends back over RELEASE_TICKS.
	PullPhase lastPhase = PullPhase.NONE;
	float lastProgress;
	int releaseTicks;
	boolean lastPullLeftArm;
	/** How long the eased blend keeps driving after {@code pull} clears. */
	public static final int RELEASE_TICKS = 6;
	/** Arm choice for the current pull. */
	public boolean pullLeftArm;
	/** Identity of the pull {@link #pullLeftArm} was computed for. */
	int pullSerial = -1;

	EntityVisual(int id) {
		this.id = id;
	}

	// -- lifecycle: blend animation -----------------------------------------

	/** The sleep blink at the frame's interpolation fraction. */
	public float sleepAmount() {
		// Interpolates between last tick's value and this tick's value.
		float v = sleepO + (sleep - sleepO) * partialTick;
		if (v <= 0) return 0;
		if (v >= 1) return 1;
		// Closing gets a springy overshoot; opening eases in and out
		return sleepTarget ? Ease.outBack(v, 1.2F) : Ease.inOutCubic(v);
	}

	/** Ticks the blend: 14-tick close, 10-tick open. */
	void tick(boolean asleepNow) {
		sleepO = sleep;
		sleepTarget = asleepNow;
		// 1/14 reaches fully asleep in 14 ticks, and 1/10 reaches awake in 10.
		float step = asleepNow ? 1 / 14F : 1 / 10F;
		sleep = asleepNow ? Math.min(1, sleep + step) : Math.max(0, sleep - step);
		// Counts down to 0. refresh refills it while a pull exists.
		if (releaseTicks > 0) releaseTicks--;
	}

	/** True while the sleep blend is above zero. */
	public boolean sleeping() {
		// sleepO is checked too, so the last frame of reopening still interpolates.
		return sleep > 0 || sleepO > 0;
	}

	/** 0..1: 1 while pulling, easing back to 0 over the release ticks. */
	public float pullBlend() {
		if (pull != null) return 1;
		if (releaseTicks <= 0) return 0;
		// With releaseTicks 3 at partial 0.5, fade is 2.5 / 6 ≈ 0.42 before easing. The max(0,
		// ...) clamps the result if partialTick passes releaseTicks.
		float fade = (releaseTicks - partialTick) / (float) RELEASE_TICKS;
		return Ease.inOutCubic(Math.max(0, fade));
	}

	/** The phase the aim/lift should follow: live pull, else the release. */
	PullPhase blendPhase() {
		// After the pull ends, the last phase is kept so the release blends from the same pose.
		return pull != null ? pull.phase() : lastPhase;
	}

	/** Where serial {@code serial}'s dart is pinned, for the debug overlay
	 *  ("?" before it has ever been bound). */
	public String boundPart(int serial) {
		StuckBinding b = bindings.get(serial);
		return b == null ? "?" : b.partName();
	}

	/** Whether the visual can be evicted (given the caller's grace). */
	boolean idle() {
		// This only says that nothing shows. The caller still applies its unseen-tick grace.
		return stuck.isEmpty() && pull == null && !usingBlowgun && !sleeping()
			&& releaseTicks <= 0 && held == null;
	}

}
