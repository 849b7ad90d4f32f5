/*
 * Holds the Knockback Saver's per-dart account as mutable package-private fields, serialized by
 * CODEC as a map in which every key is optional. Code in this package reads and writes the fields
 * directly, while other packages only see total, deposits and side through getters.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.data.DartState;

/**
 * The Knockback Saver's account state.
 */
public final class BankAccount implements DartState {

	public static final String ID = "fwip:knockback_bank_account";
	/**
	 * Missing keys fall back to defaults that match the public constructor, including a last_z of
	 * 1.0, so decoding an empty map gives the same account as new BankAccount(0f).
	 */
	public static final MapCodec<BankAccount> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.DOUBLE.optionalFieldOf("total", 0.0).forGetter(a -> a.total), Codec.DOUBLE.optionalFieldOf("x", 0.0).forGetter(a -> a.x), Codec.DOUBLE.optionalFieldOf("z", 0.0).forGetter(a -> a.z), Codec.DOUBLE.optionalFieldOf("last_x", 0.0).forGetter(a -> a.lastX), Codec.DOUBLE.optionalFieldOf("last_z", 1.0).forGetter(a -> a.lastZ), Codec.INT.optionalFieldOf("deposits", 0).forGetter(a -> a.deposits), Codec.FLOAT.optionalFieldOf("side", 0f).forGetter(a -> a.side)).apply(i, BankAccount::new));

	double total;
	double x;
	double z;
	double lastX;
	double lastZ;
	int deposits;
	float side;

	public BankAccount(final float side) {
		this(0.0, 0.0, 0.0, 0.0, 1.0, 0, side);
	}

	private BankAccount(final double total, final double x, final double z, final double lastX, final double lastZ, final int deposits, final float side) {
		this.total = total;
		this.x = x;
		this.z = z;
		this.lastX = lastX;
		this.lastZ = lastZ;
		this.deposits = deposits;
		this.side = side;
	}

	@Override
	public String stateId() {
		return ID;
	}

	public double total() {
		return total;
	}

	public int deposits() {
		return deposits;
	}

	public float side() {
		return side;
	}

	/** Resets the balance and deposit count; the last direction and side are kept. */
	void clear() {
		total = 0;
		x = 0;
		z = 0;
		deposits = 0;
	}
}
