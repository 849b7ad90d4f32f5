package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * State of one belly dungeon: its host, its cell and template, the riders inside, and the
 * timers the levers drive.
 */
public final class BellyDungeon {
    /** The host entity's uuid. */
    public final java.util.UUID host;
    /** Index of this belly's cell. */
    public final int cell;
    /**
     * Cell geometry comes from this template: sx, sy and sz size the cell, and it supplies the
     * mouth, exit and throat frames.
     */
    public final BellyTemplate template;
    /** The cell's origin block; the lining starts one block out. */
    public final net.minecraft.core.BlockPos origin;
    public final java.util.UUID handle;
    int blocksVersion;
    /** May be null while the host isn't available. */
    @Nullable LivingEntity hostEntity;
    /**
     * The constructor takes this from the host, and the host's game time stamps the dungeon's
     * creation.
     */
    ServerLevel hostLevel;
    /**
     * Starts at the host's position when the dungeon is built.
     */
    Vec3 hostPos;
    final long created;

    // Timers are gametimes; 0 means off.
    final java.util.Set<java.util.UUID> occupants = new java.util.LinkedHashSet<>();
    int mitesTotal;
    int mitesSpawned;
    long nextMite;
    long walkUntil;
    /** World-space direction the host walks until {@link #walkUntil}. */
    Vec3 walkDir = Vec3.ZERO;
    /** Direction the walking host looks. */
    Vec3 walkLook = Vec3.ZERO;
    /**
     * headStart is the pull's game time and headFrom/headTo are the yaw endpoints
     * BellyHostControl.headYaw eases between, with headTo always headFrom + 90.
     */
    long headUntil;
    long headStart;
    float headFrom;
    float headTo;
    long freezeUntil;
    /** Per-entity swallow cooldowns. */
    final java.util.Map<java.util.UUID, Long> swallowCooldown = new java.util.HashMap<>();
    /** When the warning countdown started, or -1 for none. */
    long warnStarted = -1L;
    /** Last known safe standing spot, with {@link #safeYaw} as its facing. */
    Vec3 safeSpot;
    float safeYaw;

    /**
     * hostEntity must be non-null here even though the field is nullable, since its position seeds
     * hostPos and safeSpot.
     */
    BellyDungeon(java.util.UUID host, int cell, BellyTemplate template, BlockPos origin,
                 UUID handle, LivingEntity hostEntity, ServerLevel hostLevel) {
        this.host = host;
        this.cell = cell;
        this.template = template;
        this.origin = origin;
        this.handle = handle;
        this.hostEntity = hostEntity;
        this.hostLevel = hostLevel;
        this.hostPos = hostEntity.position();
        this.safeSpot = hostEntity.position();
        this.created = hostLevel.getGameTime();
    }

    // --- geometry ----------------------------------------------------------

    /** The cell grown by one block on every side. */
    public AABB box() {
        // The cell spans origin to origin + size, plus one lining block each way: origin (10, 64,
        // 10) with a 5x4x5 template gives x 9..16, y 63..69, z 9..16.
        return new AABB(origin.getX() - 1, origin.getY() - 1, origin.getZ() - 1,
                origin.getX() + template.sx + 1, origin.getY() + template.sy + 1,
                origin.getZ() + template.sz + 1);
    }

    /** Inside the cell, not the lining. */
    public boolean contains(BlockPos pos) {
        return BellyDimension.inCell(pos, cell, template.sx, template.sy, template.sz);
    }

    /** The mouth, sized by the dart's mouth settings. */
    public BellyFrame entryFrame() {
        DungeonBellyDart dart = DungeonBellyDart.get();
        // Settings are full sizes and the frame takes half extents, so a mouth width of 4 becomes
        // halfW 2.0.
        return template.entryFrame(origin, dart.mouthWidth() / 2.0, dart.mouthHeight() / 2.0);
    }

    /** The frame of the template's first exit. */
    public BellyFrame exitFrame() {
        // Uses only the first exit and needs the template to have at least one.
        return template.exitFrame(origin, template.exits.get(0));
    }

    /** The throat's frame, or null if the template has none. */
    public @Nullable BellyFrame throatFrame() {
        return template.throatFrame(origin);
    }

    /** An upright frame at the safe spot, facing {@link #safeYaw}. */
    public BellyFrame feetFrame() {
        // Yaw 0 faces +Z and yaw 90 faces -X. The frame is centred one block above the feet, and
        // halves of 0.5 by 1 make it 1 wide and 2 tall.
        Vec3 n = new Vec3(-java.lang.Math.sin(Math.toRadians(safeYaw)), 0,
                java.lang.Math.cos(Math.toRadians(safeYaw)));
        return BellyFrame.vertical(safeSpot.add(0, 1, 0), n, 0.5, 1);
    }

    // --- accessors ---------------------------------------------------------

    public @Nullable LivingEntity hostEntity() {
        return hostEntity;
    }

    public java.util.Set<java.util.UUID> occupants() {
        return occupants;
    }

    public int mitesTotal() {
        return mitesTotal;
    }

    public int mitesSpawned() {
        return mitesSpawned;
    }

    public Vec3 safeSpot() {
        return safeSpot;
    }

    public float safeYaw() {
        return safeYaw;
    }

    public ServerLevel hostLevel() {
        return hostLevel;
    }
}
