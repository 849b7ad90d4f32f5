// Stand-in for Minecraft's CreativeModeTabs: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/** The game's own tabs; the search tab lists what every registered tab lists. */
public final class CreativeModeTabs {
    private static final CreativeModeTab SEARCH = CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.search"))
            .displayItems((params, out) -> {
                for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                    tab.buildContents(params);
                    tab.getDisplayItems().forEach(out::accept);
                }
            }).build();

    private CreativeModeTabs() {
    }

    public static CreativeModeTab searchTab() {
        return SEARCH;
    }
}
