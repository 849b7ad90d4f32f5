package com.milelor.fwip.gametest;

import com.milelor.fwip.registry.Reg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * The shared registrar for the per-feature test groups ({@code CoreTests},
 * {@code SystemTests}, ...). Each test registers its own test function
 * (see {@link #test}); {@link #init()} runs each group's registration.
 */
public final class FwipGameTests {
    private FwipGameTests() {}

    /**
     * Names are kept in registration order.
     */
    private static final List<String> NAMES = new ArrayList<>();

    /** Registers one GameTest under the given name and records the name for {@link #names()}. */
    public static void test(String name, Consumer<GameTestHelper> body) {
        // The name is recorded before registration, so names() lists it even if registration
        // throws.
        NAMES.add(name);
        Reg.of(Registries.TEST_FUNCTION, name, () -> body);
    }

    public static List<String> names() {
        // A read-only view: later test() calls still show through it.
        return Collections.unmodifiableList(NAMES);
    }

    /** Runs every test group's registration. */
    public static void init() {
        com.milelor.fwip.gametest.CoreTests.register();
        com.milelor.fwip.gametest.SystemTests.register();
        BasicDartTests.register();
        CompatTests.register();
        ConfigCompatTests.register();
        ConfigEverythingTests.register();
        FoundationTests.register();
        LootTradesAndVisualsTests.register();
        RegistryProtectionNetworkTests.register();
        DragonAuditTests.register();
    }
}
