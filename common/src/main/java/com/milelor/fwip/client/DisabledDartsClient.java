package com.milelor.fwip.client;

import com.milelor.fwip.loot.DisabledDarts;
import com.milelor.fwip.registry.FwipTabs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Client reaction to {@link DisabledDarts} changes. When the applied server config changes which darts
 * are disabled, the main creative tab and the creative search tab are rebuilt and the search trees are
 * refreshed with the new contents.
 */
public final class DisabledDartsClient {
    private DisabledDartsClient() {}

    /**
     * Last signature seen in a world. Null means no baseline yet, so the next signature is only
     * recorded and nothing is rebuilt.
     */
    private static @Nullable String shown;

    public static void onServerConfigApplied() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        String sig = DisabledDarts.signature();
        if (player == null || level == null) {
            // No world yet - nothing to rebuild, and the next signature seen in a world counts as the first.
            shown = null;
            return;
        }
        // An unchanged signature means the disabled set is the same, so the rebuild is skipped.
        if (sig.equals(shown)) {
            return;
        }
        boolean first = shown == null;
        shown = sig;
        if (first) {
            // The first signature only records the baseline; there is no change to apply yet.
            return;
        }
        // The parameters use the player's current features, operator-tab permission and
        // registries, so the rebuilt tabs match what creative mode would show now.
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
                player.connection.enabledFeatures(),
                player.canUseGameMasterBlocks() && mc.options.operatorItemsTab().get(),
                level.registryAccess());
        // Both tabs are rebuilt with the same parameters, so their contents come from one
        // consistent state.
        FwipTabs.MAIN.get().buildContents(params);
        CreativeModeTabs.searchTab().buildContents(params);

        // Push the rebuilt search contents into the search trees so creative search reflects the change.
        List<ItemStack> search = List.copyOf(CreativeModeTabs.searchTab().getDisplayItems());
        // The search trees get a copy of the display list, so later tab rebuilds do not change the
        // list passed here.
        player.connection.searchTrees().updateCreativeTooltips(level.registryAccess(), search);
        player.connection.searchTrees().updateCreativeTags(search);
    }

    /** Forgets the last applied signature so the next one is treated as the first. */
    public static void reset() {
        shown = null;
    }
}
