package com.milelor.fwip.forge.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.data.FwipEntityData;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Forge storage for {@link FwipEntityData}, kept in a capability attached to every entity
 * and saved with the entity's capability NBT.
 */
public final class ForgeEntityDataCapability {
    private ForgeEntityDataCapability() {
    }

    /** The key the capability provider is attached under. */
    static final Identifier KEY = Fwip.id("entity_data");

    /**
     * One entity's data. A slot is created per entity at attach time and its
     * {@link LazyOptional} is cached on the provider.
     */
    @AutoRegisterCapability
    public static final class Slot {
        /** The data, or {@code null} for none. */
        @Nullable FwipEntityData data;
    }

    /** The capability the data is stored under. */
    static final Capability<Slot> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * Both listeners must be on the bus before any entity is created. Otherwise entities attached
     * earlier have no slot, and slot() returns null for them.
     */
    public static void register() {
        AttachCapabilitiesEvent.Entities.BUS.addListener(ForgeEntityDataCapability::onAttach);
        PlayerEvent.Clone.BUS.addListener(ForgeEntityDataCapability::onClone);
    }

    static void onAttach(final AttachCapabilitiesEvent.Entities event) {
        event.addCapability(KEY, new Provider());
    }

    /**
     * Moves the data to the new player on a clone that is not caused by death; a
     * death-clone is skipped, so the data does not survive death.
     */
    static void onClone(final PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            return;
        }
        final Entity original = event.getOriginal();
        // The original's capabilities are invalidated by now; revive them just long enough to read the data.
        original.reviveCaps();
        // The finally block invalidates the original's capabilities again even if reading a slot
        // throws.
        try {
            final Slot from = slot(original);
            final Slot to = slot(event.getEntity());
            // If either player has no slot, or there is no data, nothing is moved and the new
            // player starts with none.
            if (from != null && to != null && from.data != null) {
                // The same instance is handed over, not copied, so the old slot must be cleared so
                // that only one slot refers to it.
                to.data = from.data;
                from.data = null; // the old player is discarded after this; drop its reference
            }
        } finally {
            original.invalidateCaps();
        }
    }

    /**
     * Returns null when the capability is not attached or not currently available, for example
     * after invalidation.
     */
    static @Nullable Slot slot(final Entity entity) {
        return entity.getCapability(CAPABILITY).resolve().orElse(null);
    }

    private static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final Slot slot = new Slot();
        /**
         * One LazyOptional per provider, so every lookup on the entity gets the same holder and
         * sees the same slot.
         */
        private final LazyOptional<Slot> optional = LazyOptional.of(() -> this.slot);

        @Override
        public <T> LazyOptional<T> getCapability(final Capability<T> cap, final @Nullable Direction side) {
            return cap == CAPABILITY ? this.optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT(final HolderLookup.Provider registries) {
            final FwipEntityData data = this.slot.data;
            // Empty data is saved as an empty tag, which deserializeNBT reads back as null. Empty
            // and absent are therefore one state.
            if (data == null || data.isEmpty()) {
                return new CompoundTag(); // an empty tag means "no data"
            }
            // If encoding fails, any partial result is still used after a warning. A result that
            // is not a compound, or no result at all, saves an empty tag, so the data is gone
            // after the next load.
            return FwipEntityData.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), data)
                    .resultOrPartial(err -> Fwip.LOGGER.warn("Could not save Fwip entity data: {}", err))
                    .filter(CompoundTag.class::isInstance)
                    .map(CompoundTag.class::cast)
                    .orElseGet(CompoundTag::new);
        }

        @Override
        public void deserializeNBT(final HolderLookup.Provider registries, final CompoundTag tag) {
            // An empty tag clears any data already in the slot instead of leaving it as it was.
            if (tag.isEmpty()) {
                this.slot.data = null;
                return;
            }
            // A parse error, with no partial result, or data that parses as empty both load as
            // null.
            this.slot.data = FwipEntityData.CODEC
                    .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                    .resultOrPartial(err -> Fwip.LOGGER.warn("Could not load Fwip entity data (dropped): {}", err))
                    .filter(d -> !d.isEmpty())
                    .orElse(null);
        }
    }
}
