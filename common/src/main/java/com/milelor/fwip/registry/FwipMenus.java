/*
 * Registers the single dart_pouch menu type, whose factory builds a DartPouchMenu and which is
 * tied to the vanilla feature flag set.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.menu.DartPouchMenu;
import com.milelor.fwip.platform.RegistryEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class FwipMenus {

    private FwipMenus() {
    }

    public static final RegistryEntry<MenuType<?>, MenuType<DartPouchMenu>> DART_POUCH =
            Reg.of(Registries.MENU, "dart_pouch",
                    () -> new MenuType<DartPouchMenu>(DartPouchMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * Calling it initializes the class, which registers DART_POUCH.
     */
    public static void init() {
    }
}
