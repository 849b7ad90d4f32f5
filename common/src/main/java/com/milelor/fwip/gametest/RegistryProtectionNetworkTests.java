/*
 * Registers game tests through FwipGameTests.test. Each is a lambda on a GameTestHelper that must
 * end in h.succeed. The tests cover five areas: that every tracked registry entry resolves and
 * that no fwip entry is untracked; Protection's break and place rules per game mode; that payload
 * codecs throw on oversized or negative frames while legal payloads round-trip; the serverbound
 * guard's rate limit and sender checks, plus the handlers' own checks; and handshake refusal and
 * timeout. REQUIRE_CLIENT_MOD and HANDSHAKE_TIMEOUT are shared config values that these tests
 * change, so each test saves them first and restores them in a finally block. The join and leave
 * helpers put fake players through the real player list on in-memory connections and take them out
 * again.
 */
package com.milelor.fwip.gametest;

import com.mojang.authlib.GameProfile;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.HitchhikeRequestPayload;
import com.milelor.fwip.dart.behavior.mind.HitchhikerDart;
import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.Handshake;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.network.payload.ClientCompatPayload;
import com.milelor.fwip.network.payload.ConfigEditPayload;
import com.milelor.fwip.network.payload.DebugOverlayPayload;
import com.milelor.fwip.network.payload.EntityVisualsPayload;
import com.milelor.fwip.network.payload.HandshakeReplyPayload;
import com.milelor.fwip.network.payload.SelectDartPayload;
import com.milelor.fwip.network.payload.SelfPullPayload;
import com.milelor.fwip.network.payload.SpeechPayload;
import com.milelor.fwip.network.payload.StuckDartsPayload;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.Reg;
import com.milelor.fwip.world.Protection;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.advancements.predicates.BlockPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for registration health, protection rules, payload codec bounds, the serverbound
 * guard, the serverbound handlers' own checks, and the handshake.
 */
final class RegistryProtectionNetworkTests {

        /**
         * Holds only static members, so no instance is ever made.
         */
        private RegistryProtectionNetworkTests() {}

