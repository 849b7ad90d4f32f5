package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;
import standin.launch.boot.Launch;

/** The client half on Fabric: the client entries run against the client with its integrated server. */
class FabricClientTest {
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
    }

    @Test
    void clientStartsWithEveryMixinApplied() {
        List<String> audit = Launch.audit();
        assertTrue(audit.contains("fwip.fabric.mixins.json: 14 of 14 mixins applied"), () -> "audit: " + audit);
        // Left out on purpose by PortalMixinPlugin: the compat mixins of absent mods and the other loaders' shapes.
        String common = audit.stream().filter(l -> l.startsWith("fwip.mixins.json: ")).findFirst().orElseThrow();
        int cut = common.indexOf("; not applied: ");
        if (cut < 0) return;
        for (String name : common.substring(cut + "; not applied: ".length()).split(", ")) {
            assertTrue(name.startsWith("portal.ipcompat.") || name.endsWith("Forge"), () -> "not applied: " + name);
        }
    }

    @Test
    void configCommandOpensTheConfigScreen() {
        List<String> out = game.run("/fwip config");
        assertTrue(out.contains("  Screen: FwipConfigScreen \"Fwip Settings\""), () -> "" + out);
        game.run("!esc");
    }
}
