/*
 * Declares three player criterion triggers, each registered through Reg.of under the trigger-type
 * registry with a fwip path and PlayerTrigger::new as its factory. The empty init only forces the
 * class to load, so the static fields are created when the common bootstrap calls it.
 */
package com.milelor.fwip.advancement;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.PlayerTrigger;
import net.minecraft.core.registries.Registries;

/** Criterion trigger types. */
public final class FwipTriggers {
    private FwipTriggers() {}

    public static final RegistryEntry<CriterionTrigger<?>, PlayerTrigger> BARBED_PULL_FAILED =
            Reg.of(Registries.TRIGGER_TYPE, "barbed_pull_failed", PlayerTrigger::new);
    public static final RegistryEntry<CriterionTrigger<?>, PlayerTrigger> LONG_BREATH =
            Reg.of(Registries.TRIGGER_TYPE, "long_breath", PlayerTrigger::new);
    public static final RegistryEntry<CriterionTrigger<?>, PlayerTrigger> DART_HIT =
            Reg.of(Registries.TRIGGER_TYPE, "dart_hit", PlayerTrigger::new);

    /** Loads the class so the registrations above run. */
    public static void init() {}
}
