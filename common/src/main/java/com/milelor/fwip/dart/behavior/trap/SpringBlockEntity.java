/*
 * Holds a spring trap's state: its age, when it was used, its launch count, its owner and its dart
 * stack. On the server, ticking hands control to SpringDart.tickSpring. On the client, ticking
 * only counts clientAge, and the launch block event sets clientLaunch to that age so rendering can
 * time the launch. age, used_at, launches, drops_item, owner and the dart are saved; lastLaunch is
 * not and starts at -100 after each load.
 */
package com.milelor.fwip.dart.behavior.trap;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public final class SpringBlockEntity extends BlockEntity {
    /** Block event id: the client records when the launch happened. */
    public static final int EVENT_LAUNCH = 1;

    int age;
    /**
     * -1 means not used yet; used() checks for a value of 0 or more.
     */
    int usedAt = -1;
    int launches;
    int lastLaunch = -100;
    @Nullable UUID owner;
    ItemStack stack = ItemStack.EMPTY;
    boolean dropsItem = true;

    /**
     * Client-only counters; clientLaunch stays -1 until a launch event arrives.
     */
    public int clientAge;
    public int clientLaunch = -1;

    public SpringBlockEntity(BlockPos pos, BlockState state) {
        super(SpringDart.SPRING_ENTITY.get(), pos, state);
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, SpringBlockEntity be) {
        if (level instanceof ServerLevel sl) {
            SpringDart.get().tickSpring(sl, pos, state, be);
        }
    }

    static void clientTick(Level level, BlockPos pos, BlockState state, SpringBlockEntity be) {
        be.clientAge++;
    }

    @Override
    public boolean triggerEvent(int eventId, int eventParam) {
        if (eventId == EVENT_LAUNCH) {
            // Records the client age when the launch event arrived.
            clientLaunch = clientAge;
            return true;
        }
        // Other event ids go to the default handling.
        return super.triggerEvent(eventId, eventParam);
    }

    public boolean used() {
        return usedAt >= 0;
    }

    public int age() {
        return age;
    }

    public ItemStack dartStack() {
        return stack;
    }

    public void setAge(int age) {
        this.age = age;
        // setChanged marks the block entity so the new age gets saved.
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("age", age);
        output.putInt("used_at", usedAt);
        output.putInt("launches", launches);
        output.putBoolean("drops_item", dropsItem);
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
        if (!stack.isEmpty()) output.store("dart", ItemStack.CODEC, stack);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        age = input.getIntOr("age", 0);
        usedAt = input.getIntOr("used_at", -1);
        // When launches is missing, a used spring loads as one launch and an unused spring as
        // zero.
        launches = input.getIntOr("launches", usedAt >= 0 ? 1 : 0);
        dropsItem = input.getBooleanOr("drops_item", true);
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        stack = input.read("dart", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
