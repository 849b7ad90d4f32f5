package com.milelor.fwip.loot;

import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehaviors;

/**
 * Keeps config-disabled dart types from reaching the world.
 * <p>A dart whose behavior is disabled, or one that is barbed while barbed darts
 * are off, is removed from loot as it generates and stripped from villager
 * trades when the villager is interacted with; recipes and the recipe book are
 * re-synced to online players when a config change alters the dart set.</p>
 */
public final class DisabledDarts {

    private DisabledDarts() {}

    public static void init() {
        // Disabled darts are dropped from every generated loot list, whatever the table.
        FwipServerHooks.onLootGenerated((table, ctx, drops) -> removeDisabled(drops));
        // Only server-side villager interactions prune trades. PASS lets the interaction go on and
        // open the already-pruned offers.
        FwipServerHooks.onInteract((player, target, hand) -> {
            if (!player.level().isClientSide()
                    && target instanceof net.minecraft.world.entity.npc.villager.AbstractVillager v) {
                pruneOffers(v);
            }
            return net.minecraft.world.InteractionResult.PASS;
        });
        // Not forced, so a config change that leaves the enable pattern the same sends nothing.
        FwipConfig.onServerValuesChanged(server -> refreshRecipes(server, false));
        // After a restart the stored signature is null, so the first refresh always re-syncs.
        FwipServerHooks.onServerStopped(server -> appliedRecipes = null);
    }

    /** The signature the recipes were last re-synced under; a different one
     *  needs a re-sync. Cleared on shutdown. */
    private static @org.jspecify.annotations.Nullable String appliedRecipes;

    /** Whether the stack must not reach the player: a disabled behavior, or a
     *  barbed dart while barbed darts are off. */
    public static boolean isDisabled(net.minecraft.world.item.ItemStack stack) {
        // Empty stacks and non-dart items are never treated as disabled.
        if (stack.isEmpty() || !(stack.getItem() instanceof com.milelor.fwip.item.DartAmmoItem ammo)) return false;
        if (!DartBehaviors.isEnabled(ammo.dartType(stack))) return true;
        return com.milelor.fwip.item.DartItem.isBarbed(stack)
                && !com.milelor.fwip.config.CoreValues.General.ENABLE_BARBED.on();
    }

    /**
     * Edits the list in place and returns how many stacks were removed.
     */
    public static int removeDisabled(java.util.List<net.minecraft.world.item.ItemStack> drops) {
        int before = drops.size();
        drops.removeIf(DisabledDarts::isDisabled);
        return before - drops.size();
    }

    public static int pruneOffers(net.minecraft.world.entity.npc.villager.AbstractVillager villager) {
        net.minecraft.world.item.trading.MerchantOffers offers = villager.getOffers();
        int before = offers.size();
        offers.removeIf(o -> isDisabled(o.getResult()));
        return before - offers.size();
    }

    /** The current enable pattern: barbed flag, then one bit per dart type in
     *  registry order. */
    public static String signature() {
        // One character for the barbed flag plus one per type. Barbed on with the second of three
        // types disabled gives "B101".
        StringBuilder sb = new StringBuilder(com.milelor.fwip.dart.DartTypes.all().size() + 1);
        sb.append(com.milelor.fwip.config.CoreValues.General.ENABLE_BARBED.on() ? 'B' : '-');
        for (com.milelor.fwip.dart.DartType t : com.milelor.fwip.dart.DartTypes.all()) {
            sb.append(DartBehaviors.isEnabled(t) ? '1' : '0');
        }
        return sb.toString();
    }

    /** Re-finalises the recipes and re-syncs them and the recipe book to every
     *  online player when the enable pattern has changed (or {@code force}). */
    public static void refreshRecipes(net.minecraft.server.MinecraftServer server, boolean force) {
        String sig = signature();
        if (!force && sig.equals(appliedRecipes)) return;
        // Recorded before the player check, so a change made with nobody online is not re-sent
        // later.
        appliedRecipes = sig;
        net.minecraft.world.item.crafting.RecipeManager recipes = server.getRecipeManager();
        // Runs before the packet is built, so the item properties and stonecutter recipes sent
        // come from the re-finalised state.
        recipes.finalizeRecipeLoading(server.getWorldData().enabledFeatures());
        net.minecraft.server.players.PlayerList list = server.getPlayerList();
        // A missing player list counts as nobody online.
        java.util.List<net.minecraft.server.level.ServerPlayer> players =
                list == null ? java.util.List.of() : list.getPlayers();
        // nobody online to sync to
        if (players.isEmpty()) return;
        // Built once and shared by every online player.
        net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket packet =
                new net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket(
                        recipes.getSynchronizedItemProperties(), recipes.getSynchronizedStonecutterRecipes());
        for (net.minecraft.server.level.ServerPlayer p : players) {
            p.connection.send(packet);
            // Each player gets the recipe packet first, then a freshly sent recipe book.
            p.getRecipeBook().sendInitialRecipeBook(p);
        }
    }
}
