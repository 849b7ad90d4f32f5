/*
 * Registers four groups of debug subcommands under the dart command tree: audition, healthbar,
 * weather and favour. Each branch reads its entity argument, checks the entity's type and that it
 * sits in a ServerLevel, hands the work to the matching dart singleton, and reports through the
 * shared fail/ok helpers using translation keys. A failed check returns 0 and a success returns 1,
 * except roster, which returns its entry count. The commands exist only once init() has run and
 * handed each builder to FwipCommands.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossNames;
import com.milelor.fwip.util.FwipRandom;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** {@code /fwip dart …} subcommands for the meta darts. */
final class MetaCommands {
    private MetaCommands() {}

    /**
     * Builds a completion provider from a fixed list of words; the weather sneeze argument uses
     * it, so the suggestions do not follow the Weather enum on their own.
     */
    private static SuggestionProvider<CommandSourceStack> names(String... values) {
        return (c, b) -> SharedSuggestionProvider.suggest(Arrays.asList(values), b);
    }

    /**
     * Sends a failure message built from a translation key and returns 0, so a branch can write
     * `return fail(...)` and end with a failed command result in one step.
     */
    private static int fail(CommandContext<CommandSourceStack> c, String key, Object... args) {
        c.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }

    /**
     * The message is wrapped in a supplier, so it is only built if something sends it, and the
     * true flag lets the success also reach other operators and the server log, as vanilla admin
     * commands do.
     */
    private static void ok(CommandContext<CommandSourceStack> c, String key, Object... args) {
        c.getSource().sendSuccess(() -> Component.translatable(key, args), true);
    }

