package com.milelor.fwip.compat.ldl;

import com.milelor.fwip.compat.FwipCompat;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The {@link FwipCompat.DynamicLights} the LDL entrypoint installs.
 *
 * Two channels:
 *  - {@link #entity}/{@link #explicit}: explicit entity luminance levels, kept in a process-wide
 *    static weak-keyed map and read by {@link FwipLuminance}.
 *  - {@link #spot}/{@link #remove} for free-floating positions: a {@link SpotLight} behavior fed
 *    through the {@link DynamicLightBehaviorManager} handed to the LDL entrypoint. Entity keys are
 *    routed to the entity channel instead.
 */
final class LdlBridge implements FwipCompat.DynamicLights {
    /** Explicit entity levels. Written by {@link #entity}, read by {@link FwipLuminance} — possibly
     *  for a different bridge instance, so the map is static. {@link #explicit} skips the lookup
     *  while the map is empty. */
    private static final Map<Entity, Integer> EXPLICIT = Collections.synchronizedMap(new WeakHashMap<>());

    private final DynamicLightBehaviorManager behaviors;
    /** Active spot lights by caller key. */
    private final Map<Object, SpotLight> spots = new HashMap<>();

    LdlBridge(DynamicLightBehaviorManager behaviors) {
        this.behaviors = behaviors;
    }

    /** Reader side (from FwipLuminance): drops the entry of a removed entity. */
    static int explicit(Entity entity) {
        if (EXPLICIT.isEmpty()) return 0;
        Integer v = EXPLICIT.get(entity);
        if (v == null) return 0;
        if (entity.isRemoved()) {                 // weak-keyed map would drop it eventually; be eager
            EXPLICIT.remove(entity);
            return 0;
        }
        return v;
    }

    @Override
    public void entity(Entity entity, int level) {
        // A level of zero or less deletes the entry instead of storing it, so the map only holds
        // positive levels and a missing entry reads as 0.
        if (level <= 0) {
            EXPLICIT.remove(entity);
        } else {
            EXPLICIT.put(entity, level);
        }
    }

    @Override
    public synchronized void spot(Object key, Vec3 pos, int level) {
        if (key instanceof Entity e) {            // entity-keyed calls stay entity lights
            entity(e, level);
            return;
        }
        SpotLight cur = spots.get(key);
        if (level <= 0) {                         // update(off) ≡ remove
            remove(key);
            return;
        }
        if (cur == null) {
            cur = new SpotLight(pos, level);
            spots.put(key, cur);
            // The behavior is handed to the manager only when the key is new. Later updates change
            // the same instance, so one key never has two behaviors registered.
            behaviors.add(cur);
        } else {
            cur.set(pos, level);
        }
    }

    @Override
    public synchronized void remove(Object key) {
        if (key instanceof Entity e) {
            EXPLICIT.remove(e);
            return;
        }
        SpotLight cur = spots.remove(key);
        if (cur != null) {
            // The flag is set before the manager drops the light, so anything still holding it
            // sees isRemoved as true.
            cur.removed = true;
            behaviors.remove(cur);
        }
    }

    /**
     * One spot light: {@code level} at the position, decaying linearly with distance by LDL's
     * falloff ratio. Fields are volatile since they are written and read from different threads.
     */
    static final class SpotLight implements DynamicLightBehavior {
        private volatile double x, y, z;
        private volatile int level;
        private volatile boolean changed = true;
        /** Set on {@link #remove}; reported through {@link #isRemoved}. */
        volatile boolean removed;

        SpotLight(Vec3 pos, int level) {
            set(pos, level);
        }

        void set(Vec3 pos, int level) {
            // Only a real change sets the flag. Repeating the same position and level every tick
            // leaves hasChanged false.
            if (pos.x != x || pos.y != y || pos.z != z || level != this.level) {
                x = pos.x;
                y = pos.y;
                z = pos.z;
                this.level = level;
                changed = true;                   // any move/retune invalidates the affected chunks
            }
        }

        @Override
        public double lightAtPos(BlockPos pos, double falloffRatio) {
            // Distance is measured to the block centre. For example, level 10 with falloff ratio
            // 1.0 gives 7 at distance 3, and 0 from distance 10 onward.
            double dx = pos.getX() + 0.5 - x;
            double dy = pos.getY() + 0.5 - y;
            double dz = pos.getZ() + 0.5 - z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            return Math.max(0.0, level - dist * falloffRatio);
        }

        @Override
        public BoundingBox getBoundingBox() {
            // The box reaches level blocks along each axis from the floored position. For example,
            // level 8 at x 3.7 spans x from -5 to 11.
            int r = level;
            return new BoundingBox(
                    Mth.floor(x) - r, Mth.floor(y) - r, Mth.floor(z) - r,
                    Mth.floor(x) + r, Mth.floor(y) + r, Mth.floor(z) + r
            );
        }

        @Override
        public boolean hasChanged() {
            // Reading the flag clears it, so each change is reported by a single call.
            boolean c = changed;
            changed = false;
            return c;
        }

        @Override
        public boolean isRemoved() {
            return removed;
        }
    }
}
