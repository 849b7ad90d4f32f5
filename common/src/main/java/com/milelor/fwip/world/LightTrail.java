package com.milelor.fwip.world;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.behavior.elemental.SwarmEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Light blocks carved into the world for light sources, one per source key.
 *
 * <p>Every placement routes through {@link WorldChangeLedger} so it can be restored. Living entity
 * keys also carry an entity visual; while a dynamic lights mod covers the level, they get that
 * visual only and no block.</p>
 */
public final class LightTrail {

    private LightTrail() {
    }

    /** Command-visual handle. */
    public static final String VISUAL = "fwip:light";
    private static final String OWNER = "fwip:light";

    /** One carved light and the anchor it was carved for. */
    private record Light(ServerLevel level, BlockPos anchor, BlockPos pos, int lightLevel, UUID handle) {
    }

    /** A refused placement: the source retries only once its level, anchor or brightness changes. */
    private record Refused(ServerLevel level, BlockPos anchor, int lightLevel) {
    }

    /**
     * At most one carved light per key. Entries leave only through remove, removeBlock or server
     * stop, so a key stays referenced until then.
     */
    private static final Map<Object, Light> LIGHTS = new HashMap<>();
    /** Sources whose block they couldn't claim — memoised so the check isn't repeated every call. */
    private static final Map<Object, Refused> REFUSED = new HashMap<>();

    public static void init() {
        // Restore while the levels are still loaded, then drop the records.
        FwipServerHooks.onServerStopping(s -> LIGHTS.values().forEach(l -> WorldChangeLedger.restore(l.level(), l.pos())));
        FwipServerHooks.onServerStopped(s -> {
            LIGHTS.clear();
            REFUSED.clear();
        });
    }

    /**
     * Keep {@code key} lit at the anchor block — unchanged while it stays put, moved when the anchor
     * moves. When no air is found at or just above the anchor, the old light is removed and nothing
     * new is placed. A refusal by {@link Protection} is memoised on the source's level, anchor and
     * brightness, so a source that can't be lit doesn't re-check the world every call.
     */
    public static void keep(ServerLevel level, Object key, BlockPos at, int lightLevel) {
        // Living entity keys get their entity visual maintained even when no block is carved.
        if (key instanceof LivingEntity living) {
            if (DartDataManager.visual(living, VISUAL) != lightLevel) {
                DartDataManager.setVisual(living, VISUAL, lightLevel);
            }
            // A dynamic lights mod shines off the entity visual by itself, so no block is carved.
            if (FwipCompat.dynamicLightsCover(level)) {
                // Drops any block carved before dynamic lights took over. The visual alone keeps
                // the entity lit.
                removeBlock(key);
                return;
            }
        }

        Light cur = LIGHTS.get(key);
        // An anchor that has moved onto the carved block itself still counts as lit. Otherwise
        // findAir, which doesn't count the light block as air, would tear it down and carve again
        // one higher.
        if (cur != null && cur.level() == level && cur.lightLevel() == lightLevel
                && (cur.anchor().equals(at) || cur.pos().equals(at))) {
            return; // already lit here
        }
        Refused refused = REFUSED.get(key);
        // Only the anchor is compared here, because a refused source has no carved position.
        if (refused != null && refused.level() == level && refused.lightLevel() == lightLevel
                && refused.anchor().equals(at)) {
            return;
        }

        BlockPos target = findAir(level, at);
        // This runs before the claim check, so a source whose new spot is refused loses its old
        // light too. With no air found, the source is left dark.
        removeBlock(key); // drop the old light before placing a new one
        if (target == null) {
            return;
        }

        BlockState light = Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, Math.max(0, Math.min(15, lightLevel)));
        // Living entity keys skip the claim gate.
        if (!(key instanceof LivingEntity)
                && !Protection.canPlace(level, target, light, placer(level, key), null)) {
            // The anchor is copied with immutable() because a caller's mutable BlockPos could
            // change after it is stored.
            REFUSED.put(key, new Refused(level, at.immutable(), lightLevel));
            return; // claimed ground stays dark
        }
        // A successful placement clears any stale refusal, so a later refusal starts fresh.
        REFUSED.remove(key);

        UUID handle = WorldChangeLedger.newHandle();
        WorldChangeLedger.place(level, target, light, OWNER, -1, handle, 3);
        LIGHTS.put(key, new Light(level, at.immutable(), target, lightLevel, handle));
    }

    /** The claim system's "who": a projectile answers as its owner, a swarm as its owner. */
    private static @Nullable Entity placer(ServerLevel level, Object key) {
        if (key instanceof Projectile p) {
            return p.getOwner();
        }
        // The owner is looked up as a loaded entity in this level first, then as an online player.
        // When neither is found, the result is null and the placement counts as shooterless.
        if (key instanceof SwarmEntity s && s.owner() != null) {
            Entity e = level.getEntity(s.owner());
            return e != null ? e : level.getServer().getPlayerList().getPlayer(s.owner());
        }
        return null;
    }

    /** Keep a light for an entity at its eye position. */
    public static void follow(Entity entity, int lightLevel) {
        if (entity.level() instanceof ServerLevel sl) {
            // containing floors the eye position, so an eye at y 65.62 anchors at block y 65.
            keep(sl, entity, BlockPos.containing(entity.getEyePosition()), lightLevel);
        }
    }

    /** Clear the visual tag, the refusal memo and any carved light of {@code key}. */
    public static void remove(Object key) {
        if (key instanceof LivingEntity living) {
            DartDataManager.clearVisual(living, VISUAL);
        }
        REFUSED.remove(key);
        removeBlock(key);
    }

    private static void removeBlock(Object key) {
        Light cur = LIGHTS.remove(key);
        if (cur == null) {
            return;
        }
        WorldChangeLedger.restore(cur.level(), cur.pos());
        WorldChangeLedger.releaseHandle(cur.handle());
    }

    /**
     * The anchor if it is air, else the block right above it if that is air; null when neither is,
     * or when the anchor isn't loaded.
     */
    private static @Nullable BlockPos findAir(ServerLevel level, BlockPos at) {
        // An unloaded anchor yields null, so keep removes the old light and places nothing.
        if (!level.isLoaded(at)) {
            return null;
        }
        if (level.getBlockState(at).isAir()) {
            return at;
        }
        BlockPos up = at.above();
        return level.getBlockState(up).isAir() ? up : null;
    }
}