        /**
         * Each call pairs a test name with its body. Every body ends by calling h.succeed, except
         * the guard test, which succeeds from inside a callback run one tick later.
         */
        static void register() {

                // Checks each tracked entry in a fixed order: its registry exists, the loader
                // bound it, the registry maps its identifier to the same object, and its holder is
                // bound. The first failing check records a problem and skips the remaining checks
                // for that entry.
                FwipGameTests.test("registry/every_entry_is_registered", h -> {
                        List<RegistryEntry<?, ?>> all = Reg.all();
                        // Fails at once unless Reg.all returns more than 300 entries, so an empty
                        // or barely filled tracking list is caught before the per-entry checks.
                        h.assertTrue(all.size() > 300, "only " + all.size() + " Fwip registry entries were tracked");

                        // Problems are gathered rather than asserted one by one, so a single run
                        // reports every broken entry at once.
                        List<String> problems = new ArrayList<>();
                        Set<ResourceKey<?>> tracked = new HashSet<>();
                        // A TreeSet keeps the registry identifiers sorted, so the untracked-entry
                        // scan below visits registries in a stable order.
                        Set<Identifier> registries = new TreeSet<>();
                        ServerLevel level = h.getLevel();

                        for (RegistryEntry<?, ?> e : all) {
                                ResourceKey<?> key = e.key();
                                tracked.add(key);
                                registries.add(key.registry());
                                // Looks up the registry itself by the key's registry identifier in
                                // the root registry. A null result means the key names a registry
                                // that does not exist.
                                Registry<?> reg = BuiltInRegistries.REGISTRY.getValue(key.registry());
                                if (reg == null) {
                                        problems.add(key + ": no such registry");
                                        continue;
                                }
                                if (!e.isBound()) {
                                        problems.add(key + ": the loader never created it");
                                        continue;
                                }
                                // Compares by identity: the registry must hold the very object the
                                // entry hands out, not merely an equal one.
                                if (reg.getValue(key.identifier()) != e.get()) {
                                        problems.add(key + ": the registry holds "
                                                        + reg.getValue(key.identifier()) + " instead");
                                        continue;
                                }
                                // An absent holder falls through orElse(false) and is reported the
                                // same way as an unbound one.
                                if (!reg.get(key.identifier()).map(holder -> holder.isBound()).orElse(false)) {
                                        problems.add(key + ": its holder is not bound");
                                        continue;
                                }
                                // A living entity type also needs its default attributes.
                                Object value = e.get();
                                if (value instanceof EntityType<?> type) {
                                        // Creates a throwaway entity only to learn whether the
                                        // type is living. If create returns null, the attribute
                                        // check is skipped. The probe is discarded afterwards so
                                        // it does not linger.
                                        Entity probe = type.create(level, EntitySpawnReason.LOAD);
                                        if (probe instanceof LivingEntity && !DefaultAttributes.hasSupplier(type)) {
                                                problems.add(key + ": no default attributes");
                                        }
                                        if (probe != null) {
                                                probe.discard();
                                        }
                                }
                        }
                        // Each of these registries must receive at least one entry.
                        for (ResourceKey<? extends Registry<?>> needed : List.of(Registries.ITEM, Registries.BLOCK,
                                        Registries.ENTITY_TYPE, Registries.MOB_EFFECT, Registries.PARTICLE_TYPE,
                                        Registries.SOUND_EVENT, Registries.MENU, Registries.RECIPE_SERIALIZER,
                                        Registries.LOOT_FUNCTION_TYPE, Registries.TRIGGER_TYPE,
                                        Registries.DATA_COMPONENT_TYPE, Registries.CREATIVE_MODE_TAB,
                                        Registries.TEST_FUNCTION)) {
                                // The registries set holds only registries that some tracked entry
                                // uses, so a required registry that received no tracked entry is
                                // reported here.
                                if (!registries.contains(needed.identifier())) {
                                        problems.add("nothing registered into " + needed.identifier());
                                }
                        }
                        // No registry entry in the fwip namespace may be untracked.
                        for (Identifier regId : registries) {
                                // Only registries that already hold a tracked entry are scanned,
                                // so a stray fwip entry in any other registry is not seen by this
                                // loop.
                                Registry<?> reg = BuiltInRegistries.REGISTRY.getValue(regId);
                                if (reg == null) {
                                        continue;
                                }
                                for (ResourceKey<?> k : reg.registryKeySet()) {
                                        // A key counts as Fwip's when its namespace is exactly
                                        // "fwip" and it is absent from the tracked set.
                                        if (k.identifier().getNamespace().equals("fwip")
                                                        && !tracked.contains(k)) {
                                                problems.add(k + " was registered outside FwipRegistry");
                                        }
                                }
                        }
                        // The entity-data attachment must attach to and detach from an entity.
                        Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
                        // getOrCreateEntityData must return an object that getEntityData then
                        // returns again (compared by identity). After removeEntityData,
                        // getEntityData must return null.
                        FwipEntityData data = FwipPlatform.INSTANCE.getOrCreateEntityData(pig);
                        h.assertTrue(data != null && FwipPlatform.INSTANCE.getEntityData(pig) == data,
                                        "the entity data attachment does not attach");
                        FwipPlatform.INSTANCE.removeEntityData(pig);
                        h.assertTrue(FwipPlatform.INSTANCE.getEntityData(pig) == null,
                                        "the entity data attachment does not detach");
                        pig.discard();

                        // The header counts every problem, but the listing stops at the first 20.
                        // For example, 25 problems print "25 registration problems" followed by 20
                        // lines.
                        h.assertTrue(problems.isEmpty(),
                                        problems.size() + " registration problems:\n"
                                                        + String.join("\n", problems.subList(0,
                                                                        Math.min(20, problems.size()))));
                        h.succeed();
                });

                FwipGameTests.test("world/protection_vanilla_rules_in_common", h -> {
                        ServerLevel level = h.getLevel();
                        // The try/finally removes the player even when an assertion throws partway
                        // through.
                        ServerPlayer p = DartTestKit.realPlayer(h, 2.5, 2.5);
                        try {
                                // The assertions treat the block below this spot as the test
                                // structure's smooth-stone floor.
                                BlockPos spot = h.absolutePos(new BlockPos(8, 1, 8));
                                BlockState stone = Blocks.STONE.defaultBlockState();

                                // Adventure mode places only where can_place_on allows it.
                                p.setGameMode(GameType.ADVENTURE);
                                // In adventure mode, an empty hand carries no can_place_on
                                // predicate, so placement must be refused.
                                h.assertFalse(Protection.canPlace(level, spot, stone, p, Direction.UP),
                                                "an adventure player with an empty hand may place");
                                ItemStack allowed = new ItemStack(Items.STONE);
                                // The stone stack may be placed only against smooth stone. With UP
                                // at spot, the block placed against is the floor below. With DOWN
                                // at spot.above, it is spot itself, which the failure message
                                // treats as air.
                                allowed.set(DataComponents.CAN_PLACE_ON,
                                                new AdventureModePredicate(List.of(BlockPredicate.Builder.block()
                                                                .of(level.registryAccess().lookupOrThrow(Registries.BLOCK),
                                                                                Blocks.SMOOTH_STONE)
                                                                .build())));
                                p.setItemInHand(InteractionHand.MAIN_HAND, allowed);
                                h.assertTrue(Protection.canPlace(level, spot, stone, p, Direction.UP),
                                                "adventure + can_place_on smooth_stone was refused");
                                h.assertFalse(Protection.canPlace(level, spot.above(), stone, p, Direction.DOWN),
                                                "can_place_on smooth_stone allowed placing against air");
                                // Clears the hand so the can_place_on stack cannot affect the
                                // survival and spectator checks that follow.
                                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

                                // Survival may break ordinary blocks but not a command block.
                                p.setGameMode(GameType.SURVIVAL);
                                // Relative position of the command block. It is converted with
                                // absolutePos for Protection and reset to air at the end of the
                                // block.
                                BlockPos commandRel = new BlockPos(5, 1, 5);
                                h.setBlock(commandRel, Blocks.COMMAND_BLOCK);
                                h.assertFalse(Protection.canBreak(level, h.absolutePos(commandRel), p),
                                                "a survival player's dart may break a command block");
                                // The same floor that survival may break must be refused once the
                                // player is a spectator below.
                                h.assertTrue(Protection.canBreak(level, spot.below(), p),
                                                "a survival player's dart may not break the smooth-stone floor");
                                h.assertTrue(Protection.canPlace(level, spot, stone, p, Direction.UP),
                                                "a survival player may not place");

                                // A spectator may do neither.
                                p.setGameMode(GameType.SPECTATOR);
                                h.assertFalse(Protection.canBreak(level, spot.below(), p),
                                                "a spectator's dart may break");
                                h.assertFalse(Protection.canPlace(level, spot, stone, p, Direction.UP),
                                                "a spectator's dart may place");
                                h.setBlock(commandRel, Blocks.AIR);
                        } finally {
                                // DartTestKit.leave takes the real player out again whether the
                                // checks passed or threw.
                                DartTestKit.leave(h, p);
                        }
                        h.succeed();
                });

                FwipGameTests.test("network/codecs_bound_every_collection_and_string", h -> {
                        ServerLevel level = h.getLevel();
                        // One character past 4096. The oversized-string cases below expect a
                        // string of this length to make decoding throw.
                        String huge = "x".repeat(4097);

                        // Oversized lists.
                        rejects(h, level, "client_compat, 33 entries", ClientCompatPayload.CODEC, b -> {
                                b.writeBoolean(true);
                                ByteBufCodecs.VAR_INT.encode(b, 33);
                                for (int i = 0; i <= 32; i++) {
                                        ByteBufCodecs.STRING_UTF8.encode(b, "mod" + i);
                                }
                        });
                        // An overlong entry.
                        rejects(h, level, "client_compat, a 97-character entry", ClientCompatPayload.CODEC, b -> {
                                b.writeBoolean(true);
                                ByteBufCodecs.VAR_INT.encode(b, 1);
                                ByteBufCodecs.STRING_UTF8.encode(b, "m".repeat(97));
                        });
                        // A negative size.
                        rejects(h, level, "client_compat, a negative list size", ClientCompatPayload.CODEC, b -> {
                                b.writeBoolean(true);
                                ByteBufCodecs.VAR_INT.encode(b, -1);
                        });
                        // Oversized strings.
                        rejects(h, level, "config_edit, an oversized key", ConfigEditPayload.CODEC, b -> {
                                ByteBufCodecs.STRING_UTF8.encode(b, huge);
                                ByteBufCodecs.STRING_UTF8.encode(b, "1");
                        });
                        rejects(h, level, "handshake_reply, an oversized version", HandshakeReplyPayload.CODEC, b -> {
                                ByteBufCodecs.STRING_UTF8.encode(b, huge);
                                ByteBufCodecs.VAR_INT.encode(b, 1);
                        });
                        // Unbounded collections.
                        rejects(h, level, "stuck_darts, 4097 darts", StuckDartsPayload.CODEC, b -> {
                                ByteBufCodecs.VAR_INT.encode(b, 1);
                                ByteBufCodecs.VAR_INT.encode(b, 4097);
                        });
                        rejects(h, level, "entity_visuals, 257 visuals", EntityVisualsPayload.CODEC, b -> {
                                ByteBufCodecs.VAR_INT.encode(b, 1);
                                ByteBufCodecs.VAR_INT.encode(b, 257);
                        });
                        rejects(h, level, "debug_overlay, 257 entries", DebugOverlayPayload.CODEC,
                                        b -> ByteBufCodecs.VAR_INT.encode(b, 257));
                        // Writes a VarInt of 1, a 4097-character literal component through the
                        // trusted component codec, and a trailing VarInt of 0.
                        rejects(h, level, "speech, 4097 characters", SpeechPayload.CODEC, b -> {
                                ByteBufCodecs.VAR_INT.encode(b, 1);
                                ComponentSerialization.TRUSTED_STREAM_CODEC
                                                .encode(b, Component.literal("s".repeat(4097)));
                                ByteBufCodecs.VAR_INT.encode(b, 0);
                        });

                        // An encoder refuses to produce an illegal payload too.
                        boolean refused = false;
                        RegistryFriendlyByteBuf encoded = buffer(level);
                        try {
                                List<String> tooMany = new ArrayList<>();
                                // Builds the same 33 names, mod0 to mod32, that the first rejected
                                // frame carried, but this time through the encoder.
                                for (int i = 0; i <= 32; i++) {
                                        tooMany.add("mod" + i);
                                }
                                ClientCompatPayload.CODEC.encode(encoded,
                                                new ClientCompatPayload(true, tooMany));
                        } catch (IllegalArgumentException expected) {
                                refused = true;
                        } finally {
                                encoded.release();
                        }
                        h.assertTrue(refused, "an oversized client_compat payload was encoded");

                        // Legal payloads still round-trip byte-for-byte.
                        roundTrip(h, level, ConfigEditPayload.CODEC,
                                        new ConfigEditPayload("general.barbedDarts", "false"));
                        roundTrip(h, level, HandshakeReplyPayload.CODEC,
                                        new HandshakeReplyPayload(Handshake.modVersion(), 1));
                        roundTrip(h, level, ClientCompatPayload.CODEC,
                                        new ClientCompatPayload(true, List.of("jei", "sodium")));
                        roundTrip(h, level, SelectDartPayload.CODEC, new SelectDartPayload(-1));
                        roundTrip(h, level, SelfPullPayload.CODEC, new SelfPullPayload(true));
                        roundTrip(h, level, HitchhikeRequestPayload.CODEC,
                                        new HitchhikeRequestPayload(42));
                        h.succeed();
                });

                FwipGameTests.test("network/serverbound_guard_rate_and_sender", h -> {
                        // 1 -- the serverbound channels are declared through FwipPayloads.
                        Set<Identifier> expected = Set.of(Fwip.id("handshake_reply"),
                                        Fwip.id("config_edit"), Fwip.id("select_dart"), Fwip.id("self_pull"),
                                        Fwip.id("client_compat"), Fwip.id("hitchhike_request"));
                        // containsAll lets FwipPayloads declare more serverbound ids than these
                        // six. It only requires that none of the six is missing.
                        h.assertTrue(FwipPayloads.serverboundIds().containsAll(expected),
                                        "serverbound payloads registered through FwipPayloads: "
                                                        + FwipPayloads.serverboundIds() + ", expected " + expected);

                        ServerPlayer p = DartTestKit.realPlayer(h, 2.5, 2.5);
                        try {
                                // 2 -- flood.
                                ServerboundGuard.reset(p);
                                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)));
                                // The pouch goes in inventory slot 9 with selection 0, while the
                                // bamboo blowgun sits in the main hand.
                                p.getInventory().setItem(9, pouchOfThree());
                                for (int i = 0; i < 50; i++) {
                                        FwipPayloads.receiveServerbound(new SelectDartPayload(1), p);
                                }
                                // The pouch holds three darts and each admitted packet moves the
                                // selection one step. Ten admitted packets give 10 mod 3 = 1,
                                // which is the slot the message expects. All 50 admitted would
                                // give 50 mod 3 = 2.
                                h.assertTrue(selected(p) == 1, "after a 50-packet flood the pouch is on slot "
                                                + selected(p) + " (10 admitted = slot 1)");

                                // 3 -- a packet "sent by" a spectator is ignored.
                                ServerboundGuard.reset(p);
                                p.setGameMode(GameType.SPECTATOR);
                                FwipPayloads.receiveServerbound(new SelectDartPayload(1), p);
                                h.assertTrue(selected(p) == 1, "a spectator cycled the pouch");

                                // 4 -- a packet "sent by" a dead player is ignored.
                                p.setGameMode(GameType.SURVIVAL);
                                // Health is restored right after the packet, so the same player
                                // can serve as a living sender for the next check.
                                float health = p.getHealth();
                                p.setHealth(0.0F);
                                FwipPayloads.receiveServerbound(new SelectDartPayload(1), p);
                                p.setHealth(health);
                                h.assertTrue(selected(p) == 1, "a dead player cycled the pouch");
                                // The identical packet from the living survival player must move
                                // the selection from 1 to 2. This shows the two refusals above
                                // came from the sender checks, not the rate limit.
                                FwipPayloads.receiveServerbound(new SelectDartPayload(1), p);
                                h.assertTrue(selected(p) == 2, "a living survival player could not cycle the pouch");
                        } catch (RuntimeException e) {
                                DartTestKit.leave(h, p);
                                throw e;
                        }

