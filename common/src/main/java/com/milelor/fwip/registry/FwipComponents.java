/*
 * Registers three item data component types through Reg.of, each built by a supplier: a barbed
 * marker with no value, the pouch contents, and stored entity data for a pocketed mob. Each one is
 * persistent, so it is saved with the item stack. Each is also network-synchronized, so clients
 * receive it.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.platform.RegistryEntry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.TypedEntityData;

public final class FwipComponents {

    private FwipComponents() {
    }

    /**
     * Unit carries no data, so only whether the component is present on a stack matters.
     * RecipeGate's barbed check reads stacks through DartItem.isBarbed.
     */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<Unit>> BARBED =
            Reg.of(Registries.DATA_COMPONENT_TYPE, "barbed", () -> DataComponentType.<Unit>builder()
                    .persistent(Unit.CODEC)
                    .networkSynchronized(Unit.STREAM_CODEC)
                    .build());

    /**
     * cacheEncoding lets the encoded form of a pouch value be reused instead of being encoded
     * again each time.
     */
    public static final RegistryEntry<DataComponentType<?>, DataComponentType<PouchContents>> POUCH =
            Reg.of(Registries.DATA_COMPONENT_TYPE, "pouch", () -> DataComponentType.<PouchContents>builder()
                    .persistent(PouchContents.CODEC)
                    .networkSynchronized(PouchContents.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    public static final RegistryEntry<DataComponentType<?>, DataComponentType<TypedEntityData<EntityType<?>>>> POCKETED_MOB =
            Reg.of(Registries.DATA_COMPONENT_TYPE, "pocketed_mob",
                    () -> DataComponentType.<TypedEntityData<EntityType<?>>>builder()
                            .persistent(TypedEntityData.codec(EntityType.CODEC))
                            .networkSynchronized(TypedEntityData.streamCodec(EntityType.STREAM_CODEC))
                            .build());

    /**
     * Has no body, but calling it initializes the class, which runs the static initializers above
     * and so all three Reg.of calls.
     */
    public static void init() {
    }
}
