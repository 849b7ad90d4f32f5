/*
 * Registers the mod's items through Reg.item when init is called and keeps handles to them: one
 * blowgun per BlowgunTier, one dart per dart type that qualifies, and four single items. Darts go
 * into a map keyed by DartType in the order DartTypes.all() returns them. dart, hasItem and darts
 * all read that map, so they find nothing until init has run. The four single-item fields stay
 * null until init assigns them.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.BarbingKitItem;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.item.DartPouchItem;
import com.milelor.fwip.item.DartWhistleItem;
import com.milelor.fwip.item.PocketedDartItem;
import com.milelor.fwip.item.PouchContents;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;

/**
 * Every item, in one place. Darts are keyed by type; absurd dart types without a behavior
 * get no item.
 */
public final class FwipItems {

    private FwipItems() {
    }

    public static final Map<BlowgunTier, RegistryEntry<Item, BlowgunItem>> BLOWGUNS = new EnumMap<>(BlowgunTier.class);

    private static final Map<DartType, RegistryEntry<Item, DartItem>> DARTS = new LinkedHashMap<>();

    public static RegistryEntry<Item, DartPouchItem> DART_POUCH;
    public static RegistryEntry<Item, BarbingKitItem> BARBING_KIT;
    public static RegistryEntry<Item, DartWhistleItem> DART_WHISTLE;
    public static RegistryEntry<Item, PocketedDartItem> POCKETED_DART;

    public static void init() {
        for (BlowgunTier tier : BlowgunTier.values()) {
            // Enchantability is 14 for ELDER, 12 for REED and 10 for every other tier, and only
            // ELDER is rare. REED repairs with sugar cane and every other tier repairs with
            // bamboo.
            BLOWGUNS.put(tier, Reg.item(tier.path(), p -> new BlowgunItem(p, tier),
                    () -> new Item.Properties()
                            .durability(tier.durability())
                            .enchantable(tier == BlowgunTier.ELDER ? 14 : tier == BlowgunTier.REED ? 12 : 10)
                            .rarity(tier == BlowgunTier.ELDER ? Rarity.RARE : Rarity.COMMON)
                            .repairable(tier == BlowgunTier.REED ? Items.SUGAR_CANE : Items.BAMBOO)));
        }
        for (DartType dt : DartTypes.all()) {
            // An absurd type is skipped only when it has no behavior. Every non-absurd type gets
            // an item, so after init dart works for any of them.
            if (dt.isAbsurd() && !DartBehaviors.has(dt)) {
                continue;
            }
            DARTS.put(dt, Reg.item(dt.path(), p -> new DartItem(p, dt), Item.Properties::new));
        }
        // The pouch starts with PouchContents.EMPTY. FwipComponents.POUCH.get() is called only
        // when this supplier runs, not when init starts.
        DART_POUCH = Reg.item("dart_pouch", DartPouchItem::new,
                () -> new Item.Properties().stacksTo(1).component(FwipComponents.POUCH.get(), PouchContents.EMPTY));
        // Durability comes from the KIT_USES startup setting, read when these properties are
        // built.
        BARBING_KIT = Reg.item("barbing_kit", BarbingKitItem::new,
                () -> new Item.Properties().durability(CoreValues.Startup.KIT_USES.i()));
        DART_WHISTLE = Reg.item("dart_whistle", DartWhistleItem::new,
                () -> new Item.Properties().stacksTo(1));
        POCKETED_DART = Reg.item("pocketed_dart", PocketedDartItem::new,
                () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    /**
     * Throws IllegalArgumentException for a type that has no item, such as a skipped absurd type;
     * use hasItem to check first.
     */
    public static DartItem dart(DartType type) {
        RegistryEntry<Item, DartItem> e = DARTS.get(type);
        if (e == null) {
            throw new IllegalArgumentException("No item for dart " + type.path());
        }
        return e.get();
    }

    public static boolean hasItem(DartType type) {
        return DARTS.containsKey(type);
    }

    /**
     * Returns the live map, not a copy, so callers see this class's own entries.
     */
    public static Map<DartType, RegistryEntry<Item, DartItem>> darts() {
        return DARTS;
    }

    /**
     * Relies on init having run, after which every tier has an entry.
     */
    public static BlowgunItem blowgun(BlowgunTier tier) {
        return BLOWGUNS.get(tier).get();
    }
}
