/*
 * Builds the operator subcommands for the soul darts and hands each tree to
 * FwipCommands.addDartSubcommand. Most handlers follow the same path: resolve the target entity,
 * match a word argument against an enum, require a mob in a ServerLevel, call into the dart
 * singleton, then report through a translatable message. The suggestion arrays are built once in
 * init from the same enum accessors the handlers match against, so whatever is suggested also
 * parses. Handlers return 1 on success and 0 through fail, except list, which returns its entry
 * count.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbility;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossNames;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.MiniBoss;
import com.milelor.fwip.util.FwipRandom;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Operator subcommands for the soul darts, registered through
 * {@link FwipCommands#addDartSubcommand}.
 *
 * <pre>
 *   soul
 *     home &lt;entity&gt; ............. trigger Runaway Soul directly
 *
 *   theft
 *     grant &lt;entity&gt; &lt;action&gt; ... grant this stolen action to the mob
 *     steal &lt;entity&gt; ............ trigger Animation Theft directly
 *     list ........................ show every stolen-action entry
 *
 *   mime
 *     act &lt;entity&gt; &lt;act&gt; ......... begin this act now
 *
 *   evolve &lt;entity&gt; &lt;adaptation&gt;
 *
 *   miniboss
 *     phase &lt;entity&gt; ......... begin Second Phase now
 *     ability &lt;entity&gt; &lt;ability&gt; [&lt;target&gt;] ... force this ability right now
 *     name &lt;entity&gt; .......... generate a Second Phase name
 * </pre>
 */
final class SoulsCommands {
    private SoulsCommands() {}

    /**
     * Builds a suggestion provider offering exactly these strings;
     * SharedSuggestionProvider.suggest keeps only those that match what has been typed so far. The
     * varargs array is captured by the lambda and reused for every request.
     */
    private static SuggestionProvider<CommandSourceStack> names(String... values) {
        return (c, b) -> SharedSuggestionProvider.suggest(Arrays.asList(values), b);
    }

    /**
     * Sends the failure text to the source and returns 0, so a handler can end with "return
     * fail(...)" and brigadier sees a result of nothing done.
     */
    private static int fail(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c,
                            String key, Object... args) {
        c.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }

    /**
     * Success is reported through a supplier, so the component is built only when sent; the true
     * flag lets it also be broadcast to other operators, as vanilla commands do.
     */
    private static void ok(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c,
                           String key, Object... args) {
        c.getSource().sendSuccess(() -> Component.translatable(key, args), true);
    }

