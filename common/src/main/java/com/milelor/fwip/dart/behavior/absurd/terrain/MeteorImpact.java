package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.Protection;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A meteor's impact: a vanilla explosion for entity damage and knockback, then
 * (when griefing is allowed) a planned crater is carved, the surviving ground is
 * scorched, an ejecta lip is laid from the carved material, flammables burn and
 * fires start, and carved rock is thrown out as debris. With a restore time set,
 * every block change goes through the world change ledger and is undone later.
 */
public final class MeteorImpact {
	private MeteorImpact() {}

	/**
	 * Owner tag on every ledger entry this impact creates.
	 */
	public static final String OWNER = "fwip:constellation_meteor";

	public static final Identifier FX_IMPACT = Fwip.id("meteor_impact");

	/** Tuning for one impact. */
	public record Settings(float power, float damageScale, float knockback,
			boolean hitPlayers, MeteorCrater.Params crater, float maxResistance,
			int restoreTicks,
			int debrisCount, double debrisSpeed, float debrisDamage,
			double shakeRange, double fxRange,
			boolean craters, boolean scorch) {}

	/** What the impact actually did. */
	public record Result(int carved, int scorched, int ejecta, int fires, int burnt, int debris, boolean griefing) {}

	/** The meteor's blast: immune entities take no damage and no knockback; the
	 *  damage of everything else is scaled. */
	static final class Blast extends ExplosionDamageCalculator {
		private final boolean hitPlayers;
		private final float knockback;
		private final float damageScale;

		Blast(boolean hitPlayers, float knockback, float damageScale) {
			this.hitPlayers = hitPlayers;
			this.knockback = knockback;
			this.damageScale = damageScale;
		}

		@Override
		public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
			return !immune(entity, this.hitPlayers);
		}

		@Override
		public float getKnockbackMultiplier(Entity entity) {
			return immune(entity, this.hitPlayers) ? 0.0F : this.knockback;
		}

