package com.milelor.fwip.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** With --client on NeoForge: payloads pass both ways through NeoForge's payload handlers. */
class NeoForgeClientTest {
    private static final String PROBE = "com.milelor.fwip.neoforge.ClientScreenProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.neoforge.NeoForgeLaunch", "--client");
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