    /**
     * Each call adds one top-level tree: soul, theft, mime, evolve and miniboss.
     */
    static void init() {
        // Actions are suggested and matched by path(), and the match in grant is case-sensitive,
        // so "Creeper_Explosion" is reported as unknown.
        String[] actions = java.util.Arrays.stream(StolenActionKind.values())
                .map(StolenActionKind::path).toArray(String[]::new);
        // Acts and adaptations are suggested in lower case, but their handlers match with
        // equalsIgnoreCase, so "JUGGLE" and "juggle" resolve alike.
        String[] acts = java.util.Arrays.stream(MimeDart.Act.values())
                .map(a -> a.name().toLowerCase(java.util.Locale.ROOT)).toArray(String[]::new);
        String[] adaptations = java.util.Arrays.stream(EvolutionArgumentDart.Adaptation.values())
                .map(a -> a.name().toLowerCase(java.util.Locale.ROOT)).toArray(String[]::new);
        // Abilities, like actions, are matched by exact path().
        String[] abilities = java.util.Arrays.stream(BossAbility.values())
                .map(BossAbility::path).toArray(String[]::new);

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("soul")
                .then(Commands.literal("home").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // The same "none" message covers both an entity that is not living and
                            // a trigger that returns false.
                            if (!(e instanceof LivingEntity l) || !RunawaySoulDart.get().trigger(l))
                                return fail(c, "fwip.command.soul.none", e.getDisplayName());
                            ok(c, "fwip.command.soul.home", e.getDisplayName());
                            return 1;
                        }))));

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("theft")
                .then(Commands.literal("grant").then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("action", StringArgumentType.word())
                                .suggests(names(actions))
                                .executes(c -> {
                                    Entity e = EntityArgument.getEntity(c, "entity");
                                    String a = StringArgumentType.getString(c, "action");
                                    // Linear search over every kind; null means the typed word
                                    // named none of them.
                                    StolenActionKind kind = java.util.Arrays.stream(StolenActionKind.values())
                                            .filter(k -> k.path().equals(a)).findFirst().orElse(null);
                                    // The unknown-action check runs before the entity check, so a
                                    // bad word is reported even when the entity is also
                                    // unsuitable.
                                    if (kind == null) return fail(c, "fwip.command.theft.unknown", a);
                                    // Granting needs a Mob standing in a ServerLevel; anything
                                    // else, including a player, is refused.
                                    if (!(e instanceof net.minecraft.world.entity.Mob mob)
                                            || !(e.level() instanceof net.minecraft.server.level.ServerLevel level))
                                        return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                                    // The source entity is passed as the granter, and it is null
                                    // when the command runs from the console.
                                    AnimationTheftDart.get().grant(level, mob, kind,
                                            c.getSource().getEntity());
                                    ok(c, "fwip.command.theft.granted", kind.displayName(), e.getDisplayName());
                                    return 1;
                                }))))
                .then(Commands.literal("steal").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // As with soul home, a non-living entity and a refused trigger share
                            // one failure message.
                            if (!(e instanceof LivingEntity l) || !AnimationTheftDart.get().trigger(l))
                                return fail(c, "fwip.command.theft.not_marked", e.getDisplayName());
                            ok(c, "fwip.command.theft.stolen", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("list").executes(c -> {
                    // Sends one line per entry; the false flag keeps these lines from being
                    // broadcast to other operators.
                    var all = StolenActions.all(c.getSource().getServer());
                    for (var en : all) {
                        // Entity types are joined with ", " and each tag follows with a " #"
                        // prefix, so two types and one tag give "a, b #c", and an entry with only
                        // tags starts with " #".
                        String mobs = String.join(", ", en.types().stream()
                                .map(Object::toString).toList())
                                + (en.tags().isEmpty() ? "" : " #" + String.join(" #", en.tags().stream()
                                        .map(t -> t.location().toString()).toList()));
                        c.getSource().sendSuccess(() -> Component.translatable(
                                "fwip.command.theft.entry", en.id().toString(),
                                en.kind().displayName(), mobs), false);
                    }
                    // Returns the number of entries, which is 0 when there are none.
                    return all.size();
                })));

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("mime")
                .then(Commands.literal("act").then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("act", StringArgumentType.word())
                                .suggests(names(acts))
                                .executes(c -> {
                                    Entity e = EntityArgument.getEntity(c, "entity");
                                    String a = StringArgumentType.getString(c, "act");
                                    // Looked up by enum name, ignoring case.
                                    MimeDart.Act act = java.util.Arrays.stream(MimeDart.Act.values())
                                            .filter(x -> x.name().equalsIgnoreCase(a)).findFirst().orElse(null);
                                    if (act == null) return fail(c, "fwip.command.mime.unknown", a);
                                    if (!(e instanceof net.minecraft.world.entity.Mob mob)
                                            || !(e.level() instanceof net.minecraft.server.level.ServerLevel level))
                                        return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                                    MimeDart d = MimeDart.get();
                                    // A mob without the mime effect first gets it for the dart's
                                    // configured duration; a mob that already has it keeps its
                                    // current effect untouched.
                                    if (!mob.hasEffect(d.effectHolder()))
                                        d.start(mob, c.getSource().getEntity(), d.duration.i());
                                    // The act begins after the effect check, so it runs whether or
                                    // not the effect was just applied.
                                    d.begin(level, mob, act);
                                    // Echoes the word as typed rather than the constant's name.
                                    ok(c, "fwip.command.mime.act", e.getDisplayName(), a);
                                    return 1;
                                })))));

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("evolve")
                .then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("adaptation", StringArgumentType.word())
                                .suggests(names(adaptations))
                                .executes(c -> {
                                    Entity e = EntityArgument.getEntity(c, "entity");
                                    String a = StringArgumentType.getString(c, "adaptation");
                                    EvolutionArgumentDart.Adaptation ad = java.util.Arrays.stream(
                                                    EvolutionArgumentDart.Adaptation.values())
                                            .filter(x -> x.name().equalsIgnoreCase(a)).findFirst().orElse(null);
                                    if (ad == null) return fail(c, "fwip.command.evolve.unknown", a);
                                    if (!(e instanceof net.minecraft.world.entity.Mob mob)
                                            || !(e.level() instanceof net.minecraft.server.level.ServerLevel level))
                                        return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                                    EvolutionArgumentDart d = EvolutionArgumentDart.get();
                                    // Same start-if-missing step as mime, so the evolution state
                                    // below can exist before adapting.
                                    if (!mob.hasEffect(d.effectHolder()))
                                        d.start(mob, c.getSource().getEntity(), d.duration.i());
                                    // The state is read only after the start step; a null state
                                    // and a refused adapt both lead to the same "cant" message.
                                    EvolutionArgumentDart.EvolutionState st = EvolutionArgumentDart.state(mob);
                                    if (st == null || !d.adapt(level, mob, st, ad))
                                        return fail(c, "fwip.command.evolve.cant",
                                                e.getDisplayName(), a);
                                    ok(c, "fwip.command.evolve.grew", e.getDisplayName(), a);
                                    return 1;
                                }))));

        FwipCommands.addDartSubcommand(ctx -> Commands.literal("miniboss")
                .then(Commands.literal("phase").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            if (!(e instanceof net.minecraft.world.entity.Mob mob)
                                    || !(e.level() instanceof net.minecraft.server.level.ServerLevel level))
                                return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                            // A mob already in phase two is refused rather than begun again.
                            if (SecondPhaseDart.isPhaseTwo(mob))
                                return fail(c, "fwip.command.miniboss.already", e.getDisplayName());
                            // The command source entity is passed on, and it is null from the
                            // console.
                            SecondPhaseDart.get().begin(level, mob, c.getSource().getEntity());
                            ok(c, "fwip.command.miniboss.phase", e.getDisplayName());
                            return 1;
                        })))
                .then(Commands.literal("ability").then(Commands.argument("entity", EntityArgument.entity())
                        .then(Commands.argument("ability", StringArgumentType.word())
                                .suggests(names(abilities))
                                .executes(c -> ability(c, null))
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .executes(c -> ability(c,
                                                EntityArgument.getEntity(c, "target")))))))
                .then(Commands.literal("name").then(Commands.argument("entity", EntityArgument.entity())
                        .executes(c -> {
                            Entity e = EntityArgument.getEntity(c, "entity");
                            // Unlike the other miniboss branches, this accepts any LivingEntity,
                            // not only a Mob, although it reuses the not_a_mob message.
                            if (!(e instanceof LivingEntity l)
                                    || !(e.level() instanceof net.minecraft.server.level.ServerLevel level))
                                return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
                            // Uses the level's own random source; a null result is reported as no
                            // names being available.
                            Component name = BossNames.generate(level.getServer(), BossNames.SECOND_PHASE, l,
                                    FwipRandom.get(level));
                            if (name == null) return fail(c, "fwip.command.miniboss.no_names");
                            ok(c, "fwip.command.miniboss.name", e.getDisplayName(), name);
                            return 1;
                        }))));
    }

    /**
     * Shared by both ability branches: the shorter command passes null as the target, and the
     * longer one passes the entity parsed from its target argument.
     */
    private static int ability(
            com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, Entity target)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "entity");
        String a = StringArgumentType.getString(c, "ability");
        // Exact match on path(), as with stolen actions.
        BossAbility ab = java.util.Arrays.stream(BossAbility.values())
                .filter(x -> x.path().equals(a)).findFirst().orElse(null);
        // Unknown abilities are reported before the entity is checked.
        if (ab == null) return fail(c, "fwip.command.miniboss.unknown", a);
        if (!(e instanceof net.minecraft.world.entity.Mob mob)
                || !(e.level() instanceof net.minecraft.server.level.ServerLevel level))
            return fail(c, "fwip.command.not_a_mob", e.getDisplayName());
        // Without an explicit target, fall back to the command source if it is living.
        LivingEntity t = target instanceof LivingEntity l ? l
                : (c.getSource().getEntity() instanceof LivingEntity self ? self : null);
        // t can be null when neither the given target nor the source is living, and it is passed
        // to force as is.
        MiniBoss.force(level, mob, ab, t);
        // Reports the ability's display name rather than the typed path.
        ok(c, "fwip.command.miniboss.used", e.getDisplayName(), ab.displayName());
        return 1;
    }
}
