package com.milelor.fwip.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on Forge: payloads pass both ways on the mod's Forge channel. */
class ForgeClientTest {
    private static final String PROBE = "com.milelor.fwip.forge.ClientScreenProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // The mod's jar names its mixin configs in its manifest; a development run (classes, no jar) names them here.
        game = new InProcessGame("standin.forge.ForgeLaunch", "--client", "--mixin.config", "fwip.mixins.json",
                "--mixin.config", "fwip.forge.mixins.json");
    }

    @Test
    void compatReportShowsWhatTheClientSent() {
        List<String> out = game.run("/fwip compat report");
        assertTrue(out.stream().anyMatch(line -> line.contains("Client: -; dynamic lights no")), () -> "" + out);
    }

    @Test
    void configCommandOpensTheConfigScreen() {
        game.run("/fwip config");
        assertEquals("FwipConfigScreen", game.probe(PROBE, "screen"));
    }
}
