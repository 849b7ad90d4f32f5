// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads what CompatModsTest compares the
// compat mods' lines with.
package com.milelor.fwip.fabric;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.compat.viewer.ViewerData;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;
import com.milelor.fwip.registry.FwipComponents;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import standin.launch.Console;

final class CompatModsProbe {
    private CompatModsProbe() {}

    /** How many of Fwip's dart recipes the server loaded. */
    static int dartRecipes() {
        int n = 0;
        for (RecipeHolder<?> holder : Minecraft.getInstance().getSingleplayerServer().getRecipeManager().getRecipes()) {
            if (holder.value() instanceof DartShapedRecipe || holder.value() instanceof DartShapelessRecipe) n++;
        }
        return n;
    }

    /** How many darts the worn pouch holds in a slot (-1 without a worn pouch). */
    static int wornPouchSlot(Integer slot) {
        ItemStack pouch = FwipCompat.wornPouch(Console.running().player());
        if (pouch == null) return -1;
        return pouch.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY).get(slot).getCount();
    }

    /** How many dart types the viewers show (those with a behaviour). */
    static int dartTypes() {
        return ViewerData.types().size();
    }
}
