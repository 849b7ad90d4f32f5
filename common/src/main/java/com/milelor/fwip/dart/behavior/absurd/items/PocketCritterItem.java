/*
 * Stores a captured mob on an item stack as a Critter component holding the entity type and saved
 * data, a phase, the last hop time and fuse state, with codecs for disk and network. of builds a
 * filled stack and also records the species id as a separate component. The name and tooltip read
 * the component back, and each server inventory tick for a non-spectator player hands the stack to
 * the ecosystem logic.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.TypedEntityData;

import org.jspecify.annotations.Nullable;

/**
 * An item that carries a captured mob.
 *
 * <p>The creature is stored in the stack's {@link AbsurdItems#CRITTER} component. Its
 * per-tick behaviour in an inventory is handled by {@link InventoryEcosystemDart}.
 */
public class PocketCritterItem extends Item {
    /**
     * @param  fuseEnd   game time at which the fuse ends, or {@code 0} when there is no
     *               fuse. While nonzero the critter is <em>hissing</em>.
     * @param  fuseSlot  the slot recorded with the fuse, {@code -1} by default.
     */
    public record Critter(TypedEntityData<EntityType<?>> entity, int phase, long lastHop,
            long fuseEnd, int fuseSlot) {
        /**
         * Only entity is required; the other fields default to 0, 0, 0 and -1, the same values of
         * writes.
         */
        public static final Codec<Critter> CODEC = RecordCodecBuilder.create(i -> i.group(
                TypedEntityData.codec(EntityType.CODEC).fieldOf("entity").forGetter(Critter::entity),
                Codec.INT.optionalFieldOf("phase", 0).forGetter(Critter::phase),
                Codec.LONG.optionalFieldOf("last_hop", 0L).forGetter(Critter::lastHop),
                Codec.LONG.optionalFieldOf("fuse_end", 0L).forGetter(Critter::fuseEnd),
                Codec.INT.optionalFieldOf("fuse_slot", -1).forGetter(Critter::fuseSlot)
        ).apply(i, Critter::new));
        /**
         * Sends all five fields in declaration order, the numbers as variable-length ints and
         * longs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Critter> STREAM_CODEC = StreamCodec.composite(
                TypedEntityData.streamCodec(EntityType.STREAM_CODEC), Critter::entity,
                ByteBufCodecs.VAR_INT, Critter::phase,
                ByteBufCodecs.VAR_LONG, Critter::lastHop,
                ByteBufCodecs.VAR_LONG, Critter::fuseEnd,
                ByteBufCodecs.VAR_INT, Critter::fuseSlot,
                Critter::new);

        /**
         * Records are immutable, so a change takes effect only once the caller stores the returned
         * copy on the stack.
         */
        public Critter withLastHop(long t) {
            return new Critter(entity, phase, t, fuseEnd, fuseSlot);
        }

        public Critter withFuse(long end, int slot) {
            return new Critter(entity, phase, lastHop, end, slot);
        }

        /**
         * Any positive fuseEnd counts as hissing; zero or negative means no fuse.
         */
        public boolean hissing() {
            return fuseEnd > 0L;
        }
    }

    public PocketCritterItem(Properties properties) {
        super(properties);
    }

    public static ItemStack of(EntityType<?> type, CompoundTag data, int phase) {
        ItemStack s = new ItemStack(AbsurdItems.POCKET_CRITTER.get());
        // Starts with no hop history, no fuse and slot -1.
        s.set(AbsurdItems.CRITTER.get(), new Critter(TypedEntityData.of(type, data), phase, 0L, 0L, -1));
        // Species is stored as the entity type's registry id in its own component.
        s.set(AbsurdItems.CRITTER_SPECIES.get(), BuiltInRegistries.ENTITY_TYPE.getKey(type));
        return s;
    }

    /**
     * Null when the stack lacks the component.
     */
    public static @Nullable Critter critter(ItemStack stack) {
        return stack.get(AbsurdItems.CRITTER.get());
    }

    /**
     * Checks only the item, so a stack can pass this and still have no Critter.
     */
    public static boolean isCritter(ItemStack stack) {
        return stack.is(AbsurdItems.POCKET_CRITTER.get());
    }

    @Override
    public Component getName(ItemStack stack) {
        Critter c = critter(stack);
        // Without a Critter the plain item name is used.
        if (c == null) {
            return super.getName(stack);
        }
        return Component.translatable("item.fwip.pocket_critter.with",
                c.entity().type().getDescription());
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
        Critter c = critter(stack);
        // An empty pouch shows only the empty line.
        if (c == null) {
            builder.accept(Component.translatable("item.fwip.pocket_critter.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The red hissing warning comes first, above the other lines.
        if (c.hissing()) {
            builder.accept(Component.translatable("item.fwip.pocket_critter.hissing")
                    .withStyle(ChatFormatting.RED));
        }
        // For a pig this builds the key fwip.pocket_critter.diet.minecraft.pig; if untranslated,
        // the generic diet text already resolved by getString is shown.
        Identifier t = BuiltInRegistries.ENTITY_TYPE.getKey(c.entity().type());
        // Diet line per species, falling back to the generic one.
        builder.accept(Component.translatableWithFallback(
                        "fwip.pocket_critter.diet." + t.getNamespace() + "." + t.getPath(),
                        Component.translatable("fwip.pocket_critter.diet.any").getString())
                .withStyle(ChatFormatting.GRAY));
        // The hop and drop hints are fixed lines shown for every filled pouch.
        builder.accept(Component.translatable("item.fwip.pocket_critter.hops").withStyle(ChatFormatting.DARK_GRAY));
        builder.accept(Component.translatable("item.fwip.pocket_critter.drop").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        // Mobs and spectators holding the stack do not tick the critter.
        if (owner instanceof Player p && !p.isSpectator()) {
            InventoryEcosystemDart.get().tickCritter(level, p, stack);
        }
    }
}
