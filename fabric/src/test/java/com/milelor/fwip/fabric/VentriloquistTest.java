package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The Ventriloquist Dart from the console: a zombie it hits speaks with the borrowed voice. */
class VentriloquistTest {
    private static final String PROBE = "com.milelor.fwip.fabric.VentriloquistProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        // Eleven ticks after each line: a mob just hit by a dart can be hurt again.
        game = new InProcessGame("standin.fabric.FabricLaunch", "--ticks", "11");
        game.probe(PROBE, "attach");
        game.run("/fwip config set requireClientMod false", "/fwip config set darts.ventriloquist_dart.voices cat_meow");
    }

    @SuppressWarnings("unchecked")
    private static List<String> sounds() {
        return (List<String>) game.probe(PROBE, "sounds");
    }

    @Test
    void aZombieHitWithTheDartCriesWithACatsVoice() {
        game.run("/summon minecraft:zombie 3 0 3", "/fwip dart hit ventriloquist_dart @e[type=minecraft:zombie,limit=1]");
        int before = sounds().size();
        game.run("!attack @e[type=minecraft:zombie,limit=1]");
        List<String> heard = sounds().subList(before, sounds().size());
        assertTrue(heard.contains("minecraft:entity.cat.hurt"), () -> "heard: " + heard);
        assertFalse(heard.stream().anyMatch(s -> s.startsWith("minecraft:entity.zombie.")), () -> "heard: " + heard);
    }
}
