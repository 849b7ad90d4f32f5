/*
 * Registers the admin "belly" command with its four branches, open, enter, lever and end, which
 * all name a host entity and resolve it through host(). Each handler checks its inputs in order
 * and stops at the first failed check, sending a translated failure and returning 0. On success it
 * broadcasts a translated message and returns 1. Dungeon state is looked up through BellyDungeons
 * and the dart singleton, not kept here.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.milelor.fwip.command.FwipCommands;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Debug / admin tooling: force a dungeon, march a player in, yank levers, end a dungeon.
 */
public final class BellyCommands {
    private BellyCommands() {
    }

    /**
     * The serialized name of each lever action, in enum order; it backs both tab-completion and
     * the validity check in lever().
     */
    private static final List<String> ACTIONS = Arrays.stream(BellyLeverBlock.Action.values())
            .map(BellyLeverBlock.Action::getSerializedName).toList();

    /**
     * The open branch has two forms: with only an entity it passes a null template so the effect
     * picks one, and with a template word it passes that word on.
     */
    static void init() {
        FwipCommands.addSubcommand(ctx -> Commands.literal("belly")
                .then(Commands.literal("open")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(c -> open(c, null))
                                .then(Commands.argument("template", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(BellyTemplates.NAMES, b))
                                        .executes(c -> open(c, StringArgumentType.getString(c, "template"))))))
                .then(Commands.literal("enter")
                        .then(Commands.argument("player", EntityArgument.entity())
                                .then(Commands.argument("entity", EntityArgument.entity())
                                        .executes(BellyCommands::enter))))
                .then(Commands.literal("lever")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .then(Commands.argument("action", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ACTIONS, b))
                                        .executes(BellyCommands::lever))))
                .then(Commands.literal("end")
                        .then(Commands.argument("entity", EntityArgument.entity())
                                .executes(BellyCommands::end))));
    }

    /**
     * Narrows the "entity" argument to a living entity, because eligibility, effects and dungeons
     * all take one.
     */
    private static net.minecraft.world.entity.LivingEntity host(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Entity entity = EntityArgument.getEntity(ctx, "entity");
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            return living;
        }
        // A non-living target is rejected with the same error as a selector that matched nothing.
        throw EntityArgument.NO_ENTITIES_FOUND.create();
    }

    /**
     * The template check runs only after the eligibility check, so an ineligible host reports that
     * even when the template name is also bad.
     */
    private static int open(CommandContext<CommandSourceStack> ctx, String template)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var host = host(ctx);
        var belly = DungeonBellyDart.get();

        if (!belly.eligible(host)) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.not_eligible",
                    host.getDisplayName(), belly.minHeight()));
            return 0;
        }
        // Input is lowercased with Locale.ROOT, so "Foo" and "FOO" match an entry "foo" whatever
        // the server locale.
        if (template != null && !BellyTemplates.NAMES.contains(template.toLowerCase(Locale.ROOT))) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.no_template",
                    template, String.join(", ", BellyTemplates.NAMES)));
            return 0;
        }

        // An explicit template opens the dungeon up front, before the effect would pick one.
        if (template != null && BellyDungeons.of(host) == null) {
            BellyDungeons.open(host, template.toLowerCase(Locale.ROOT));
        }
        // The command source's entity is passed as the applier; from the console or a command
        // block it is null.
        belly.applyEffect(host, ctx.getSource().getEntity(), belly.duration(), 1);

        // Re-read after the effect: still null means no dungeon came of it, reported as a
        // dimension problem.
        BellyDungeon dungeon = BellyDungeons.of(host);
        if (dungeon == null) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.no_dimension"));
            return 0;
        }
        // The true flag also relays the message to other operators and the server log.
        ctx.getSource().sendSuccess(() -> Component.translatable("fwip.command.belly.opened",
                host.getDisplayName(), Component.translatable(
                        "fwip.dungeon_belly.template." + dungeon.template.name)), true);
        return 1;
    }

    /**
     * The player argument is checked before the host, so a non-player gets "not_player" even when
     * the host argument is also invalid.
     */
    private static int enter(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        Entity arg = EntityArgument.getEntity(ctx, "player");
        if (!(arg instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.not_player"));
            return 0;
        }
        var host = host(ctx);
        BellyDungeon dungeon = BellyDungeons.of(host);
        ServerLevel belly = BellyDimension.level(ctx.getSource().getServer());
        if (dungeon == null || belly == null) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.no_dungeon", host.getDisplayName()));
            return 0;
        }
        // Re-entering the same dungeon is refused; a player inside another host's dungeon goes on
        // to enter().
        if (BellyDungeons.inside(player) == dungeon) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.already_inside", player.getDisplayName()));
            return 0;
        }
        // The player arrives at the host's mouth frame in the belly level; a false return is
        // reported as unable to enter.
        if (!BellyDungeons.enter(player, dungeon, BellyMouth.frame(host), belly)) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.cant_enter", player.getDisplayName()));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("fwip.command.belly.entered",
                player.getDisplayName(), host.getDisplayName()), true);
        return 1;
    }

    private static int lever(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var host = host(ctx);
        // The lowercased name is used for validation, for byName and for the
        // "fwip.dungeon_belly.lever." translation key.
        String name = StringArgumentType.getString(ctx, "action").toLowerCase(Locale.ROOT);
        if (!ACTIONS.contains(name)) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.no_action",
                    name, String.join(", ", ACTIONS)));
            return 0;
        }
        BellyDungeon dungeon = BellyDungeons.of(host);
        if (dungeon == null) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.no_dungeon", host.getDisplayName()));
            return 0;
        }
        // Resolved only after the ACTIONS check, so byName always gets a name taken from the enum.
        BellyLeverBlock.Action action = BellyLeverBlock.Action.byName(name);
        // False here is reported with the "lever_down" message.
        if (!BellyDungeons.pullLever(dungeon, action)) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.lever_down"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("fwip.command.belly.pulled",
                Component.translatable("fwip.dungeon_belly.lever." + name), host.getDisplayName()), true);
        return 1;
    }

    /**
     * Fails when the host has no dungeon; otherwise clears the dart effect on the host and then
     * ends the dungeon, tagged with reason COMMAND.
     */
    private static int end(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var host = host(ctx);
        BellyDungeon dungeon = BellyDungeons.of(host);
        if (dungeon == null) {
            ctx.getSource().sendFailure(Component.translatable("fwip.command.belly.no_dungeon", host.getDisplayName()));
            return 0;
        }
        DungeonBellyDart.get().clearEffect(host);
        BellyDungeons.end(dungeon, BellyDungeons.EndReason.COMMAND);
        ctx.getSource().sendSuccess(() -> Component.translatable("fwip.command.belly.ended",
                host.getDisplayName()), true);
        return 1;
    }
}
