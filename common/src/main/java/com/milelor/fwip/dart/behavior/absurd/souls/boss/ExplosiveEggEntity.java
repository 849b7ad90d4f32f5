package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * An egg a mini-boss lobs: it looks like a thrown egg and bursts into an explosion of the boss's
 * power wherever it lands. Never saved (its type is {@code noSave}).
 */
public class ExplosiveEggEntity extends ThrowableItemProjectile {
	/** Explosion radius; 0 for an egg made without a boss (it only pops). */
	private float power;

	public ExplosiveEggEntity(EntityType<? extends ExplosiveEggEntity> type, Level level) {
		super(type, level);
		setItem(new ItemStack(Items.EGG));
	}

	/** An egg thrown by {@code boss}, starting at its eyes; the caller aims it and adds it. */
	public ExplosiveEggEntity(ServerLevel level, Mob boss, float power) {
		super(BossKit.EXPLOSIVE_EGG.get(), boss, level, new ItemStack(Items.EGG));
		this.power = power;
	}

	@Override
	protected void onHit(HitResult hit) {
		super.onHit(hit);
		if (!(level() instanceof ServerLevel level)) return;
		// Blamed on the egg, whose owner is the boss.
		if (power > 0) level.explode(this, getX(), getY(), getZ(), power, Level.ExplosionInteraction.MOB);
		discard();
	}
}