		@Override
		public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
			return super.getEntityDamageAmount(explosion, entity, exposure) * this.damageScale;
		}
	}

	/** Who a meteor never touches: control-immune entities, constellation stars,
	 *  meteor debris, star hounds, star frogs and star arrows, plus players unless
	 *  allowed. */
	public static boolean immune(Entity e, boolean hitPlayers) {
		// Players are decided by hitPlayers alone, before the control-immunity check, so a
		// control-immune player is still hit when hitPlayers is on.
		if (e instanceof Player) return !hitPlayers;
		if (e instanceof LivingEntity l && DartHit.isControlImmune(l)) return true;
		return e instanceof ConstellationStar
				|| e instanceof MeteorDebris
				|| e instanceof StarHound
				|| e instanceof StarFrog
				|| e instanceof StarArrow;
	}

	/** The whole impact: blast, crater, scorch, ejecta, burn and fire, the flung
	 *  debris, and the FX sent to nearby players. */
	public static Result strike(ServerLevel world, Entity meteor, Vec3 at,
			@Nullable Entity shooter, Settings s) {
		RandomSource rng = FwipRandom.get(world);
		Blast blast = new Blast(s.hitPlayers(), s.knockback(), s.damageScale());
		DamageSource source = FwipDamageTypes.source(
				world, AbsurdTerrain.METEOR_DAMAGE, meteor, shooter);

		// The vanilla explosion handles entity damage, knockback and particles; it
		// breaks no blocks itself.
		Vec3 centre = at.add(0.0, 0.5, 0.0);
		// With ExplosionInteraction.NONE and fire off, this explosion breaks and ignites nothing.
		// All terrain changes happen below, under the griefing and protection checks.
		world.explode(meteor, source, blast, centre.x, centre.y, centre.z, s.power(), false,
				Level.ExplosionInteraction.NONE,
				ParticleTypes.EXPLOSION_EMITTER, ParticleTypes.EXPLOSION_EMITTER,
				WeightedList.of(), AbsurdTerrain.METEOR_IMPACT.holder());

		// Sampled before carving replaces it, half a block below the impact point. It picks the
		// surface used by the client FX.
		BlockState struck = world.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
		boolean griefing = Protection.mobGriefing(world, meteor);
		Applied applied = new Applied();

		if (griefing && s.craters()) {
			MeteorCrater.Plan plan = MeteorCrater.compute(world, at, s.crater(), rng);
			// With scorch off, the plan's scorch map is emptied, but carving, ejecta and fire
			// still run.
			if (!s.scorch()) plan.scorch.clear();
			Explosion.BlockInteraction decay = world.getGameRules().get(GameRules.MOB_EXPLOSION_DROP_DECAY)
					? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
			// This explosion is never detonated. It is only the context for resistance lookups and
			// onExplosionHit, and it is attributed to the shooter when there is one.
			ServerExplosion breaking = new ServerExplosion(
					world, shooter != null ? shooter : meteor, source, blast,
					centre, s.power(), false, decay);
			apply(world, plan, shooter, breaking, blast, s, rng, applied);
		}

		int debris = 0;
		// Runs whenever griefing is allowed. With craters off nothing was carved, so the debris
		// pool is empty and none is thrown.
		if (griefing) debris = throwDebris(world, at, applied.carvedStates, shooter, s, rng);

		// If the impact point was already air, the first carved block stands in, then dirt.
		if (struck.isAir() && !applied.carvedStates.isEmpty()) struck = applied.carvedStates.get(0);
		int surfaceId = Block.getId(struck.isAir() ? Blocks.DIRT.defaultBlockState() : struck);
		// info = (crater radius, power, shake range)
		Vec3 info = new Vec3(s.crater().radius(), s.power(), s.shakeRange());
		// The FX range is never smaller than the shake range, so every player who should feel the
		// shake gets the payload. Distances are compared squared.
		double fx = Math.max(s.fxRange(), s.shakeRange());
		for (ServerPlayer p : world.players()) {
			if (p.distanceToSqr(at) > fx * fx) continue;
			FwipNetwork.INSTANCE.sendToPlayer(p, new DartFxPayload(
					FX_IMPACT, meteor.getId(), -1, at, info, surfaceId));
		}
		world.playSound(null, at.x, at.y, at.z, AbsurdTerrain.METEOR_RUMBLE.get(),
				SoundSource.BLOCKS, 6.0F, 0.7F + rng.nextFloat() * 0.15F);
		return new Result(applied.carved, applied.scorched, applied.ejecta,
				applied.fires, applied.burnt, debris, griefing);
	}

	private static final class Applied {
		final List<BlockState> carvedStates = new ArrayList<>();   // source material for ejecta + debris
		final List<Drop> drops = new ArrayList<>();
		int carved;
		int scorched;
		int ejecta;
		int fires;
		int burnt;
	}

	private static final class Drop {
		final BlockPos pos;
		ItemStack stack;

		Drop(BlockPos pos, ItemStack stack) {
			this.pos = pos;
			this.stack = stack;
		}
	}

	/** Carve and scorch per the plan, gated by resistance, ledger and protection;
	 *  then the ejecta lip; then burn and fire. Item drops pop last. */
	private static void apply(ServerLevel world, MeteorCrater.Plan plan, @Nullable Entity shooter,
			ServerExplosion breaking, ExplosionDamageCalculator blast,
			Settings s, RandomSource rng, Applied out) {
		boolean restore = s.restoreTicks() > 0;
		// When restoring, drops are suppressed, so a block that comes back later has not also left
		// its items behind.
		final int changeFlags = Block.UPDATE_ALL | (restore ? Block.UPDATE_SUPPRESS_DROPS : 0);

		// 1. The carve: exactly what the plan chose, gated by hardness, resistance,
		//    ledger and protection.
		for (BlockPos pos : plan.carve) {
			BlockState state = world.getBlockState(pos);
			FluidState fluid = world.getFluidState(pos);
			// Any position holding fluid is skipped, including waterlogged blocks.
			if (state.isAir() || !fluid.isEmpty()) continue;
			if (state.getDestroySpeed(world, pos) < 0.0F) continue;     // bedrock & co.
			float resistance = blast.getBlockExplosionResistance(breaking, world, pos, state, fluid).orElse(0.0F);
			if (resistance > s.maxResistance()) continue;               // the walls hold
			// A position the ledger already holds is left alone. This includes positions carved
			// earlier in this impact when restoring.
			if (WorldChangeLedger.isRecorded(world, pos)) continue;
			if (!Protection.canBreak(world, pos, shooter)) continue;

			// In an underwater crater, positions at or below the water top fill with water instead
			// of air.
			BlockState fill = (plan.underwater && pos.getY() <= plan.waterTop)
					? Blocks.WATER.defaultBlockState()
					: Blocks.AIR.defaultBlockState();
			// Recorded whether or not restoring, because ejecta and debris are built from this
			// list.
			out.carvedStates.add(state);
			out.carved++;

			// Restoring swaps the block through the ledger only, so no explosion hit runs and no
			// loot is collected.
			if (restore) {
				WorldChangeLedger.place(world, pos, fill, OWNER, s.restoreTicks(), null, changeFlags);
				continue;
			}
			// The block reacts as to a vanilla explosion, and its drops are merged into out.drops
			// instead of popping one by one.
			state.onExplosionHit(world, pos, breaking, (stack, at) -> collect(out.drops, stack, at));
			// Water goes in only if the hit left air, so a block that reacted differently is not
			// overwritten.
			if (fill.is(Blocks.WATER) && world.getBlockState(pos).isAir()) {
				world.setBlock(pos, fill, Block.UPDATE_ALL);
			}
		}

		// 2. The scorch: surviving solid blocks without block entities or fluids
		//    are turned into what the scorch rules give for their zone.
		for (Map.Entry<BlockPos, MeteorScorch.Zone> en : plan.scorch.entrySet()) {
			BlockPos pos = en.getKey();
			BlockState state = world.getBlockState(pos);
			if (state.isAir() || state.hasBlockEntity()) continue;
			if (!world.getFluidState(pos).isEmpty()) continue;
			BlockState to = MeteorScorch.scorch(state, en.getValue(), rng);
			// A null result means no rule or "keep". An identical state would be a no-op change.
			if (to == null || to == state) continue;
			if (WorldChangeLedger.isRecorded(world, pos)) continue;
			if (!Protection.canBreak(world, pos, shooter)) continue;
			// Scorching replaces the block, so both break and place permission are needed.
			if (!Protection.canPlace(world, pos, to, shooter, Direction.UP)) continue;
			change(world, pos, to, restore, s.restoreTicks(), changeFlags);
			out.scorched++;
		}

		// 3. The ejecta lip: the carved material, scorched as rim, placed on solid
		//    ground around the crater.
		List<BlockState> material = new ArrayList<>();
		for (BlockState c : out.carvedStates) {
			BlockState rim = MeteorScorch.scorch(c, MeteorScorch.Zone.RIM, rng);
			// With no rule or "keep", the carved block itself is used as rim material.
			if (rim == null) rim = c;
			if (rim.isAir() || rim.hasBlockEntity() || !rim.getFluidState().isEmpty()) continue;
			// The state is not in the world, so its shape is tested at the origin.
			if (!rim.isCollisionShapeFullBlock(world, BlockPos.ZERO)) continue;   // full blocks only
			material.add(rim);
		}
		if (!material.isEmpty()) for (BlockPos pos : plan.ejecta) {
			BlockState now = world.getBlockState(pos);
			if (!TerrainUtil.replaceable(now)) continue;
			// Source fluid can be filled; flowing fluid is skipped.
			if (!now.getFluidState().isEmpty() && !now.getFluidState().isSource()) continue;  // not into flowing water
			if (!TerrainUtil.solidTop(world, pos.below())) continue;   // lands on ground, not air
			if (WorldChangeLedger.isRecorded(world, pos)) continue;
			// Each carved block is one entry, so common materials dominate. Nine stone and one
			// dirt give stone nine times in ten.
			BlockState put = material.get(rng.nextInt(material.size()));
			if (!Protection.canPlace(world, pos, put, shooter, Direction.UP)) continue;
			// Placing over anything but air also needs break permission.
			if (!now.isAir() && !Protection.canBreak(world, pos, shooter)) continue;
			change(world, pos, put, restore, s.restoreTicks(), changeFlags);
			out.ejecta++;
		}

		// 4. Burn and fire, only above water: replaceable blocks in the burn set are
		//    removed (both halves of a two-block plant), fire goes where it survives.
		if (!plan.underwater) for (BlockPos pos : plan.burn) {
			BlockState state = world.getBlockState(pos);
			if (state.isAir() || !state.canBeReplaced()) continue;
			if (!state.getFluidState().isEmpty() || state.hasBlockEntity()) continue;
			if (WorldChangeLedger.isRecorded(world, pos)) continue;
			if (!Protection.canBreak(world, pos, shooter)) continue;
			BlockPos other = TerrainUtil.otherHalf(state, pos);
			// If the other half is already in the ledger, this plant is skipped entirely.
			if (restore && other != null) {
				if (WorldChangeLedger.isRecorded(world, other)) continue;
				// Ledger the other half too, so the restore brings back the pair.
				WorldChangeLedger.place(world, other, Blocks.AIR.defaultBlockState(),
						OWNER, s.restoreTicks(), null,
						Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
			}
			change(world, pos, Blocks.AIR.defaultBlockState(),
					restore, s.restoreTicks(), changeFlags);
			out.burnt++;
		}
		if (!plan.underwater) for (BlockPos pos : plan.fire) {
			// Fire only goes into air.
			if (!world.getBlockState(pos).isAir()) continue;
			if (WorldChangeLedger.isRecorded(world, pos)) continue;
			// Gives the fire variant suited to the block below.
			BlockState fire = BaseFireBlock.getState(world, pos);
			if (!fire.canSurvive(world, pos)) continue;
			if (!Protection.canPlace(world, pos, fire, shooter, Direction.UP)) continue;
			change(world, pos, fire, restore, s.restoreTicks(), changeFlags);
			out.fires++;
		}

		// 5. The loot, merged and popped.
		for (Drop d : out.drops) Block.popResource(world, d.pos, d.stack);
	}

	/** One block change, ledgered for restoring or made permanent. */
	private static void change(ServerLevel world, BlockPos pos, BlockState to, boolean restore, int ticks, int flags) {
		// The flags apply only to ledgered changes. Permanent changes always use UPDATE_ALL.
		if (restore) WorldChangeLedger.place(world, pos, to, OWNER, ticks, null, flags);
		else world.setBlock(pos, to, Block.UPDATE_ALL);
	}

	/** Merge into mergeable stacks already collected, or open a new one. */
	private static void collect(List<Drop> drops, ItemStack stack, BlockPos pos) {
		// The incoming stack spreads across every mergeable drop, each capped at 16. For example,
		// a drop of 10 plus 10 incoming becomes 16, and the remaining 4 goes on to later drops.
		// Whatever is left opens a new drop at this position.
		for (Drop d : drops) {
			if (ItemEntity.areMergable(d.stack, stack)) {
				d.stack = ItemEntity.merge(d.stack, stack, 16);
			}
			if (stack.isEmpty()) return;
		}
		drops.add(new Drop(pos, stack));
	}

	/** Throw carved rock out as burning debris entities, up and outward from the
	 *  impact point. Returns how many were spawned. */
	private static int throwDebris(ServerLevel world, Vec3 at, List<BlockState> carved,
			@Nullable Entity shooter, Settings s, RandomSource rng) {
		List<BlockState> pool = new ArrayList<>();
		for (BlockState c : carved) {
			// Only states drawn as a plain model, with no block entity, no fluid and some
			// collision, go into the pool.
			if (c.getRenderShape() != RenderShape.MODEL) continue;
			if (c.hasBlockEntity() || !c.getFluidState().isEmpty()) continue;
			if (c.getCollisionShape(world, BlockPos.ZERO).isEmpty()) continue;  // nothing without collision
			pool.add(c);
		}
		if (pool.isEmpty()) return 0;
		int n = 0;
		for (int i = 0; i < s.debrisCount(); i++) {
			MeteorDebris d = ConstellationDart.DEBRIS.get()
					.create(world, EntitySpawnReason.TRIGGERED);
			// If creation fails, no further debris is attempted.
			if (d == null) break;
			BlockState state = pool.get(rng.nextInt(pool.size()));
			// Half the time the chunk flies as its bowl-scorched form.
			BlockState hot = MeteorScorch.scorch(state, MeteorScorch.Zone.BOWL, rng);
			if (hot != null && !hot.isAir()
					&& hot.getRenderShape() == RenderShape.MODEL && rng.nextBoolean()) {
				state = hot;
			}
			// Random direction around the impact, 40-75 degrees up.
			double yaw = rng.nextDouble() * (float) (Math.PI * 2.0);
			// Pitch runs from 40 to 75 degrees. Speed is 0.6 to 1.4 times debrisSpeed, so 1.0
			// gives 0.6 to 1.4.
			double pitch = Math.toRadians(40.0 + rng.nextDouble() * 35.0);
			double speed = s.debrisSpeed() * (0.6 + rng.nextDouble() * 0.8);
			// This is a unit vector before scaling. At 40 degrees it is about 0.77 horizontal and
			// 0.64 up.
			Vec3 v = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
					Math.sin(yaw) * Math.cos(pitch)).scale(speed);
			// Each piece spawns 0.6 blocks out along its own heading and 0.4 above the impact.
			d.snapTo(at.x + Math.cos(yaw) * 0.6, at.y + 0.4, at.z + Math.sin(yaw) * 0.6,
					rng.nextFloat() * 360.0F, 0.0F);
			d.setDeltaMovement(v);
			// The second argument is drawn from 0.45 to 0.80.
			d.setup(state, 0.45F + rng.nextFloat() * 0.35F, shooter, s.debrisDamage(), s.hitPlayers());
			// 200 ticks is 10 seconds at 20 ticks per second.
			d.setRemainingFireTicks(200);   // they leave the crater burning
			if (world.addFreshEntity(d)) n++;
		}
		return n;
	}

}
