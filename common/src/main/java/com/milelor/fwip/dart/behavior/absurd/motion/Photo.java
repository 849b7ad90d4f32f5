/*
 * Shared data shapes for camera dart photographs, each paired with codecs. Prisoner holds a
 * captured mob's saved data and timing and uses Codec for saving. View is the smaller client copy
 * and uses StreamCodec for packets. Item is the photograph item's component and has both.
 * Prisoner's copy methods return new records that change only the named fields. backdropAt picks a
 * small backdrop number for a spot by checking the dimension first, then depth, then the biome.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** Camera dart photographs: shared data shapes for prisoners, their client view and the photograph item. */
public final class Photo {
    /**
     * A holder for nested records and static helpers only, so it cannot be instantiated.
     */
    private Photo() {}

    /** Most prisoners sent to clients for one photograph. */
    public static final int CAPACITY = 16;

    /**
     * Encodes a mob as its entity type plus its saved entity data. Prisoner.CODEC and Item.CODEC
     * both reuse it.
     */
    public static final Codec<TypedEntityData<EntityType<?>>> MOB_CODEC = TypedEntityData.codec(EntityType.CODEC);
    /**
     * The packet counterpart of MOB_CODEC, reused by the View and Item stream codecs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TypedEntityData<EntityType<?>>> MOB_STREAM =
            TypedEntityData.streamCodec(EntityType.STREAM_CODEC);

    /**
     * One captured mob. {@code enterSide} and {@code enteredAt} record how it entered;
     * {@code leaveSide} and {@code leavingAt} record how it is leaving.
     */
    public record Prisoner(
            TypedEntityData<EntityType<?>> mob,
            UUID home,
            long releaseAt,
            long nextWander,
            int enterSide,
            long enteredAt,
            int leaveSide,
            long leavingAt,
            int seed) {
        /**
         * Only mob, home and release_at are required. Every later field falls back to 0 when
         * missing, so data saved without them still decodes. The group order must match the
         * record's constructor order, because apply passes the fields to Prisoner::new by
         * position.
         */
        public static final Codec<Prisoner> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        MOB_CODEC.fieldOf("mob").forGetter(Prisoner::mob),
                        UUIDUtil.CODEC.fieldOf("home").forGetter(Prisoner::home),
                        Codec.LONG.fieldOf("release_at").forGetter(Prisoner::releaseAt),
                        Codec.LONG.optionalFieldOf("next_wander", 0L).forGetter(Prisoner::nextWander),
                        Codec.INT.optionalFieldOf("enter_side", 0).forGetter(Prisoner::enterSide),
                        Codec.LONG.optionalFieldOf("entered_at", 0L).forGetter(Prisoner::enteredAt),
                        Codec.INT.optionalFieldOf("leave_side", 0).forGetter(Prisoner::leaveSide),
                        Codec.LONG.optionalFieldOf("leaving_at", 0L).forGetter(Prisoner::leavingAt),
                        Codec.INT.optionalFieldOf("seed", 0).forGetter(Prisoner::seed))
                .apply(instance, Prisoner::new));

        /**
         * Keeps the enter side and time, so a leaving prisoner carries both how it came in and how
         * it is going out.
         */
        public Prisoner leaving(int side, long at) {
            return new Prisoner(mob, home, releaseAt, nextWander, enterSide, enteredAt, side, at, seed);
        }

        /**
         * Sets the entry side, time and next wander time. It resets leaveSide and leavingAt to 0,
         * the same values the codec uses when those fields are absent.
         */
        public Prisoner arriving(int side, long at, long next) {
            return new Prisoner(mob, home, releaseAt, next, side, at, 0, 0, seed);
        }

        /**
         * Copy with only the next wander time replaced.
         */
        public Prisoner nextWander(long at) {
            return new Prisoner(mob, home, releaseAt, at, enterSide, enteredAt, leaveSide, leavingAt, seed);
        }

        /**
         * Copy with only the release time replaced.
         */
        public Prisoner releaseAt(long at) {
            return new Prisoner(mob, home, at, nextWander, enterSide, enteredAt, leaveSide, leavingAt, seed);
        }
    }

    /** Wire form of a prisoner, without the server-only fields. */
    public record View(
            TypedEntityData<EntityType<?>> mob, int seed, int enterSide, long enteredAt, int leaveSide, long leavingAt) {
        /**
         * Fields go on the wire in this listed order, and both sides must decode with this same
         * codec. Ints and longs use variable-length encoding, so small values such as a side of 0
         * take one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> STREAM_CODEC = StreamCodec.composite(
                MOB_STREAM,
                View::mob,
                ByteBufCodecs.VAR_INT,
                View::seed,
                ByteBufCodecs.VAR_INT,
                View::enterSide,
                ByteBufCodecs.VAR_LONG,
                View::enteredAt,
                ByteBufCodecs.VAR_INT,
                View::leaveSide,
                ByteBufCodecs.VAR_LONG,
                View::leavingAt,
                View::new);

        /**
         * Copies only the fields a client needs to draw the prisoner. home, releaseAt and
         * nextWander stay on the server.
         */
        public static View of(Prisoner prisoner) {
            return new View(
                    prisoner.mob(),
                    prisoner.seed(),
                    prisoner.enterSide(),
                    prisoner.enteredAt(),
                    prisoner.leaveSide(),
                    prisoner.leavingAt());
        }
    }

    /** The photograph's item data. */
    public record Item(
            UUID photo,
            Optional<UUID> owner,
            long createdAt,
            long releaseAt,
            int rotation,
            List<TypedEntityData<EntityType<?>>> looks,
            int backdrop) {
        /**
         * owner is written only when present. looks defaults to an empty list, and rotation and
         * backdrop default to 0, so a photograph saved without them still loads.
         */
        public static final Codec<Item> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                        UUIDUtil.CODEC.fieldOf("photo").forGetter(Item::photo),
                        UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(Item::owner),
                        Codec.LONG.fieldOf("created_at").forGetter(Item::createdAt),
                        Codec.LONG.fieldOf("release_at").forGetter(Item::releaseAt),
                        Codec.INT.optionalFieldOf("rotation", 0).forGetter(Item::rotation),
                        MOB_CODEC.listOf().optionalFieldOf("looks", List.of()).forGetter(Item::looks),
                        Codec.INT.optionalFieldOf("backdrop", 0).forGetter(Item::backdrop))
                .apply(instance, Item::new));
        /**
         * ByteBufCodecs.list(8) limits looks to 8 entries over the network and rejects a longer
         * list. The saved Codec above has no such limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Item> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC,
                Item::photo,
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC),
                Item::owner,
                ByteBufCodecs.VAR_LONG,
                Item::createdAt,
                ByteBufCodecs.VAR_LONG,
                Item::releaseAt,
                ByteBufCodecs.VAR_INT,
                Item::rotation,
                MOB_STREAM.apply(ByteBufCodecs.list(8)),
                Item::looks,
                ByteBufCodecs.VAR_INT,
                Item::backdrop,
                Item::new);
    }

    /* Backdrop for a spot: 4 the nether, 3 the end or deep underground, 2 cold enough to snow,
    1 a biome without precipitation, 0 otherwise. */
    public static int backdropAt(ServerLevel level, BlockPos pos) {
        // The dimension checks come first, so the nether gives 4 and the end gives 3 even deep
        // underground or in a cold biome.
        if (level.dimension() == Level.NETHER) return 4;
        if (level.dimension() == Level.END) return 3;
        // With a sea level of 63, a spot without sky at y 50 gives 3, because 50 < 55. At y 56 it
        // falls through to the biome checks. This also means a snowy biome deep underground gives
        // 3, not 2.
        if (!level.canSeeSky(pos) && pos.getY() < level.getSeaLevel() - 8) return 3;
        Biome biome = level.getBiome(pos).value();
        // The snow check comes before the precipitation check, so a cold biome gives 2 even if it
        // also lacks precipitation.
        if (biome.coldEnoughToSnow(pos, level.getSeaLevel())) return 2;
        if (!biome.hasPrecipitation()) return 1;
        return 0;
    }
}
