package com.milelor.fwip.registry;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registration helper. Every factory is deferred into the closure handed to the platform registry, so
 * values are only built when the platform backend invokes it. Each entry is also tracked for {@link #all()}.
 */
public final class Reg {
    private Reg() {}

    /** Every entry registered through this helper, in registration order. */
    private static final List<RegistryEntry<?, ?>> ALL = new ArrayList<>();

    /** Register a value whose factory does not need its own key. */
    public static <R, T extends R> RegistryEntry<R, T> of(
            ResourceKey<? extends Registry<R>> registry, String path, Supplier<T> factory) {
        // The key passed by the backend is ignored. The lambda exists only so factory.get() runs
        // when the backend invokes it, not here.
        return track(FwipRegistry.INSTANCE.register(registry, Fwip.id(path), key -> factory.get()));
    }

    /** Register a value built from its own resource key. */
    public static <R, T extends R> RegistryEntry<R, T> keyed(
            ResourceKey<? extends Registry<R>> registry, String path, Function<ResourceKey<R>, T> f) {
        return track(FwipRegistry.INSTANCE.register(registry, Fwip.id(path), f));
    }

    /** Register an item; its properties get the registry key applied before the factory runs. */
    public static <T extends Item> RegistryEntry<Item, T> item(
            String path, Function<Item.Properties, T> factory,
            Supplier<Item.Properties> props) {
        // setId must run before factory.apply, because the item is built from properties that
        // already carry its key. props.get() is called at that moment, not at this call.
        return track(FwipRegistry.INSTANCE.register(Registries.ITEM, Fwip.id(path),
                key -> factory.apply(props.get().setId(key))));
    }

    /** Unmodifiable snapshot of every entry registered so far. */
    public static List<RegistryEntry<?, ?>> all() {
        // Copies under the lock, then wraps the copy. The result is unaffected by later
        // registrations.
        synchronized (ALL) { return Collections.unmodifiableList(new ArrayList<>(ALL)); }
    }

    private static <E extends RegistryEntry<?, ?>> E track(E entry) {
        // Locks the same list as all(), so a snapshot never sees an add in progress.
        synchronized (ALL) { ALL.add(entry); }
        return entry;
    }

    /** Register a block; its properties get the registry key applied before the factory runs. */
    public static <T extends Block>
            RegistryEntry<Block, T> block(
            String path, Function<BlockBehaviour.Properties, T> factory,
            Supplier<BlockBehaviour.Properties> props) {
        // Same ordering as item: the key goes onto the block properties before the factory builds
        // the block.
        return track(FwipRegistry.INSTANCE.register(Registries.BLOCK, Fwip.id(path),
                key -> factory.apply(props.get().setId(key))));
    }
}
