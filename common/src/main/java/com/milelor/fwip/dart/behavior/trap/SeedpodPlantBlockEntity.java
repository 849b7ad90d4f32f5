/*
 * Holds the per-plant counters that SeedpodDart.tickPlant reads and advances on each server tick,
 * and saves them with the block so growth, firing and withering resume after a reload. serverTick
 * forwards only on a server level, so client copies never advance. Each default in loadAdditional
 * matches its field's initial value, so missing keys act like a fresh plant.
 */
package com.milelor.fwip.dart.behavior.trap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * State of a growing seedpod plant: its age in ticks, shots fired, the tick of the last shot,
 * the wither progress and the UUID of whoever planted it.
 */
public final class SeedpodPlantBlockEntity extends BlockEntity {

    int age;
    int shots;
    /**
     * Half of Integer.MIN_VALUE keeps age minus lastShot positive without overflow: 0 -
     * (-1073741824) = 1073741824, so the first shot never waits out fireInterval.
     */
    int lastShot = Integer.MIN_VALUE >> 1;
    /** Ticks spent withering (-1 before the plant starts withering). */
    int witherAge = -1;
    /**
     * Null when planted without a shooter; then no owner is passed to targeting or thorns.
     */
    @Nullable UUID owner;

    public SeedpodPlantBlockEntity(BlockPos pos, BlockState state) {
        super(SeedpodDart.PLANT_ENTITY.get(), pos, state);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, SeedpodPlantBlockEntity be) {
        if (level instanceof ServerLevel server) SeedpodDart.get().tickPlant(server, pos, state, be);
    }

    /** Age in ticks. */
    public int age() {
        return age;
    }

    public int shots() {
        return shots;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setAge(int age) {
        this.age = age;
        // Marks the entity dirty so the new value is saved.
        setChanged();
    }

    public void setShots(int shots) {
        this.shots = shots;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("age", age);
        output.putInt("shots", shots);
        output.putInt("last_shot", lastShot);
        output.putInt("wither_age", witherAge);
        // Written only when present; loading an absent key gives null again.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        age = input.getIntOr("age", 0);
        shots = input.getIntOr("shots", 0);
        lastShot = input.getIntOr("last_shot", Integer.MIN_VALUE >> 1);
        witherAge = input.getIntOr("wither_age", -1);
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
    }
}