    /**
     * Each addDartSubcommand call receives a factory that builds one literal node; none of the
     * factories here read their ctx parameter.
     */
    static void init() {
        // /fwip dart audition cast|stepdown|name|roster
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("audition")
                .then(Commands.literal("cast").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // A non-mob and a mob outside a ServerLevel give the same not_a_mob
                            // failure.
                            if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level))
                                return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                            // Refuses to cast on a mob that is already auditioned, so a second
                            // cast never reaches BossAuditionDart.
                            if (BossAuditionDart.isAuditioned(mob))
                                return fail(c, "fwip.command.audition.already", e.getDisplayName());
                            // The caster comes from the command source and is null when the
                            // command runs from the console or a command block.
                            BossAuditionDart.get().cast(level, mob, c.getSource().getEntity());
                            ok(c, "fwip.command.audition.cast", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("stepdown").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // A non-mob and a mob without an audition fail with the same
                            // audition.none message.
                            if (!(e instanceof Mob mob) || !BossAuditionDart.isAuditioned(mob))
                                return fail(c, "fwip.command.audition.none", e.getDisplayName());
                            BossAuditionDart.get().stepDown(mob);
                            ok(c, "fwip.command.audition.stepped_down", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("name").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // Unlike cast, this accepts any LivingEntity, players included,
                            // because it only needs a living entity to generate a name for.
                            if (!(e instanceof LivingEntity l) || !(e.level() instanceof ServerLevel level))
                                return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                            var name = BossNames.generate(level.getServer(), BossNames.AUDITION, l,
                                    FwipRandom.get(level));
                            // A null result from BossNames.generate means no name could be
                            // produced, and it is reported as no_names instead of printing null.
                            if (name == null) return fail(c, "fwip.command.audition.no_names");
                            ok(c, "fwip.command.audition.name", e.getDisplayName(), name);
                            return 1;
                        })))
                .then(Commands.literal("roster").then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer p = EntityArgument.getPlayer(c, "player");
                            // The roster is looked up by the player's UUID, and the header message
                            // shows how many entries it holds before each entry is listed.
                            var entries = AuditionRoster.get(c.getSource().getServer()).of(p.getUUID());
                            ok(c, "fwip.command.audition.roster", p.getDisplayName(), entries.size());
                            for (var e : entries) {
                                // Look the boss up in every loaded level; fall back to its UUID
                                Entity boss = null;
                                // Every level is scanned, but the null check keeps the first
                                // match. A boss that is not currently loaded in any level stays
                                // null and is shown by its UUID string.
                                for (var l : c.getSource().getServer().getAllLevels()) {
                                    if (boss == null) boss = l.getEntity(e.boss());
                                }
                                var who = boss != null ? boss.getDisplayName()
                                        : Component.literal(e.boss().toString());
                                ok(c, "fwip.command.audition.roster_entry", e.castId(), who);
                            }
                            // The result equals the entry count, so an empty roster yields 0 even
                            // though the header message was sent as a success.
                            return entries.size();
                        }))));

        // /fwip dart healthbar loose|break|give
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("healthbar")
                .then(Commands.literal("loose").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // trigger is only called for living entities because of the
                            // short-circuit. Its false result and a non-living entity both give
                            // the not_held failure.
                            if (!(e instanceof LivingEntity l) || !HealthBarDart.get().trigger(l))
                                return fail(c, "fwip.command.healthbar.not_held", e.getDisplayName());
                            ok(c, "fwip.command.healthbar.loose", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("break").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // breakNow is the last operand, so it runs only after the mob and
                            // ServerLevel checks pass, and its false result shares the
                            // healthbar.none message.
                            if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)
                                    || !HealthBarDart.get().breakNow(level, mob, c.getSource().getEntity()))
                                return fail(c, "fwip.command.healthbar.none", e.getDisplayName());
                            ok(c, "fwip.command.healthbar.broke", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("give").then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("player", EntityArgument.player()).executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            ServerPlayer p = EntityArgument.getPlayer(c, "player");
                            // Both arguments are resolved before any check. giveTo runs only for a
                            // mob in a ServerLevel, and its false result is reported as
                            // healthbar.none.
                            if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level)
                                    || !HealthBarDart.get().giveTo(level, mob, p))
                                return fail(c, "fwip.command.healthbar.none", e.getDisplayName());
                            ok(c, "fwip.command.healthbar.given", e.getDisplayName(), p.getDisplayName());
                            return 1;
                        })))));

        // /fwip dart weather tickle|sneeze
        String[] weathers = {"thundercloud", "blizzard", "tornado", "random"};
        // The weathers list feeds the sneeze suggestions. "random" is not a Weather path but a
        // marker the sneeze branch turns into a null kind.
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("weather")
                .then(Commands.literal("tickle").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // getPlayerOrException throws a command syntax error when the source
                            // is not a player, so tickle only works from a player. This happens
                            // before the cloud lookup.
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // A non-living entity, or one that cloudOf maps to no cloud, leaves
                            // cloud null and ends in weather.none.
                            var cloud = e instanceof LivingEntity l
                                    ? WeatherOrganDart.get().cloudOf(l) : null;
                            if (cloud == null || !(e.level() instanceof ServerLevel level))
                                return fail(c, "fwip.command.weather.none", e.getDisplayName());
                            WeatherOrganDart.get().tickle(level, cloud, p);
                            ok(c, "fwip.command.weather.tickled", e.getDisplayName());
                            return 1;
                        }))));
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("weather")
                .then(Commands.literal("sneeze").then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("weather", StringArgumentType.word()).suggests(names(weathers))
                                .executes(c -> {
                                    Entity e = EntityArgument.getEntity(c, "entity");
                                    String w = StringArgumentType.getString(c, "weather");
                                    // kind stays null for "random", and sneezeNow is then called
                                    // with null.
                                    WeatherOrganDart.Weather kind = null;
                                    if (!w.equals("random")) {
                                        // The word is matched against each Weather path. An
                                        // unknown word, for example "fog", fails with
                                        // weather.unknown before the entity is checked at all.
                                        for (WeatherOrganDart.Weather k : WeatherOrganDart.Weather.values())
                                            if (k.path().equals(w)) kind = k;
                                        if (kind == null) return fail(c, "fwip.command.weather.unknown", w);
                                    }
                                    if (!(e instanceof LivingEntity l)
                                            || !(e.level() instanceof ServerLevel level)
                                            || !WeatherOrganDart.get().sneezeNow(level, l,
                                            c.getSource().getEntity(), kind))
                                        return fail(c, "fwip.command.weather.none", e.getDisplayName());
                                    // The raw word the user typed is echoed back, so a random
                                    // sneeze reports "random" and not the weather that was chosen.
                                    ok(c, "fwip.command.weather.sneezed", e.getDisplayName(), w);
                                    return 1;
                                })))));

        // /fwip dart favour ghost|done|fail
        FwipCommands.addDartSubcommand(ctx -> Commands.literal("favour")
                .then(Commands.literal("ghost").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // Only mobs can be turned into ghosts here; ghostNow's result is not
                            // checked, so any mob in a ServerLevel reports success.
                            if (!(e instanceof Mob mob) || !(e.level() instanceof ServerLevel level))
                                return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                            UnfinishedBusinessDart.get().ghostNow(level, mob,
                                    c.getSource().getEntity());
                            ok(c, "fwip.command.favour.ghost", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("done").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> finish(c, true))))
                .then(Commands.literal("fail").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> finish(c, false)))));
    }

    /**
     * Acts only on a ghost in the ASKING phase; any other phase, or any other entity, fails with
     * favour.none.
     */
    private static int finish(CommandContext<CommandSourceStack> c, boolean done)
            throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "entity");
        // The phase is compared to the ASKING constant by identity of value, so a ghost that is
        // not yet asking, or has already finished, cannot be completed twice through this command.
        if (!(e instanceof UnfinishedGhostEntity g) || !(e.level() instanceof ServerLevel level)
                || g.phase() != UnfinishedGhostEntity.ASKING)
            return fail(c, "fwip.command.favour.none", e.getDisplayName());
        if (done) g.success(level); else g.fail(level, null);
        // The message key is picked by the same flag as the call above, so the reported outcome
        // always matches the branch taken.
        ok(c, done ? "fwip.command.favour.done" : "fwip.command.favour.failed", e.getDisplayName());
        return 1;
    }
}
