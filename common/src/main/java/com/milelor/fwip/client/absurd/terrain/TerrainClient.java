/*
 * Client-side wiring and state for terrain effects. init registers particle providers, renderers,
 * pose hooks, fx handlers and tick and logout callbacks, and installs the RubberPatch and
 * RubberWorldDart client hooks. Each rubber patch reports itself through patchTick, which records
 * it and caches its dents, while fx handlers add ripples keyed by patch id; dents, ripples and
 * patchStrength expose this data to package code. tick drops data for patches that are removed or
 * in another level, and runs the grab input: sneak plus a fresh use press on a patch edge sends a
 * pull start, and releasing or losing the patch sends a stop.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.terrain.AbsurdTerrain;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.MoonwalkDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberPatch;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberPullPayload;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberWorldDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipNetwork;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TerrainClient {
	private TerrainClient() {
	}

	/**
	 * Patches in order of first report, without duplicates; tick prunes entries that are removed
	 * or belong to another level.
	 */
	static final List<RubberPatch> PATCHES = new ArrayList<>();
	/**
	 * start is the client game time when the ripple was added, and amp is its strength.
	 */
	record Ripple(double x, double z, long start, float amp) {
	}

	/**
	 * Ripple lists keyed by patch entity id, each capped at 8 with the oldest dropped first.
	 */
	private static final Int2ObjectMap<List<Ripple>> RIPPLES = new Int2ObjectOpenHashMap<>();
	/**
	 * Latest dents snapshot per patch id, replaced on every patchTick while a RubberWorldDart
	 * instance exists.
	 */
	private static final Int2ObjectMap<List<RubberWorldDart.Dent>> DENTS = new Int2ObjectOpenHashMap<>();
	private static boolean grabbing;

	public static void init() {
		FwipClientHooks hooks = FwipClientHooks.INSTANCE;
		hooks.registerParticleProvider(AbsurdTerrain.PANIC_SWEAT, TerrainParticles::sweat);
		hooks.registerParticleProvider(AbsurdTerrain.PANIC_STEAM, TerrainParticles::steam);
		hooks.registerParticleProvider(AbsurdTerrain.DOMINO_PUFF, TerrainParticles::dominoPuff);
		hooks.registerParticleProvider(AbsurdTerrain.DOMINO_DAZE, TerrainParticles::daze);
		hooks.registerParticleProvider(AbsurdTerrain.RUBBER_SPLAT, TerrainParticles::splat);
		hooks.registerParticleProvider(AbsurdTerrain.MOONWALK_DUST, TerrainParticles::dust);
		hooks.registerParticleProvider(AbsurdTerrain.STAR_TWINKLE_PARTICLE, TerrainParticles::twinkle);
		hooks.registerParticleProvider(AbsurdTerrain.STARDUST, TerrainParticles::stardust);
		hooks.registerParticleProvider(AbsurdTerrain.METEOR_SPARK, TerrainParticles::spark);
		hooks.registerParticleProvider(AbsurdTerrain.IMPACT_FLASH, TerrainParticles::impactFlash);
		hooks.registerParticleProvider(AbsurdTerrain.SWORD_EMBER, TerrainParticles::swordEmber);
		hooks.registerParticleProvider(AbsurdTerrain.SWORD_SPARK, TerrainParticles::swordSpark);
		hooks.registerParticleProvider(AbsurdTerrain.SWORD_MOTE, TerrainParticles::swordMote);
		hooks.registerEntityRenderer(StarSword.TYPE, StarSwordRenderer::new);
		hooks.registerEntityRenderer(RubberWorldDart.PATCH, RubberPatchRenderer::new);
		hooks.registerEntityRenderer(ConstellationDart.STAR, ConstellationStarRenderer::new);
		hooks.registerEntityRenderer(ConstellationDart.ARROW, StarArrowRenderer::new);
		hooks.registerEntityRenderer(ConstellationDart.HOUND, StarHoundRenderer::new);
		hooks.registerEntityRenderer(ConstellationDart.FROG, StarFrogRenderer::new);
		hooks.registerEntityRenderer(ConstellationDart.DEBRIS, MeteorDebrisRenderer::new);
		hooks.registerEntityRenderer(AbsurdTerrain.COMIC_POP, ComicPopRenderer::new);
		hooks.registerBlockEntityRenderer(MoonwalkDart.SLIDE_ENTITY, MoonwalkSlideRenderer::new);
		hooks.addLayerToEveryLivingRenderer(TreadmillLayer::create);
		ModelPoseHooks.addBodyTransform(TerrainPoses::bodyTransform);
		ModelPoseHooks.addPartPose(TerrainPoses::partPose);
		FwipClient.addRenderStateExtractor(TerrainPoses::extract);
		ClientFx.register(RubberWorldDart.FX_RIPPLE, TerrainClient::ripple);
		ClientFx.register(RubberWorldDart.FX_BOING, TerrainClient::boing);
		ClientFx.register(RubberWorldDart.FX_LAUNCH, TerrainClient::launch);
		ClientFx.register(MoonwalkDart.FX_STEP, TerrainClient::moonwalkStep);
		ClientFx.register(ConstellationDart.FX_SUMMON, TerrainClient::summon);
		ClientFx.register(ConstellationDart.FX_FIZZLE, TerrainClient::fizzle);
		MeteorFx.init();
		SwordClient.init();
		RubberPatch.clientTick = TerrainClient::patchTick;
		// RubberWorldDart reads the current grab state through this supplier instead of the field
		// itself.
		RubberWorldDart.clientGrabbing = () -> grabbing;

		FwipClient.onClientTick(TerrainClient::tick);
		// Logout wipes every static map and the grab state, so ids from the previous session do
		// not carry over.
		FwipClient.onLogout(TerrainClient::clear);
		TerrainSelfTest.init();
		ConstellationSelfTest.init();
	}

	private static void clear() {
		PATCHES.clear();
		RIPPLES.clear();
		DENTS.clear();
		grabbing = false;
		// -1 marks that no patch is grabbed.
		grabbed = -1;
	}

	private static void patchTick(RubberPatch p) {
		// The hook runs repeatedly for the same patch, so the linear contains check keeps the list
		// free of duplicates.
		if (!PATCHES.contains(p)) PATCHES.add(p);
		RubberWorldDart d = RubberWorldDart.get();
		// With no RubberWorldDart instance the previous dents stay cached.
		if (d != null) DENTS.put(p.getId(), d.dents(p));
	}

	static List<RubberWorldDart.Dent> dents(RubberPatch p) {
		List<RubberWorldDart.Dent> l = DENTS.get(p.getId());
		// Unknown ids get an empty immutable list, so callers can iterate without a null check.
		return l == null ? List.of() : l;
	}

	static List<Ripple> ripples(int patch) {
		List<Ripple> l = RIPPLES.get(patch);
		return l == null ? List.of() : l;
	}

	static float patchStrength(RubberPatch p, float pt) {
		// Fades in over the first 10 ticks of age and out over the last 20 of life, taking the
		// smaller of the two: tickCount 5 with partial tick 0 and life 40 gives min(0.5, 1) = 0.5.
		float in = Mth.clamp((p.tickCount + pt) / 10f, 0f, 1f);
		float out = Mth.clamp((p.life() - pt) / 20f, 0f, 1f);
		return Math.min(in, out);
	}

	private static void addRipple(ClientLevel level, int patch, double x, double z, float amp) {
		List<Ripple> l = RIPPLES.computeIfAbsent(patch, k -> new ArrayList<>());
		// Entries sit in insertion order, so index 0 is the oldest ripple.
		if (l.size() >= 8) l.remove(0);
		l.add(new Ripple(x, z, level.getGameTime(), amp));
	}

	private static void ripple(ClientLevel level, DartFxPayload fx) {
		// data 5 gives 0.08; data 15 or more is capped at 0.18, and a negative value is floored at
		// 0.03.
		float amp = Mth.clamp(0.03f + fx.data() * 0.01f, 0.03f, 0.18f);
		addRipple(level, fx.entityA(), fx.pos().x, fx.pos().z, amp);
	}

	private static void boing(ClientLevel level, DartFxPayload fx) {
		addRipple(level, fx.entityA(), fx.pos().x, fx.pos().z, 0.12f);
	}

	private static void launch(ClientLevel level, DartFxPayload fx) {
		Vec3 pull = fx.vec();
		// Centres the ripple half a pull vector away from the hit point, in x and z only.
		addRipple(level, fx.entityA(), fx.pos().x + pull.x * 0.5, fx.pos().z + pull.z * 0.5, 0.16f);
	}

	private static void moonwalkStep(ClientLevel level, DartFxPayload fx) {
		RandomSource r = level.getRandom();
		Vec3 dir = fx.vec();
		Vec3 at = fx.pos();
		// Four dust puffs spawn 0.4 blocks behind the step direction with random spread, drifting
		// backward and slightly up.
		for (int i = 0; i < 4; i++) {
			level.addParticle(AbsurdTerrain.MOONWALK_DUST.get(),
					at.x - dir.x * 0.4 + (r.nextDouble() - 0.5) * 0.6, at.y + 0.1, at.z - dir.z * 0.4 + (r.nextDouble() - 0.5) * 0.6,
					-dir.x * 0.12, 0.05, -dir.z * 0.12);
		}
		TreadmillLayer.stepped(fx.entityA(), level.getGameTime());
	}

	private static void summon(ClientLevel level, DartFxPayload fx) {
		RandomSource r = level.getRandom();
		Vec3 a = fx.pos();
		if (level.getEntity(fx.entityB()) != null) {
			Vec3 b = level.getEntity(fx.entityB()).position();
			// Twinkles line the segment from pos to entityB at two per block, capped at 30 steps,
			// with both ends included: a distance of 4 gives n=8 and 9 particles. Math.max(1, n)
			// avoids dividing by zero when n is 0 and leaves a single particle at pos.
			int n = Math.min(30, (int) (a.distanceTo(b) * 2));
			for (int i = 0; i <= n; i++) {
				Vec3 q = a.lerp(b, (double) i / Math.max(1, n));
				level.addParticle(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), q.x, q.y, q.z, 0, 0, 0);
			}
		}
		// A burst of 12 twinkles with random velocity spreads from the point in vec.
		Vec3 c = fx.vec();
		for (int i = 0; i < 12; i++) {
			level.addParticle(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), c.x, c.y, c.z,
					(r.nextDouble() - 0.5) * 0.6, (r.nextDouble() - 0.5) * 0.6, (r.nextDouble() - 0.5) * 0.6);
		}
	}

	private static void fizzle(ClientLevel level, DartFxPayload fx) {
		RandomSource r = level.getRandom();
		Vec3 at = fx.pos();
		for (int i = 0; i < 6; i++) {
			level.addParticle(AbsurdTerrain.STARDUST.get(), at.x + (r.nextDouble() - 0.5) * 0.5,
					at.y + 0.5 + r.nextDouble() * 0.5, at.z + (r.nextDouble() - 0.5) * 0.5, 0, -0.01, 0);
		}
	}

	/**
	 * Id of the patch currently pulled; wasDown detects the press edge, and sinceGrab counts ticks
	 * since the grab began.
	 */
	private static int grabbed = -1;
	private static boolean wasDown;
	private static int sinceGrab;

	private static void tick(Minecraft mc) {
		for (Iterator<RubberPatch> it = PATCHES.iterator(); it.hasNext(); ) {
			RubberPatch p = it.next();
			if (p.isRemoved() || p.level() != mc.level) {
				it.remove();
				RIPPLES.remove(p.getId());
				DENTS.remove(p.getId());
			}
		}
		LocalPlayer player = mc.player;
		// This early return resets grabbing but skips the wasDown update, so wasDown keeps its
		// last in-world value.
		if (player == null || mc.level == null) {
			grabbing = false;
			return;
		}
		// The use key only counts while no screen is open.
		boolean down = mc.options.keyUse.isDown() && mc.gui.screen() == null;
		if (grabbing) {
			sinceGrab++;
			RubberPatch p = mc.level.getEntity(grabbed) instanceof RubberPatch rp && !rp.isRemoved() ? rp : null;
			// After a 10-tick grace period, a grabberId other than this player counts as a
			// refusal, and then no stop packet is sent.
			boolean refused = p != null && sinceGrab > 10 && p.grabberId() != player.getId();
			if (!down || p == null || refused) {
				if (!refused) FwipNetwork.INSTANCE.sendToServer(new RubberPullPayload(grabbed, false, 0, 0));
				grabbing = false;
				grabbed = -1;
			}
		} else if (down && !wasDown && player.isShiftKeyDown()) {
			HitResult hr = mc.hitResult;
			if (hr instanceof BlockHitResult bh && hr.getType() == HitResult.Type.BLOCK) {
				RubberPatch p = RubberWorldDart.edgeAt(mc.level, bh.getBlockPos());
				if (p != null) {
					FwipNetwork.INSTANCE.sendToServer(new RubberPullPayload(p.getId(), true, bh.getBlockPos().getX(), bh.getBlockPos().getZ()));
					grabbing = true;
					grabbed = p.getId();
					sinceGrab = 0;
				}
			}
		}
		wasDown = down;
	}
}
