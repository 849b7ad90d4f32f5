package com.milelor.fwip.client.render;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.debug.DebugOverlay;
import com.milelor.fwip.client.speech.SpeechBubbles;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.stuck.StuckDart;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Everything a renderer needs that the game would throw away, kept per
 * mob.
 * <p>
 * This class wires the render-state pipeline: the extractor below copies
 * each entity's dart/pull state into an {@link EntityVisual} attached to
 * the entity's render state, and the renderers only read from that.
 * Visuals are created the moment any state exists for the mob (including
 * blowgun use) and are evicted once a mob has been unseen and idle for
 * more than 40 ticks, or unseen for more than 1200 ticks.
 * <p>
 * Animation inputs are captured once, at the interpolation fraction the
 * frame is being extracted at.
 */
public final class ClientVisuals {
	private ClientVisuals() {
	}

	/**
	 * Keyed by entity id. Entries are added only in extract and removed only by tick eviction or
	 * on logout.
	 */
	private static final Int2ObjectOpenHashMap<EntityVisual> VISUALS = new Int2ObjectOpenHashMap<>();
	private static int tickCounter;

	public static void init() {
		FwipClient.addRenderStateExtractor(ClientVisuals::extract);
		FwipClient.onClientTick(mc -> tick());
		FwipClient.onLogout(VISUALS::clear);
	}

	/** The visual for {@code entityId}, if the mob has any interesting state. */
	public static @Nullable EntityVisual get(int entityId) {
		return VISUALS.get(entityId);
	}

	// -- extraction ---------------------------------------------------------

	static void extract(Entity entity, EntityRenderState state, float partialTicks) {
		// Non-living entities never get a visual, and their render state is left untouched.
		if (!(entity instanceof LivingEntity living)) return;
		int id = entity.getId();
		EntityVisual v = VISUALS.get(id);
		// A new visual is made only when there is something to show: stored state, a blowgun
		// wind-up, the debug overlay or a speech bubble.
		if (v == null) {
			// Blowgun use counts too: the wind-up starts before any dart exists.
			if (!ClientState.hasAny(id) && !usingBlowgun(living) && !DebugOverlay.enabled()
				&& !SpeechBubbles.active(id)) return;
			VISUALS.put(id, v = new EntityVisual(id));
		}
		refresh(v, living, partialTicks);
		((FwipRenderStateHolder) state).fwip$setVisual(v);
	}

	private static boolean usingBlowgun(LivingEntity e) {
		return e.isUsingItem() && e.getUseItem().getItem() instanceof BlowgunItem;
	}

	private static void refresh(EntityVisual v, LivingEntity e, float partialTick) {
		v.type = e.getType();
		v.stuck = ClientState.stuck(v.id);
		v.pull = ClientState.pullOf(v.id);
		v.partialTick = partialTick;
		v.ageInTicks = e.tickCount + partialTick;
		v.bodyYaw = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
		v.bbWidth = e.getBbWidth();
		v.bbHeight = e.getBbHeight();
		v.entityScale = e.getScale();
		// Stamped on every extraction, so eviction in tick counts only ticks during which the mob
		// was not extracted.
		v.lastSeenTick = tickCounter;
		v.usingBlowgun = usingBlowgun(e);
		// Ramps 0..1 over HOLD_TICKS and stays 0 underwater. With HOLD_TICKS 20 and 10 ticks used
		// at partial 0.5, it is 10.5 / 20 = 0.525. The max(1, ...) keeps a zero or negative
		// setting from dividing by zero.
		v.longBreath = v.usingBlowgun && !e.isEyeInFluid(FluidTags.WATER)
			? Math.min(1, (e.getTicksUsingItem() + partialTick) / Math.max(1, CoreValues.LongBreath.HOLD_TICKS.i()))
			: 0;

		ClientState.PullAnim pull = v.pull;
		if (pull != null) {
			// A new serial clears hasAim, so updateAim re-picks the arm for this pull.
			if (pull.serial() != v.pullSerial) { // a fresh pull: aim it from scratch
				v.pullSerial = pull.serial();
				v.hasAim = false;
			}
			StuckDart dart = ClientState.dart(pull.target(), pull.serial());
			updateAim(v, e, pull, dart, partialTick);
			v.lastPhase = pull.phase();
			v.lastProgress = pull.progress(partialTick);
			v.lastPullLeftArm = v.pullLeftArm;
			// Refilled on every pulling frame, so the release countdown only starts once the pull
			// clears.
			v.releaseTicks = EntityVisual.RELEASE_TICKS;
			// The dart is shown in the hand only while the pull says so.
			v.held = dart != null && StuckDartLayer.showsInHand(pull, partialTick) ? dart : null;
		} else {
			v.held = null;
			// Reset so a later pull is not matched against this serial's arm choice.
			v.pullSerial = -1;
		}
	}

