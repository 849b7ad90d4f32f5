package com.milelor.fwip.gametest;

import com.mojang.authlib.GameProfile;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.portal.ip.chunk_loading.ImmPtlChunkTracking;
import com.milelor.fwip.portal.ip.ducks.IEChunkMap;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundChunkBatchReceivedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for the FWIP game tests: spawning entities and players at relative
 * coordinates, applying dart hits and asserting their outcomes.
 *
 * <p>{@link #seed} seeds {@code FwipRandom} so random draws in a test are
 * reproducible, and {@link #puller} spawns mobs without free will for
 * pure-physics tests.
 */
public final class DartTestKit {
    private DartTestKit() {}

    /** Seeds the FWIP random supply so a randomized test replays identically. */
    public static void seed(long seed) {
        FwipRandom.seed(seed);
    }

    /** Spawns a persistent mob at relative (x, z), with or without AI. */
    public static <E extends Mob> E mob(GameTestHelper helper, EntityType<E> type, int x, int z, boolean ai) {
        // All spawn helpers place at relative y 1, so x and z are the only positions a test
        // chooses.
        E mob = helper.spawn(type, new BlockPos(x, 1, z));
        mob.setNoAi(!ai);
        mob.setPersistenceRequired();
        return mob;
    }

    /**
     * Spawns a persistent mob at relative (x, z) without free will, so its own
     * goals don't move it during the physics under test.
     */
    public static <E extends Mob> E puller(GameTestHelper helper, EntityType<E> type, int x, int z) {
        E mob = helper.spawnWithNoFreeWill(type, new BlockPos(x, 1, z));
        mob.setPersistenceRequired();
        return mob;
    }

    /** Spawns any entity at relative (x, z). */
    public static <E extends Entity> E entity(GameTestHelper helper, EntityType<E> type, int x, int z) {
        return helper.spawn(type, new BlockPos(x, 1, z));
    }

    /** A mock player in the given game mode. */
    public static Player player(GameTestHelper helper, GameType mode) {
        return helper.makeMockPlayer(mode);
    }

    /**
     * A real {@link ServerPlayer} placed into the test level at relative (x, z)
     * in survival, with its chunk tracking bootstrapped synchronously through
     * {@link ImmPtlChunkTracking#immediatelyUpdateForPlayer}.
     */
    public static ServerPlayer realPlayer(GameTestHelper helper, double x, double z) {
        return realPlayer(helper, x, z, null);
    }

    /**
     * Same as the three-argument form, but when sent is non-null every outgoing packet is also
     * passed to it. Passing null uses a plain connection.
     */
    public static ServerPlayer realPlayer(GameTestHelper helper, double x, double z,
                                          @Nullable Consumer<Packet<?>> sent) {
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "fwip-test-player"), false);
        // Always reports survival mode.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public GameType gameMode() {
                return GameType.SURVIVAL;
            }
        };
        // Hands every packet sent to this player to {@code sent} as well.
        Connection conn = sent == null ? new Connection(PacketFlow.SERVERBOUND)
                : new Connection(PacketFlow.SERVERBOUND) {
            @Override
            public void send(Packet<?> packet, @Nullable ChannelFutureListener listener, boolean flush) {
                // The callback runs before super.send, so it sees every packet even if the real
                // send then fails or is dropped.
                sent.accept(packet);
                super.send(packet, listener, flush);
            }
        };
        new EmbeddedChannel(conn); // gives the connection a channel
        // The mock client never sends the mod handshake, so don't require it.
        CoreValues.General.REQUIRE_CLIENT_MOD.setTyped(false);
        server.getPlayerList().placeNewPlayer(conn, player, cookie);
        Vec3 at = helper.absoluteVec(new Vec3(x, 1.0, z));
        // Place at the requested spot with body and head facing yaw 0.
        player.snapTo(at.x, at.y, at.z, 0f, 0f);
        player.setYHeadRot(0f);
        // placeNewPlayer leaves the vanilla client-load handshake pending (a
        // mock client never sends the ack) — pump the timeout to completion, synchronously.
        for (int i = 0; i < 100_000 && !player.connection.hasClientLoaded(); i++) {
            // The pump is capped at 100 000 ticks so a load state that never completes cannot hang
            // the test thread. Past the cap the player is returned whether or not it has loaded.
            player.connection.tickClientLoadTimeout();
        }
        player.setGameMode(GameType.SURVIVAL);
        // This runs after snapTo and the game-mode set, so the synchronous tracking update is
        // computed from the final position rather than the spawn point placeNewPlayer used.
        ImmPtlChunkTracking.immediatelyUpdateForPlayer(player);
        return player;
    }

    /** Removes a real player from the server's player list. */
    public static void leave(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    /** Acknowledges the player's outstanding chunk send batches (mid-test pacing). */
    public static void ackChunkBatches(ServerPlayer player) {
        // The float is the chunks-per-tick rate the client reports with the ack. One packet
        // acknowledges every outstanding batch at once.
        player.connection.handleChunkBatchReceived(new ServerboundChunkBatchReceivedPacket(64f));
    }

    /** Diagnostic: the engine's view of an entity for a player (printed on failure). */
    public static String engineTracking(Entity entity, ServerPlayer watcher) {
        var map = ImmPtlChunkTracking.getWatchRecordForChunk(
                entity.level().dimension(), entity.chunkPosition().x(), entity.chunkPosition().z());
        // The map is null when no player watches the entity's chunk, and the record is null when
        // this watcher is not among them. Both are reported as "none" rather than thrown.
        var record = map == null ? null : map.get(watcher);
        var tracker = ((IEChunkMap) ((ServerLevel)
                entity.level()).getChunkSource().chunkMap).ip_getEntityTrackerMap();
        var trackedEntity = tracker.get(entity.getId());
        var playerInfo = ImmPtlChunkTracking.getPlayerInfo(watcher);
        var server = watcher.level().getServer();
        return " [engine: watchers of its chunk " + (map == null ? "none" : map.size())
                + ", this player's record " + (record == null ? "none"
                        : "distance " + record.distanceToSource + " loaded " + record.isLoadedToPlayer)
                + ", tracked " + (trackedEntity != null)
                + ", player at " + watcher.chunkPosition() + " view " + watcher.requestedViewDistance()
                + ", entity at " + entity.chunkPosition()
                + ", player listed " + server.getPlayerList().getPlayers().contains(watcher)
                + ", removed " + watcher.isRemoved()
                + ", same level " + (watcher.level() == entity.level())
                + ", its chunks " + playerInfo.loadedChunks
                + ", dims " + playerInfo.visibleDimensions.size()
                + ", slot " + (watcher.getId() % 13) + "/" + (server.overworld().getGameTime() % 13)
                + ", players " + server.getPlayerList().getPlayers().size() + "]";
    }

    /** Hits {@code target} with a dart of {@code type} via the shared hit path. */
    public static void hit(GameTestHelper helper, DartType type, LivingEntity target, @Nullable Entity owner, boolean barbed) {
        // Travel is the unit direction from the owner's eye to the target's box centre. With no
        // owner it is +z. If the eye sits exactly at the centre, normalize yields the zero vector.
        Vec3 travel = owner != null
                ? target.getBoundingBox().getCenter().subtract(owner.getEyePosition()).normalize()
                : new Vec3(0, 0, 1);
        // An unbarbed dart deals only the base damage. A barbed one adds the configured bonus on
        // top, so with a base of 4 and a bonus of 2 it would deal 6.
        float damage = (float) (CoreValues.Firing.BASE_DAMAGE.d() + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0));
        DartHits.applyDirect(helper.getLevel(), type, target, owner, barbed, damage, travel);
    }

    /** Hits with a plain (non-barbed) dart from no particular shooter. */
    public static void hit(GameTestHelper helper, DartType type, LivingEntity target) {
        hit(helper, type, target, null, false);
    }

    /** Asserts the effect's presence ({@code true}) or absence ({@code false}). */
    public static void assertEffect(GameTestHelper helper, LivingEntity e, Holder<MobEffect> effect, boolean present) {
        // Comparing with present lets one assertion cover both the must-have and the must-not-have
        // case.
        helper.assertTrue(e.hasEffect(effect) == present,
                (present ? "missing effect " : "unexpected effect ") + effect.getRegisteredName()
                        + " on " + e.getType().getDescriptionId());
    }

    /**
     * Asserts that exactly count darts are stuck in e, not at least count. Zero checks that none
     * remain.
     */
    public static void assertStuck(GameTestHelper helper, LivingEntity e, int count) {
        int n = StuckDarts.list(e).size();
        helper.assertTrue(n == count,
                "expected " + count + " stuck dart(s) on " + e.getType().getDescriptionId() + ", found " + n);
    }

    /** Asserts {@code value} is within {@code eps} of {@code expected}. */
    public static void assertNear(GameTestHelper helper, double value, double expected, double eps, String what) {
        // The bound is inclusive, so an eps of 0 requires exact equality. A NaN value or
        // expectation always fails.
        helper.assertTrue(Math.abs(value - expected) <= eps,
                what + ": expected " + expected + " got " + value);
    }
}
