package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.milelor.fwip.util.FwipRandom;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/**
 * The beat that turns a mob with abilities into a fight: once a tick, pick one of the deck's
 * abilities that is off cooldown and usable, and unfold it, in deck order, first ready one
 * starting wherever the last left off so no ability is favoured by coming first.
 *
 * <p>Between any two abilities a boss waits {@link BossAbilities#GLOBAL_COOLDOWN}, and each ability
 * waits its own {@link BossAbilities#cooldown}. The first use of each waits a third of its cooldown
 * plus a random share of another third, so bosses that appear together do not act in step.
 */
public final class MiniBoss {
	private MiniBoss() {}

	/**
	 * Cooldowns are indexed by position in the deck, so a duplicated ability gets its own timer in
	 * each slot.
	 */
	private static final class Timers {
		final int[] cooldowns;
		int global;
		int next;

		Timers(int n) {
			this.cooldowns = new int[n];
		}
	}

	/** Weak: an unloaded boss carries no state that needs to know it existed. */
	private static final Map<Mob, Timers> TIMERS = new WeakHashMap<>();

	/**
	 * Advance one tick for {@code boss}. An empty deck costs nothing here. {@code target} may be null.
	 */
	public static void tick(ServerLevel level, Mob boss, List<BossAbility> abilities, @Nullable LivingEntity target) {
		if (abilities.isEmpty()) {
			return;
		}
		Timers t = TIMERS.get(boss);
		// Timers reset only when the deck size changes. A different deck of the same size keeps
		// the old timers.
		if (t == null || t.cooldowns.length != abilities.size()) {
			t = new Timers(abilities.size());
			RandomSource r = FwipRandom.get(level);
			for (int i = 0; i < abilities.size(); i++) {
				int cd = BossAbilities.cooldown(abilities.get(i));
				// A cooldown of 90 starts at 30 plus 0 to 29, so 30 to 59 ticks. Any cooldown
				// below 3 starts at 0.
				t.cooldowns[i] = cd / 3 + r.nextInt(Math.max(1, cd / 3));
			}
			// The first use comes after half the global wait.
			t.global = BossAbilities.GLOBAL_COOLDOWN.i() / 2;
			TIMERS.put(boss, t);
		}
		// Per-ability timers keep counting down while the global wait blocks.
		for (int i = 0; i < t.cooldowns.length; i++) {
			if (t.cooldowns[i] > 0) {
				t.cooldowns[i]--;
			}
		}
		if (t.global > 0) {
			t.global--;
			return;
		}
		// If no ability is ready and usable, the global wait stays at zero and the scan repeats
		// next tick.
		for (int k = 0; k < abilities.size(); k++) {
			int i = (t.next + k) % abilities.size();
			BossAbility a = abilities.get(i);
			if (t.cooldowns[i] <= 0 && BossAbilities.canUse(a, level, boss, target)) {
				BossAbilities.use(a, level, boss, target);
				t.cooldowns[i] = BossAbilities.cooldown(a);
				t.global = BossAbilities.GLOBAL_COOLDOWN.i();
				// next may equal the deck size, and the modulo above wraps it to 0.
				t.next = i + 1;
				return;
			}
		}
	}

	/** Unfold one specific ability, now: no timers and no draw. */
	public static void force(ServerLevel level, Mob boss, BossAbility a, @Nullable LivingEntity target) {
		// Timers are left untouched, so a forced use neither resets nor waits on any cooldown.
		BossAbilities.use(a, level, boss, target);
	}

	/** Drop the timing state for {@code boss}. */
	public static void forget(Mob boss) {
		TIMERS.remove(boss);
	}
}
