package com.milelor.fwip.registry;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The single creative tab: blowguns, the pouch, the barbing kit, the whistle, and every enabled dart. */
public final class FwipTabs {
    private FwipTabs() {}

    /**
     * Holds extra creative-tab entries per dart type. The stacks supplier is called each time the
     * tab contents are built, not when the extra is added.
     */
    private record Extra(DartType owner, Supplier<? extends Collection<ItemStack>> stacks) {}
    private static final List<Extra> EXTRAS = new ArrayList<>();

    public static final RegistryEntry<CreativeModeTab, CreativeModeTab> MAIN = Reg.of(
            Registries.CREATIVE_MODE_TAB, "main", () -> FwipPlatform.INSTANCE.creativeTabBuilder()
                    .title(Component.translatable("itemGroup.fwip.main"))
                    .icon(() -> new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)))
                    .displayItems((params, out) -> {
                        // Blowguns appear in the declaration order of BlowgunTier.
                        for (BlowgunTier t : BlowgunTier.values()) out.accept(FwipItems.blowgun(t));
                        out.accept(FwipItems.DART_POUCH.get());
                        out.accept(FwipItems.BARBING_KIT.get());
                        out.accept(FwipItems.DART_WHISTLE.get());
                        // For every enabled dart: the plain dart, its barbed form, then any extras
                        // registered for that dart type.
                        for (DartType t : FwipItems.darts().keySet()) {
                            // A disabled dart also hides every extra registered for its type.
                            if (!DartBehaviors.isEnabled(t)) continue;
                            out.accept(FwipItems.dart(t));
                            // barb gets a fresh stack, so the plain dart accepted just above stays
                            // unbarbed.
                            out.accept(DartItem.barb(new ItemStack(FwipItems.dart(t))));
                            for (Extra e : EXTRAS) if (e.owner == t)
                                for (ItemStack s : e.stacks.get()) out.accept(s);
                        }
                    }).build());

    /** Add an item to the creative tab, shown right after the entries of the enabled dart {@code owner}. */
    public static void addExtra(DartType owner, Supplier<? extends ItemLike> item) {
        // item.get() runs only when the tab is built, so the item may be registered after this
        // call. Each build gets a new stack.
        EXTRAS.add(new Extra(owner, () -> List.of(new ItemStack(item.get()))));
    }

    /** Like {@link #addExtra} but for prepared stacks, e.g. ones carrying specific components. */
    public static void addExtraStacks(DartType owner, Supplier<? extends Collection<ItemStack>> stacks) {
        EXTRAS.add(new Extra(owner, stacks));
    }

    public static void init() {}
}
