/*
 * Registers the stage subcommand tree through FwipCommands.addSubcommand when init runs, and maps
 * each branch to one static handler. Each handler resolves the target living entity, then works
 * through StageFrightDart, StageEntity or StageUpgrades. A handler reports failure with a
 * translatable message and returns 0, or reports success and returns 1. Attack and upgrade names
 * are the lower-case key() tokens of the enums, and the same tokens feed tab completion, so what
 * is suggested is what parses.
 */
package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.milelor.fwip.command.FwipCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * The {@code stage} subcommand. Attack and upgrade names support tab completion.
 *
 * <pre>
 * stage start   &lt;entity&gt; [instant]          start a show (the entity must be eligible)
 * stage attack  &lt;entity&gt; &lt;name&gt; [instant]   force one attack in a running show
 * stage upgrade &lt;entity&gt; &lt;name&gt;             give an upgrade (or "clear")
 * stage end     &lt;entity&gt;                    end the show
 * stage info    &lt;entity&gt;                    phase, attack, cheers, upgrades, audience, lights
 * </pre>
 */
final class StageCommands {

    private StageCommands() {
    }

    /**
     * Suggests each Kind's key(), the same token Kind.byName matches in attack(), so every
     * suggestion is accepted.
     */
    private static final SuggestionProvider<CommandSourceStack> ATTACKS =
            (c, b) -> SharedSuggestionProvider.suggest(Arrays.stream(StageAttack.Kind.values()).map(StageAttack.Kind::key), b);
    private static final SuggestionProvider<CommandSourceStack> UPGRADES =
            (c, b) -> {
                // Rebuilt on every suggestion request from Upgrade.values(), with "clear" appended
                // because upgrade() handles that word before the enum lookup.
                List<String> all = new ArrayList<>();
                for (StageUpgrades.Upgrade u : StageUpgrades.Upgrade.values()) {
                    all.add(u.key());
                }
                all.add("clear");
                return SharedSuggestionProvider.suggest(all, b);
            };

    static void init() {
        // The optional trailing "instant" is a literal child node: the node before it executes
        // with instant=false and the literal executes with true, so "stage start zombie" and
        // "stage start zombie instant" reach the same handler.
        FwipCommands.addSubcommand(ctx -> Commands.literal("stage")
                .then(Commands.literal("start")
                        .then(entity().executes(c -> start(c, false))
                                .then(Commands.literal("instant").executes(c -> start(c, true)))))
                .then(Commands.literal("attack")
                        .then(entity().then(Commands.argument("attack", StringArgumentType.word())
                                .suggests(ATTACKS)
                                .executes(c -> attack(c, false))
                                .then(Commands.literal("instant").executes(c -> attack(c, true))))))
                .then(Commands.literal("upgrade")
                        .then(entity().then(Commands.argument("upgrade", StringArgumentType.word())
                                .suggests(UPGRADES)
                                .executes(StageCommands::upgrade))))
                .then(Commands.literal("end").then(entity().executes(StageCommands::end)))
                .then(Commands.literal("info").then(entity().executes(StageCommands::info))));
    }

    /**
     * Returns a new "entity" argument builder on each call, so each branch attaches its own node.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> entity() {
        return Commands.argument("entity", EntityArgument.entity());
    }

    private static int start(CommandContext<CommandSourceStack> c, boolean instant) throws CommandSyntaxException {
        LivingEntity e = FwipCommands.living(c);
        StageFrightDart d = StageFrightDart.get();
        // A missing dart and an ineligible entity give the same not_eligible failure. The source
        // entity passed to start may be null, for example when the command runs from the server
        // console.
        if (d == null || !StageFrightDart.eligible(e)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.stage.not_eligible", e.getDisplayName()));
            return 0;
        }
        d.start(e, c.getSource().getEntity(), d.total(), instant);
        FwipCommands.ok(c, Component.translatable("fwip.command.stage.started", e.getDisplayName()));
        return 1;
    }

    private static int attack(CommandContext<CommandSourceStack> c, boolean instant) throws CommandSyntaxException {
        LivingEntity e = FwipCommands.living(c);
        String name = StringArgumentType.getString(c, "attack");
        StageAttack.Kind k = StageAttack.Kind.byName(name);
        // An unknown name fails here before any show is looked up, so a typo never touches a
        // running show.
        if (k == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.stage.unknown_attack", name));
            return 0;
        }
        StageEntity s = StageEntity.of(e);
        // Both cases report no_show: the entity has no StageEntity, or forceAttack returned false.
        // That message therefore also appears when a show exists but refuses the attack.
        if (s == null || !s.forceAttack(k, instant)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.stage.no_show", e.getDisplayName()));
            return 0;
        }
        FwipCommands.ok(c, Component.translatable("fwip.command.stage.attack", e.getDisplayName(), Component.translatable("fwip.stage.attack." + k.key())));
        return 1;
    }

    private static int upgrade(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        LivingEntity e = FwipCommands.living(c);
        String name = StringArgumentType.getString(c, "upgrade");
        // "clear" is checked before Upgrade.byName, so it always means remove all upgrades,
        // whatever the enum holds.
        if (name.equals("clear")) {
            StageUpgrades.clear(e);
            FwipCommands.ok(c, Component.translatable("fwip.command.stage.upgrades_cleared", e.getDisplayName()));
            return 1;
        }
        StageUpgrades.Upgrade u = StageUpgrades.Upgrade.byName(name);
        if (u == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.stage.unknown_upgrade", name));
            return 0;
        }
        StageUpgrades.give(e, u);
        FwipCommands.ok(c, Component.translatable("fwip.command.stage.upgraded", e.getDisplayName(), Component.translatable("fwip.stage.upgrade." + u.key())));
        return 1;
    }

    private static int end(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        LivingEntity e = FwipCommands.living(c);
        StageFrightDart d = StageFrightDart.get();
        // Both a dart and a StageEntity for the target are required; the show is then ended
        // through the dart's clearEffect rather than on the StageEntity directly.
        if (d == null || StageEntity.of(e) == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.stage.no_show", e.getDisplayName()));
            return 0;
        }
        d.clearEffect(e);
        FwipCommands.ok(c, Component.translatable("fwip.command.stage.ended", e.getDisplayName()));
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        LivingEntity e = FwipCommands.living(c);
        StageEntity s = StageEntity.of(e);
        // Upgrades are read from the entity with StageUpgrades.has, independent of any show, so
        // they are listed even when s is null.
        List<String> ups = new ArrayList<>();
        for (StageUpgrades.Upgrade u : StageUpgrades.Upgrade.values()) {
            if (StageUpgrades.has(e, u)) {
                ups.add(u.key());
            }
        }
        // Phase numbers map to 0 setting, 1 show, 2 curtain; any other value is shown as death,
        // and "-" appears when there is no show.
        String phase = s == null ? "-" : switch (s.phase()) {
            case 0 -> "setting";
            case 1 -> "show";
            case 2 -> "curtain";
            default -> "death";
        };
        StageAttack.Kind k = s == null ? null : s.attack();
        // The locals are effectively final, so the message lambda can capture them. Without a show
        // the text fields read "-" and the counts read 0.
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.stage.info", e.getDisplayName(),
                phase,
                k == null ? "-" : k.key(),
                s == null ? 0 : s.cheers(),
                ups.isEmpty() ? "-" : String.join(", ", ups),
                s == null ? 0 : s.audienceSize(),
                s == null ? 0 : s.lightBlocks().size()), false);
        // Returns 1 even when the entity has no show, since reporting an empty state still
        // succeeds.
        return 1;
    }
}
