/*
 * Boots one client game with six compat mods made present, then checks each mod's integration
 * three ways: through the lines the launcher printed at start, through the console's answers to
 * commands, and through counts read by the probe class inside the game. The numbers in the mods'
 * lines are compared with those probe counts. All tests share the one game, so anything a test
 * leaves behind stays for the tests after it, such as the worn pouch.
 */
package com.milelor.fwip.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.boot.InProcessGame;

/** The compat mods on Fabric, made present with --mods: each finds Fwip's plugin as its mod does and calls it. */
class CompatModsTest {
    /**
     * Passed by name rather than as a class, so the probe is loaded inside the game and reads the
     * game's own registries.
     */
    private static final String PROBE = "com.milelor.fwip.fabric.CompatModsProbe";
    private static InProcessGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new InProcessGame("standin.fabric.FabricLaunch", "--client", "--audit-mixins",
                "--mods", "jei,modmenu,lambdynlights,trinkets_updated,sodium,iris");
    }

    /**
     * Returns the first start-up line with the prefix, or fails with every start line when none
     * has it.
     */
    private static String startLine(String prefix) {
        return game.started().stream().filter(l -> l.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no line " + prefix + " in " + game.started()));
    }

    @Test
    void jeiShowsTheBarbingCategoryAndEveryDartRecipe() {
        String plugin = startLine("[JEI] plugin fwip:jei ");
        assertTrue(plugin.contains("category fwip:barbing")
                && plugin.contains("crafting extension for DartShapedRecipe"), plugin);
        // Every dart type the viewers list must be shown as a barbing recipe. For example, 40
        // types must print "shows 40 of 40 recipes".
        int types = (int) game.probe(PROBE, "dartTypes");
        assertEquals("[JEI] category fwip:barbing \"Barbing\" shows " + types + " of " + types + " recipes",
                startLine("[JEI] category fwip:barbing "));
        // The crafting category line carries counts as "=N". Summing them gives how many dart
        // recipes JEI laid out: "a=3 b=5" gives 8. That total must equal the shaped plus shapeless
        // dart recipes the server loaded.
        Matcher laidOut = Pattern.compile("=(\\d+)").matcher(startLine("[JEI] category minecraft:crafting "));
        int extended = 0;
        while (laidOut.find()) extended += Integer.parseInt(laidOut.group(1));
        assertEquals((int) game.probe(PROBE, "dartRecipes"), extended);
        // The information category needs one page per dart type, just like the barbing category.
        assertTrue(startLine("[JEI] category jei:information ").startsWith(
                "[JEI] category jei:information shows " + types + " of " + types + " info pages"));
    }

    @Test
    void modMenuKeepsFwipsConfigScreenFactory() {
        assertEquals("[ModMenu] mod fwip: config screen factory from com.milelor.fwip.fabric.compat.FwipModMenu",
                startLine("[ModMenu] "));
    }

    @Test
    void sodiumAndIrisMixinsApplyWhenTheyArePresent() {
        // With Sodium and Iris present, the line must name no portal.ipcompat mixin at all.
        String common = startLine("[launcher] mixins fwip.mixins.json: ");
        assertTrue(!common.contains("portal.ipcompat."), common);
    }

    @Test
    void compatReportListsEachActiveIntegration() {
        List<String> report = game.run("/fwip compat report");
        // The report lists the mods in its own order, which is not the order of the --mods option.
        assertTrue(report.contains("  Loader: fabric; mods present: modmenu, jei, trinkets_updated, iris, sodium,"
                + " lambdynlights"), () -> String.join("\n", report));
        for (String active : List.of("trinkets: Dart Pouch wearable in legs/belt",
                "lambdynlights: entity light source fwip:light_source + spot lights",
                "jei: crafting + barbing kit category + ")) {
            // Each active integration must start a line indented two spaces. The jei entry is
            // matched only up to its trailing "+ ", so the rest of that line may vary.
            assertTrue(report.stream().anyMatch(l -> l.startsWith("  " + active)), () -> active + " in " + report);
        }
    }

    @Test
    void lambDynamicLightsGivesAGlowingDartItsLight() {
        assertTrue(startLine("[LambDynamicLights] ").contains("entity luminance types [fwip:light_source]"));
        // The light line may come after the command returns, so two ticks of output are searched
        // along with the command's own lines.
        List<String> out = game.run("/fwip dart fire glow_dart from 0 10 0 at 0 10 30");
        out.addAll(game.ticks(2));
        assertTrue(out.stream().anyMatch(
                l -> l.matches("  LambDynamicLights: Dart \\(entity \\d+\\) gives light level 12")),
                () -> String.join("\n", out));
    }

    @Test
    void aPouchWornInTheTrinketsSlotIsTheOneTheBlowgunDrawsFrom() {
        // The pouch lands in the first hotbar slot (menu slot 27); the trinket slot follows the 36 inventory slots.
        game.run("/fwip pouch fill @s", "!click 27", "!click 36");
        // No pouch is left in the inventory: the one selected in is the worn one.
        List<String> select = game.run("/fwip pouch select @s 3");
        assertTrue(select.contains("  Selected pouch slot 3"), () -> String.join("\n", select));
        game.run("/fwip blowgun give @s blowgun", "!use 30");
        // "!use 30" holds the blowgun 30 ticks. The shot must have drawn from the worn pouch's
        // slot 3, which then holds 63.
        assertEquals(63, game.probe(PROBE, "wornPouchSlot", 3));
    }
}