	/**
	 * Captures the aim line - where the thread comes from, in the puller's
	 * body-local space - at the extraction interpolation fraction.
	 * <p>
	 * When the dart sits in another entity, the line is measured on that
	 * host and re-expressed in the puller's frame via interpolated world
	 * positions and body yaws.
	 */
	private static void updateAim(EntityVisual v, LivingEntity puller, ClientState.PullAnim p,
								  @Nullable StuckDart dart, float pt) {
		// With no dart, the previous aim and arm choice stay as they were.
		if (dart == null) return;
		double yaw = Math.toRadians(dart.localYaw());
		double pitch = Math.toRadians(dart.localPitch());
		double fx = Math.cos(pitch) * Math.sin(yaw);
		double fy = Math.sin(pitch);
		double fz = Math.cos(pitch) * Math.cos(yaw);
		// The aim point sits this far back from the wound, along the dart's facing.
		double back = 0.4125;

		LivingEntity body = puller;
		if (p.target() != puller.getId()) {
			Minecraft mc = Minecraft.getInstance();
			Entity host = mc.level == null ? null : mc.level.getEntity(p.target());
			// If the host is absent this frame, the aim keeps its last value.
			if (!(host instanceof LivingEntity hostLiving)) return; // nothing to measure against for a frame
			body = hostLiving;
		}

		Vec3 wound = dart.woundLocal(body.getScale());
		double lx = wound.x - fx * back, ly = wound.y - fy * back, lz = wound.z - fz * back;
		if (body != puller) {
			// host-local -> world (interpolated) -> puller-local
			double hy = Math.toRadians(Mth.rotLerp(pt, body.yBodyRotO, body.yBodyRot));
			double c = Math.cos(hy), s = Math.sin(hy);
			double wx = Mth.lerp(pt, body.xo, body.getX()) + lx * c - lz * s;
			double wy = Mth.lerp(pt, body.yo, body.getY()) + ly;
			double wz = Mth.lerp(pt, body.zo, body.getZ()) + lx * s + lz * c;
			double py = Math.toRadians(v.bodyYaw);
			double pc = Math.cos(py), ps = Math.sin(py);
			double ox = wx - Mth.lerp(pt, puller.xo, puller.getX());
			double oy = wy - Mth.lerp(pt, puller.yo, puller.getY());
			double oz = wz - Mth.lerp(pt, puller.zo, puller.getZ());
			// This rotates the world offset by minus the puller's yaw, the inverse of the
			// host-to-world rotation above.
			lx = ox * pc + oz * ps;
			ly = oy;
			lz = -ox * ps + oz * pc;
		}

		// The arm is chosen only on the first aim of a pull, so it cannot flip mid-pull as lx
		// drifts.
		boolean first = !v.hasAim;
		v.aimLocal.set((float) lx, (float) ly, (float) lz);
		v.aimPart = dart.part();
		v.hasAim = true;
		if (first) {
			boolean leftArm = switch (dart.part()) {
				case LEFT_ARM, LEFT_WING -> false;
				case RIGHT_ARM, RIGHT_WING -> true;
				// A dart in a left limb is pulled with the right arm and vice versa. Other parts
				// go by side, with a 0.02 dead zone where serial parity breaks the tie, so the
				// same dart always gets the same arm.
				default -> lx > 0.02 || (Math.abs(lx) <= 0.02 && (dart.serial() & 1) == 0);
			};
			v.pullLeftArm = leftArm;
		}
	}

	// -- maintenance --------------------------------------------------------

	private static void tick() {
		tickCounter++;
		// The tick counter still advances while the map is empty.
		if (VISUALS.isEmpty()) return;
		for (ObjectIterator<EntityVisual> it = VISUALS.values().iterator(); it.hasNext(); ) {
			EntityVisual v = it.next();
			// Blends keep ticking for unseen mobs, so they are current when the mob reappears.
			v.tick(ClientState.visual(v.id, "fwip:asleep") > 0);
			int unseen = tickCounter - v.lastSeenTick;
			// Quiet mobs go after 40 unseen ticks. Anything unseen for more than 1200 ticks goes
			// regardless of state.
			if ((unseen > 40 && v.idle() && !ClientState.hasAny(v.id)) || unseen > 1200) {
				it.remove();
			}
		}
	}
}
