// Stand-in for Minecraft's MemoryModuleType: only what this mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Unit;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Boolean> ADMIRING_DISABLED = new MemoryModuleType<>("admiring_disabled");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<Boolean> ATTACK_COOLING_DOWN = new MemoryModuleType<>("attack_cooling_down");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> AVOID_TARGET = new MemoryModuleType<>("avoid_target");
    public static final MemoryModuleType<Long> CANT_REACH_WALK_TARGET_SINCE = new MemoryModuleType<>("cant_reach_walk_target_since");
    public static final MemoryModuleType<Boolean> DANGER_DETECTED_RECENTLY = new MemoryModuleType<>("danger_detected_recently");
    public static final MemoryModuleType<BlockPos> DISTURBANCE_LOCATION = new MemoryModuleType<>("disturbance_location");
    public static final MemoryModuleType<DamageSource> HURT_BY = new MemoryModuleType<>("hurt_by");
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>("hurt_by_entity");
    public static final MemoryModuleType<Boolean> IS_PANICKING = new MemoryModuleType<>("is_panicking");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<LivingEntity> NEAREST_ATTACKABLE = new MemoryModuleType<>("nearest_attackable");
    public static final MemoryModuleType<Integer> RAM_COOLDOWN_TICKS = new MemoryModuleType<>("ram_cooldown_ticks");
    public static final MemoryModuleType<Vec3> RAM_TARGET = new MemoryModuleType<>("ram_target");
    public static final MemoryModuleType<Unit> SONIC_BOOM_COOLDOWN = new MemoryModuleType<>("sonic_boom_cooldown");
    public static final MemoryModuleType<Unit> SONIC_BOOM_SOUND_COOLDOWN = new MemoryModuleType<>("sonic_boom_sound_cooldown");
    public static final MemoryModuleType<Unit> SONIC_BOOM_SOUND_DELAY = new MemoryModuleType<>("sonic_boom_sound_delay");
    public static final MemoryModuleType<Boolean> UNIVERSAL_ANGER = new MemoryModuleType<>("universal_anger");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");

    private final String name;

    /**
     * Instances are only named here, never registered or given a codec for saving as in Minecraft.
     */
    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Gives the bare name, whereas Minecraft's toString gives the namespaced registry key.
        return name;
    }
}
