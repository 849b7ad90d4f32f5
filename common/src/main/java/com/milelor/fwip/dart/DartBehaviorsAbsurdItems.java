/*
 * Builds the absurd item darts and adds them to the shared behaviour registry during
 * DartBehaviors.init. AbsurdItems.init runs first, then each dart is constructed and registered,
 * and the group's game tests are registered last.
 */
package com.milelor.fwip.dart;

/** Registers the absurd items / inventory darts. */
final class DartBehaviorsAbsurdItems {
    private DartBehaviorsAbsurdItems() { }

    static void init() {
        com.milelor.fwip.dart.behavior.absurd.items.AbsurdItems.init();
        // The order of these calls sets where the types appear in DartBehaviors.registeredTypes().
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.items.FoodChainDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.items.InventoryEcosystemDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.items.LootGoblinDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.items.KnockbackBankDart());
        DartBehaviors.register(new com.milelor.fwip.dart.behavior.absurd.items.SoundTaxDart());
        com.milelor.fwip.gametest.AbsurdItemsTests.register();
    }
}