                        // 5 -- the bucket refills: a player is not locked out forever.
                        Identifier probe = Fwip.id("test/refill");
                        // The assertions expect these rules to admit exactly two payloads at once
                        // and then exactly one more after a single tick.
                        ServerboundGuard.Rules rules = new ServerboundGuard.Rules(2, 20.0, false);
                        h.assertTrue(ServerboundGuard.admit(p, probe, rules)
                                        && ServerboundGuard.admit(p, probe, rules),
                                        "the burst was refused");
                        h.assertFalse(ServerboundGuard.admit(p, probe, rules),
                                        "a third payload in the same tick got through");
                        // The check waits one game tick. The test succeeds inside the callback,
                        // and its finally block removes the player even if an assertion there
                        // fails.
                        h.runAfterDelay(1L, () -> {
                                try {
                                        h.assertTrue(ServerboundGuard.admit(p, probe, rules),
                                                        "the bucket did not refill after a tick");
                                        h.assertFalse(ServerboundGuard.admit(p, probe, rules),
                                                        "the bucket refilled more than one token in one tick");
                                } finally {
                                        DartTestKit.leave(h, p);
                                }
                                h.succeed();
                        });
                });

                FwipGameTests.test("network/serverbound_handlers_recheck", h -> {
                        MinecraftServer server = h.getLevel().getServer();
                        // The op is joined with gamemaster permissions and the guest with none.
                        // That difference alone decides whether config_edit is accepted.
                        Joined op = join(h, true);
                        Joined guest = join(h, false);
                        ConfigValue.Int timeout = CoreValues.General.HANDSHAKE_TIMEOUT;
                        // The original timeout is kept so the finally block can put it back.
                        int before = timeout.i();
                        try {
                                // config_edit needs server permissions.
                                FwipPayloads.receiveServerbound(new ConfigEditPayload(timeout.key(), "321"),
                                                guest.player());
                                // The guest's edit must leave the value where it was.
                                h.assertTrue(timeout.i() == before, "a non-operator changed a server value");
                                FwipPayloads.receiveServerbound(new ConfigEditPayload(timeout.key(), "321"),
                                                op.player());
                                h.assertTrue(timeout.i() == 321, "an operator could not change a server value");

                                // A malformed value is refused; an out-of-range value is
                                // clamped to the range.
                                FwipPayloads.receiveServerbound(new ConfigEditPayload(timeout.key(), "not a number"),
                                                op.player());
                                // An unparsable value must leave the earlier 321 in place.
                                h.assertTrue(timeout.i() == 321, "an unparsable value was taken");
                                FwipPayloads.receiveServerbound(new ConfigEditPayload(timeout.key(), "5"),
                                                op.player());
                                // Sending 5 leaves 20, so the shown behaviour clamps a too-small
                                // value up to 20 rather than refusing it.
                                h.assertTrue(timeout.i() == 20,
                                                "an out-of-range value was not clamped to the range (got "
                                                                + timeout.i() + ")");

                                // A key that does not exist is ignored.
                                FwipPayloads.receiveServerbound(new ConfigEditPayload("general.noSuchValue", "1"),
                                                op.player());

                                // Next Dart re-checks the device in hand.
                                ServerPlayer g = guest.player();
                                // The guest holds nothing in hand, so the select packet must leave
                                // the pouch on slot 0.
                                g.getInventory().setItem(9, pouchOfThree());
                                FwipPayloads.receiveServerbound(new SelectDartPayload(1), g);
                                h.assertTrue(selected(g) == 0,
                                                "Next Dart cycled the pouch without a blowgun in hand");

                                // Hitchhike re-checks its target.
                                g.getInventory().setItem(9, ItemStack.EMPTY);
                                g.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)));
                                FwipPayloads.receiveServerbound(new SelectDartPayload(1), g);
                                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 6, false);
                                // Shift is held while the request is sent, and the pig carries no
                                // dart mark, so no ride may start.
                                g.setShiftKeyDown(true);
                                FwipPayloads.receiveServerbound(new HitchhikeRequestPayload(pig.getId()), g);
                                h.assertTrue(HitchhikerDart.rideOf(g) == null,
                                                "a hitchhike ride started on an unmarked target");
                                g.setShiftKeyDown(false);
                                pig.discard();

                                // Self-pull with no ride does nothing and breaks nothing.
                                FwipPayloads.receiveServerbound(new SelfPullPayload(true), g);
                                FwipPayloads.receiveServerbound(new SelfPullPayload(false), g);

                                // A handshake reply nobody asked for is ignored.
                                FwipPayloads.receiveServerbound(new HandshakeReplyPayload("0.0.0-other", 99), g);
                                h.assertTrue(guest.connection().isConnected(),
                                                "an unasked handshake reply disconnected the player");
                        } finally {
                                // The value is reverted through an op edit and then set directly.
                                // The direct set restores it even if the edit is refused or
                                // clamped.
                                FwipPayloads.receiveServerbound(new ConfigEditPayload(timeout.key(),
                                                String.valueOf(before)), op.player());
                                timeout.setTyped(before);
                                // leave removes each player only if it is still in the player
                                // list.
                                leave(h, server, op);
                                leave(h, server, guest);
                        }
                        h.succeed();
                });

                FwipGameTests.test("network/handshake_messages", h -> {
                        // The refusal messages are translatable and readable without Fwip.
                        h.assertTrue(Handshake.refusal(Handshake.modVersion(), 1) == null,
                                        "a matching client is refused");
                        readable(h, Handshake.refusal("0.0.0-other", 1), "fwip.handshake.mismatch",
                                        "0.0.0-other");
                        readable(h, Handshake.refusal(Handshake.modVersion(), 2), "fwip.handshake.mismatch",
                                        String.valueOf(2));
                        readable(h, Handshake.missing(), "fwip.handshake.missing", Handshake.modVersion());
                        // The require-mod option decides whether a client without Fwip is accepted.
                        ConfigValue.Bool require = CoreValues.General.REQUIRE_CLIENT_MOD;
                        boolean before = require.on();
                        try {
                                require.setTyped(true);
                                h.assertFalse(Handshake.acceptsClientWithoutFwip(),
                                                "requireClientMod=true lets a client without Fwip through the channel test");
                                require.setTyped(false);
                                h.assertTrue(Handshake.acceptsClientWithoutFwip(),
                                                "requireClientMod=false still refuses a client without Fwip");
                        } finally {
                                require.setTyped(before);
                        }
                        h.succeed();
                });

                FwipGameTests.test("network/handshake_refuses_mismatch_and_missing", h -> {
                        MinecraftServer server = h.getLevel().getServer();
                        ConfigValue.Bool require = CoreValues.General.REQUIRE_CLIENT_MOD;
                        ConfigValue.Int timeout = CoreValues.General.HANDSHAKE_TIMEOUT;
                        boolean requireBefore = require.on();
                        int timeoutBefore = timeout.i();
                        // Each player is added to this list as soon as it joins, so the finally
                        // block removes all of them even if a later step throws.
                        List<Joined> joined = new ArrayList<>();
                        try {
                                // Fwip required: a client without it cannot play.
                                Joined a = join(h, false);
                                joined.add(a);
                                require.setTyped(true);
                                Handshake.start(a.player());
                                refused(h, a, "fwip.handshake.missing");

                                // Require off and no reply: allowed; a mismatched version is still refused.
                                Joined b = join(h, false);
                                joined.add(b);
                                // With the requirement off, start leaves a client without a reply
                                // connected. Once awaitReply is set, a wrong version is still
                                // refused.
                                require.setTyped(false);
                                Handshake.start(b.player());
                                h.assertTrue(b.connection().isConnected(),
                                                "requireClientMod=false still disconnected a client without Fwip");
                                Handshake.awaitReply(b.player());
                                FwipPayloads.receiveServerbound(new HandshakeReplyPayload("0.0.0-other", 1),
                                                b.player());
                                refused(h, b, "fwip.handshake.mismatch");

                                // A different protocol is refused by the same rule.
                                Joined c = join(h, false);
                                joined.add(c);
                                // The version matches but the protocol is 2, and the mismatch
                                // reason is expected all the same.
                                Handshake.awaitReply(c.player());
                                FwipPayloads.receiveServerbound(
                                                new HandshakeReplyPayload(Handshake.modVersion(), 2), c.player());
                                refused(h, c, "fwip.handshake.mismatch");

                                // A matching reply lets the player play.
                                Joined d = join(h, false);
                                joined.add(d);
                                Handshake.awaitReply(d.player());
                                FwipPayloads.receiveServerbound(
                                                new HandshakeReplyPayload(Handshake.modVersion(), 1), d.player());
                                // Besides staying connected, the player must no longer be awaiting
                                // a reply once the matching reply is handled.
                                h.assertTrue(d.connection().isConnected()
                                                && !Handshake.awaitingReply(d.player()),
                                                "a matching client was refused");

                                // A missing reply disconnects once the timeout has run out, not before.
                                Joined e = join(h, false);
                                joined.add(e);
                                // Timeout 20 with the requirement on: after 19 ticks the player
                                // must still be connected and awaiting, and the 20th tick must
                                // disconnect it with the missing reason.
                                timeout.setTyped(20);
                                require.setTyped(true);
                                Handshake.awaitReply(e.player());
                                for (int i = 0; i < 19; i++) {
                                        Handshake.tick(server);
                                }
                                h.assertTrue(e.connection().isConnected() && Handshake.awaitingReply(e.player()),
                                                "the handshake timed out early");
                                Handshake.tick(server);
                                refused(h, e, "fwip.handshake.missing");
                        } finally {
                                // Both global config values go back to their saved states before
                                // the players are removed.
                                require.setTyped(requireBefore);
                                timeout.setTyped(timeoutBefore);
                                for (Joined j : joined) {
                                        leave(h, server, j);
                                }
                        }
                        h.succeed();
                });
        }

        // ===== Codec fuzzing ======================================================

        private static RegistryFriendlyByteBuf buffer(ServerLevel level) {
                return new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        }

        /** A malformed frame must make the codec throw. */
        private static <T> void rejects(GameTestHelper h, ServerLevel level, String what,
                        StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<RegistryFriendlyByteBuf> write) {
                RegistryFriendlyByteBuf buf = buffer(level);
                write.accept(buf);
                try {
                        T decoded = codec.decode(buf);
                        // AssertionError is an Error, not a RuntimeException, so it escapes the
                        // catch below and fails the test. Any RuntimeException thrown by decode
                        // counts as a rejection.
                        throw new AssertionError("a malformed payload decoded (" + what + "): " + decoded);
                } catch (RuntimeException expected) {
                        // DecoderException is a RuntimeException: the frame is rejected.
                } finally {
                        buf.release();
                }
        }

        /** A legal payload must survive the wire exactly, and the buffer must end empty. */
        private static <T> void roundTrip(GameTestHelper h, ServerLevel level,
                        StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T value) {
                RegistryFriendlyByteBuf buf = buffer(level);
                try {
                        codec.encode(buf, value);
                        T back = codec.decode(buf);
                        h.assertTrue(value.equals(back) && buf.readableBytes() == 0,
                                        "round trip changed " + value + " into " + back);
                } finally {
                        buf.release();
                }
        }

        /**
         * Builds a pouch of three stacks of four darts (plain, poison, sleepy) with selection 0,
         * so each step cycles through three slots.
         */
        private static ItemStack pouchOfThree() {
                ItemStack pouch = new ItemStack(FwipItems.DART_POUCH.get());
                pouch.set(FwipComponents.POUCH.get(),
                                PouchContents.of(
                                                List.of(new ItemStack(FwipItems.dart(DartTypes.PLAIN), 4),
                                                                new ItemStack(FwipItems.dart(DartTypes.POISON), 4),
                                                                new ItemStack(FwipItems.dart(DartTypes.SLEEPY), 4)),
                                                0));
                return pouch;
        }

        /**
         * Reads the selection of the first pouch DartAmmo finds. It returns -1 when there is no
         * pouch, and PouchContents.EMPTY's selection when the component is missing.
         */
        private static int selected(ServerPlayer p) {
                ItemStack pouch = DartAmmo.firstPouch(p);
                return pouch == null ? -1
                                : pouch.getOrDefault(FwipComponents.POUCH.get(),
                                                PouchContents.EMPTY).selected();
        }

        // ===== Handshake and message plumbing ======================================

        /** The refusal's key, and that the string reads sensibly without Fwip. */
        private static void readable(GameTestHelper h, @Nullable Component message, String key,
                        String mustContain) {
                // The pattern variable t is in scope only inside this condition, so the contents
                // are cast again below.
                h.assertTrue(message != null && message.getContents() instanceof TranslatableContents t
                                && t.getKey().equals(key),
                                "expected the translatable " + key + ", got " + message);
                // Reached only if the assertion above passed, so the contents are known to be
                // translatable.
                TranslatableContents translatable = (TranslatableContents) message.getContents();
                // The fallback vanilla substitutes for an untranslated key must name the
                // decisive facts in full English - no raw keys, no %s holes.
                String fallback = translatable.getFallback();
                h.assertTrue(fallback != null && !fallback.isBlank() && !fallback.startsWith("fwip."),
                                key + " has no English fallback: " + fallback);
                // A key with no translation makes getString fall back to the fallback text with
                // the same arguments filled in, which is what a client without Fwip's language
                // file would show.
                String vanillaView = Component
                                .translatableWithFallback("fwip.f12.no_such_key", fallback,
                                                translatable.getArgs())
                                .getString();
                // No "%s" may remain, meaning every placeholder received an argument.
                h.assertTrue(vanillaView.contains(mustContain) && !vanillaView.contains("%s"),
                                key + " reads '" + vanillaView + "' without Fwip");
                // The message as resolved here must also contain the decisive value.
                h.assertTrue(message.getString().contains(mustContain),
                                key + " reads '" + message.getString() + "'");
        }

        /**
         * Pairs a joined player with the connection it was placed on, so tests can check its
         * disconnection.
         */
        private record Joined(ServerPlayer player, Connection connection) {}

        /** Join a fake player through the real PlayerList#placeNewPlayer. */
        private static Joined join(GameTestHelper h, boolean op) {
                ServerLevel level = h.getLevel();
                MinecraftServer server = level.getServer();
                CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                                new GameProfile(UUID.randomUUID(), op ? "fwip-f12-op" : "fwip-f12-guest"), false);
                // Overriding permissions is what makes the op pass config_edit's permission check
                // and the guest fail it.
                ServerPlayer p = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation()) {
                        @Override
                        public PermissionSet permissions() {
                                return op ? LevelBasedPermissionSet.GAMEMASTER
                                                : PermissionSet.NO_PERMISSIONS;
                        }
                };
                // The EmbeddedChannel gives the connection an in-memory Netty channel with no
                // socket, so it can report connected and be closed.
                Connection connection = new Connection(PacketFlow.SERVERBOUND);
                new EmbeddedChannel(connection);
                // The fixture has no client, so the client-mod requirement is lifted while it joins.
                ConfigValue.Bool require = CoreValues.General.REQUIRE_CLIENT_MOD;
                boolean before = require.on();
                // The earlier requirement value comes back in finally even if placeNewPlayer
                // throws.
                require.setTyped(false);
                try {
                        server.getPlayerList().placeNewPlayer(connection, p, cookie);
                } finally {
                        require.setTyped(before);
                }
                // Moves the player to relative position (2.5, 1, 2.5) in survival, so every test
                // starts it from the same place and mode.
                Vec3 at = h.absoluteVec(new Vec3(2.5D, 1.0D, 2.5D));
                p.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
                p.setGameMode(GameType.SURVIVAL);
                return new Joined(p, connection);
        }

        /** Asserts the connection was closed with the given translatable reason. */
        private static void refused(GameTestHelper h, Joined j, String key) {
                h.assertFalse(j.connection().isConnected(),
                                j.player().getPlainTextName() + " was not disconnected (" + key + ")");
                // Details or reason may be null, and either case fails the key check below.
                DisconnectionDetails details = j.connection().getDisconnectionDetails();
                @Nullable Component reason = details == null ? null : details.reason();
                h.assertTrue(reason != null && reason.getContents() instanceof TranslatableContents t
                                && t.getKey().equals(key),
                                "disconnected with " + reason + " instead of " + key);
        }

        private static void leave(GameTestHelper h, MinecraftServer server, Joined j) {
                // A refused player may already have been dropped from the list, so only players
                // still present are removed.
                if (server.getPlayerList().getPlayer(j.player().getUUID()) != null) {
                        DartTestKit.leave(h, j.player());
                }
        }
}
