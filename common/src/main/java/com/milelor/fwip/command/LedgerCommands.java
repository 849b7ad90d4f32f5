/*
 * Adds /fwip ledger with list and restore subcommands, each taking an optional dimension. Without
 * a dimension it covers every server level. run reports an entry count per level, then either
 * lists up to 50 entries or restores all of them, and returns the total count.
 */
package com.milelor.fwip.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code /fwip ledger}: {@code list} shows the world-change ledger, and {@code restore} rolls back every
 * recorded change, in all dimensions or a single one.
 */
public final class LedgerCommands {

    private LedgerCommands() {}

    /** Registers {@code /fwip ledger}. */
    public static void init() {
        FwipCommands.addSubcommand(ctx -> Commands.literal("ledger")
                .then(sub("list", false))
                .then(sub("restore", true)));
    }

    /**
     * Builds one subcommand in two forms: no argument covers every level, and a dimension argument
     * covers only that level.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> sub(String name, boolean restore) {
        return Commands.literal(name)
                .executes(c -> run(c, allLevels(c), restore))
                .then(Commands.argument("dimension", DimensionArgument.dimension())
                        .executes(c -> run(c, List.of(DimensionArgument.getDimension(c, "dimension")), restore)));
    }

    private static List<ServerLevel> allLevels(CommandContext<CommandSourceStack> c) {
        List<ServerLevel> l = new ArrayList<>();
        c.getSource().getServer().getAllLevels().forEach(l::add);
        return l;
    }

    private static int run(CommandContext<CommandSourceStack> c, List<ServerLevel> levels, boolean restore)
            throws CommandSyntaxException {
        int total = 0;
        for (ServerLevel level : levels) {
            // Copies the entries before restoreAll runs, so the count and the total reflect what
            // existed before the restore.
            List<WorldChangeLedger.Entry> entries = List.copyOf(WorldChangeLedger.entries(level));
            // The total counts the entries found, not what restoreAll reports; the restored
            // message and the command result use this number.
            total += entries.size();
            long now = level.getGameTime();
            c.getSource().sendSuccess(
                    () -> Component.translatable("fwip.command.ledger.dimension",
                            level.dimension().identifier().toString(), entries.size()), false);
            if (restore) {
                // The predicate accepts every entry, so the whole ledger for this level is
                // restored.
                WorldChangeLedger.restoreAll(level, e -> true);
            } else {
                // Listing is capped at the first 50 entries per dimension.
                for (WorldChangeLedger.Entry e : entries.subList(0, Math.min(entries.size(), 50))) {
                    // An expiry of Long.MAX_VALUE is shown as lasting until its owner ends;
                    // otherwise it shows the ticks left, for example expiry 1200 at game time 1000
                    // shows 200.
                    Component line = Component.translatable("fwip.command.ledger.entry",
                            e.pos().toShortString(),
                            e.original().getBlock().getName(),
                            e.placed().getBlock().getName(),
                            e.owner(),
                            e.expiry() == Long.MAX_VALUE
                                    ? Component.translatable("fwip.command.ledger.until_owner_ends")
                                    : Component.translatable("fwip.command.ledger.ticks_left", e.expiry() - now));
                    c.getSource().sendSuccess(() -> line, false);
                }
            }
        }
        // Copied into a final local so the lambda below can capture it.
        final int n = total;
        // Only restore sends a summary, with broadcasting on, unlike the per-dimension lines
        // above.
        if (restore) c.getSource().sendSuccess(
                () -> Component.translatable("fwip.command.ledger.restored", n), true);
        return n;
    }
}
