package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/**
 * With --client on Fabric: the attack key held on a personal planet mines one of its blocks (PlanetMining). A world
 * of its own, since a planet that ends lets the players in its crater go, and the console's player falls there.
 */
class PlanetMiningTest {
    @Test
    void holdingAttackOnAPersonalPlanetMinesOneOfItsBlocks() throws Exception {
        InProcessGame game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
        // A small planet, lifted from a pit beside the player, who stands on bedrock the planet cannot take.
        game.run("/fwip config set personal_planet_dart.planetBlocks 20", "/fwip config set personal_planet_dart.rolls false",
                "/fwip config set personal_planet_dart.pullsInPlayers false", "/fill -1 -1 -1 -1 -1 0 minecraft:bedrock",
                "/setblock 0 -1 0 minecraft:bedrock", "/summon minecraft:sheep 1 0 -2",
                "/fwip planet spawn @e[type=minecraft:sheep,limit=1]");
        game.ticks(200);
        game.run("/setblock 0 -1 -1 minecraft:air", "!look 1.5 -0.92 -1.5", "!key attack 200");
        List<String> printed = game.run("!select 0");
        assertTrue(printed.stream().anyMatch(line -> line.contains("Selected slot 0: 1 Stone")), () -> "the hotbar: " + printed);
    }
}
