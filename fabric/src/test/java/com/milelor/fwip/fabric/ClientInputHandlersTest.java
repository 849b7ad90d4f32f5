package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/**
 * With --client on Fabric: the mod's client input handlers see the keys the console presses, send their payloads,
 * and the server acts on them. Each scene is set in its own direction from the player, who starts each at the origin.
 */
class ClientInputHandlersTest {
    private static final String PROBE = "com.milelor.fwip.fabric.ClientInputProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client");
    }

    @BeforeEach
    void emptyHanded() {
        game.probe(PROBE, "clearInventory");
        game.run("/tp @s 0.0 0 0.0");
        game.ticks(2);
    }

    private static void assertPrinted(List<String> printed, String expected) {
        assertTrue(printed.stream().anyMatch(line -> line.contains(expected)),
                () -> "expected a line with \"" + expected + "\" in " + printed);
    }

    @Test
    void holdingUseReelsAFishingRealityLineUntilTheTerrainTears() {
        game.run("/fwip blowgun give @s elder", "/fwip dart give @s fishing_reality_dart 1", "!select 1", "!swap",
                "!select 0", "!look 0 -1 8");
        assertPrinted(game.run("!use 5"), "New: Fishing Line at ");
        assertPrinted(game.run("!use 40"), "New: Reality Chunk at ");
    }

    @Test
    void theAttackKeySwingsTheStarSwordDownOnWhatThePlayerAimsAt() {
        game.run("/time set night", "/summon minecraft:zombie 0 0 -6", "/summon minecraft:cow 0 0 -16",
                "/fwip dart constellation make @e[type=minecraft:zombie,limit=1] fwip:sword",
                "/fwip dart constellation fill @s", "!look 0 0 -16");
        // The stars lift, the chain and the rune form, the hand is raised: the sword charges.
        game.ticks(160);
        game.run("!key attack");
        game.ticks(100);
        // Unswung, the sword would hang there for its hold time, the cow alive under it.
        assertPrinted(game.run("!attack @e[type=minecraft:cow,limit=1]"), "No entity was found");
    }

    @Test
    void aPerspectiveGrabThenTheWheelResizesTheMob() {
        game.run("/summon minecraft:pig 5 0 0", "/fwip dart hit perspective_dart @e[type=minecraft:pig,limit=1]",
                "/fwip blowgun give @s elder", "!select 0", "!look 5 0.5 0", "!key use down", "");
        try {
            assertPrinted(game.run("!frame"), "text \"Scroll to resize\"");
            // Held up in the air, where nothing blocks it from growing.
            game.run("!look 10 6 0");
            game.ticks(5);
            double before = (double) game.probe(PROBE, "pigSize");
            assertPrinted(game.run("!scroll 3"), "Scrolled 3 notches; hotbar slot 0");
            game.ticks(5);
            double after = (double) game.probe(PROBE, "pigSize");
            assertTrue(after > before, "the pig's size went from " + before + " to " + after);
        } finally {
            game.run("!key use up");
        }
    }

    @Test
    void sneakUsingARubberPatchsEdgeStretchesItAndLetsItSnap() {
        game.run("/fwip dart block rubber_world_dart -4 -1 0 up", "!sneak on", "!look -0.5 -0.5 0.5");
        try {
            assertPrinted(game.run("!use 20"), "New: Comic Pop at ");
        } finally {
            game.run("!sneak off");
        }
    }

    /**
     * A Wrong Door run takes the player over: the use key draws no blowgun on her client (the server refuses the use
     * too) until the run lets her go.
     */
    @Test
    void aWrongDoorRunBlocksTheUseKeyUntilItsRelease() {
        // A wall to open the door in (a trapdoor under her would drop her through at once).
        game.run("/fill 3 0 -2 3 3 2 minecraft:stone_bricks", "/give @s fwip:blowgun", "/fwip pouch fill @s",
                "!select 0");
        try {
            assertPrinted(game.run("/fwip dart door @s"), "A door opened to ");
            List<String> held = drawn();
            assertTrue(held.stream().noneMatch(line -> line.contains("fwip:long_breath")), () -> "" + held);
            game.ticks(300);
            // Drawn at the sky, off every other scene.
            game.run("!look 10 12 10");
            assertPrinted(drawn(), "HUD layer fwip:long_breath:");
        } finally {
            game.run("/fill 3 0 -2 3 3 2 minecraft:air");
        }
    }

    /** A Wrong Door run dashes the player to the door and through it: she comes out hanging in the air, and it ends. */
    @Test
    void aWrongDoorRunTakesThePlayerThroughTheDoor() {
        // Her fall from the air would leave her hurt for the scenes after.
        game.run("/fill 3 0 -4 3 3 4 minecraft:stone_bricks", "/attribute @s minecraft:fall_damage_multiplier base set 0");
        try {
            assertPrinted(game.run("/fwip dart door @s air"), "A door opened to air");
            List<String> stages = new ArrayList<>();
            for (int i = 0; i < 40 && stages.stream().noneMatch(line -> line.contains("stage hang")); i++) {
                game.ticks(4);
                stages.addAll(game.run("/fwip dart door stage @s"));
            }
            assertPrinted(stages, "Player is at stage hang");
            // She lands, and the doors close after her.
            game.ticks(120);
            assertPrinted(game.run("/fwip dart door stage @s"), "Nobody is dashing");
        } finally {
            game.run("/fill 3 0 -4 3 3 4 minecraft:air", "/attribute @s minecraft:fall_damage_multiplier base set 1");
        }
    }

    /** The frame while the use key is held 30 ticks, then let go. */
    private static List<String> drawn() {
        game.run("!key use down");
        game.ticks(30);
        try {
            return game.run("!frame");
        } finally {
            game.run("!key use up");
        }
    }

    @Test
    void anUnfinishedGhostsRequestIsSpokenInABubbleOverIt() {
        game.run("/summon minecraft:husk -3 0 3", "/fwip dart favour ghost @e[type=minecraft:husk,limit=1]");
        game.ticks(30);
        String bubbles = (String) game.probe(PROBE, "bubbles");
        assertTrue(bubbles.startsWith("fwip:unfinished_ghost: "), "the bubbles shown: " + bubbles);
    }
}
