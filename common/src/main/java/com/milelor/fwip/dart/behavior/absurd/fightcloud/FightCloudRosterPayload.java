package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.Fwip;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;

import org.jspecify.annotations.Nullable;

/**
 * Tells clients who is fighting inside a cloud and as what.
 *
 * <p>Each entry carries a trimmed {@link TypedEntityData} (see {@link #visual}) plus the weapon for
 * hand rendering and the fighter's start position.
 */
public record FightCloudRosterPayload(int cloud, List<Entry> fighters) implements CustomPacketPayload {
    public static final Type<FightCloudRosterPayload> TYPE =
            new Type<>(Fwip.id("fight_cloud_roster"));
    /**
     * The list codec below caps the roster at this many entries. A longer roster fails to encode
     * and fails to decode.
     */
    public static final int MAX_FIGHTERS = 64;

    public record Entry(int slot, int liveId, Optional<TypedEntityData<EntityType<?>>> data,
                        ItemStack weapon, float startX, float startY, float startZ) {
        /**
         * Wire order is the field order listed here. Sender and receiver share this codec, so a
         * reorder changes the format for both sides at once.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::slot,
                ByteBufCodecs.VAR_INT, Entry::liveId,
                ByteBufCodecs.optional(TypedEntityData.streamCodec(EntityType.STREAM_CODEC)),
                Entry::data,
                ItemStack.OPTIONAL_STREAM_CODEC, Entry::weapon,
                ByteBufCodecs.FLOAT, Entry::startX,
                ByteBufCodecs.FLOAT, Entry::startY,
                ByteBufCodecs.FLOAT, Entry::startZ,
                Entry::new);
    }

    /**
     * The cloud id comes first and is followed by at most 64 entries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FightCloudRosterPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FightCloudRosterPayload::cloud,
                    Entry.CODEC.apply(ByteBufCodecs.list(MAX_FIGHTERS)), FightCloudRosterPayload::fighters,
                    FightCloudRosterPayload::new);

    /**
     * This stays null where no client registers it. Payloads then arrive and are dropped.
     */
    public static @Nullable Consumer<FightCloudRosterPayload> clientHandler;

    static void handle(FightCloudRosterPayload payload) {
        // Read once into a local so that a reset to null between the check and the call cannot
        // throw.
        var h = clientHandler;
        if (h != null) h.accept(payload);
    }

    /** Tags dropped before sending: identity, position, AI, trading, inventory and attachment data. */
    private static final List<String> NOT_VISUAL = List.of(
            "Brain", "Offers", "Gossips", "Inventory", "attributes", "Xp", "LastRestock",
            "RestocksToday", "LastGossipDecay",
            "neoforge:attachments", "fabric:attachments", "ForgeCaps", "ForgeData",
            "Passengers", "leash", "UUID", "Pos", "Motion", "Rotation");

    /** Server-side trim of a fighter for the wire: a copy of its tag without the id and the
     *  {@link #NOT_VISUAL} keys. */
    static TypedEntityData<EntityType<?>> visual(EntityType<?> type, CompoundTag full) {
        // Copy first so that removing keys leaves the caller's full tag unchanged.
        var t = full.copy();
        // The type travels in TypedEntityData itself, so the tag's own id is not needed.
        t.remove("id");
        for (String k : NOT_VISUAL) t.remove(k);
        return TypedEntityData.of(type, t);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
