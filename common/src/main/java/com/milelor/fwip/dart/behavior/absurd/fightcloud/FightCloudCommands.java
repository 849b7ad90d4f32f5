/*
 * Adds the "cloud make" and "cloud end" subcommands to the shared command tree. "make" filters the
 * selected entities down to eligible fighters, needs at least two, hands them to FightCloud.start
 * and reports how many joined. "end" accepts only a FightCloud that is still brawling and has not
 * ended, then ends it in its server level and reports its fighter count.
 */
package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.command.FwipCommands;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * {@code cloud make <entities> [instant]} and {@code cloud end <entity>} subcommands.
 */
final class FightCloudCommands {
    private FightCloudCommands() {}

    static void register() {
        // The optional "instant" literal hangs off the same entities argument, so both forms reach
        // make and differ only in the flag.
        FwipCommands.addSubcommand(ctx -> Commands.literal("cloud")
                .then(Commands.literal("make").then(Commands.argument("entities", EntityArgument.entities())
                        .executes(c -> make(c, false))
                        .then(Commands.literal("instant").executes(c -> make(c, true)))))
                .then(Commands.literal("end").then(Commands.argument("cloud", EntityArgument.entity())
                        .executes(FightCloudCommands::end))));
    }

    private static int make(CommandContext<CommandSourceStack> c, boolean instant) throws CommandSyntaxException {
        List<LivingEntity> who = new ArrayList<>();
        ServerLevel level = c.getSource().getLevel();
        for (Entity e : EntityArgument.getEntities(c, "entities")) {
            // A fighter must be in the command source's level, because the cloud is started there,
            // and must not already belong to a cloud.
            if (e instanceof LivingEntity l && l.isAlive() && !l.isSpectator()
                    && l.level() == level && FightCloud.of(l) == null && !(l instanceof ArmorStand)) who.add(l);
        }
        // For example, selecting one mob and a player in another dimension leaves one fighter, so
        // this fails with count 1 and returns 0.
        if (who.size() < 2) {
            c.getSource().sendFailure(Component.translatable("fwip.command.cloud.too_few", who.size()));
            return 0;
        }
        FightCloud cloud = FightCloud.start(level, who, instant);
        // start can still refuse the group and return null, which is reported as a separate
        // failure.
        if (cloud == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.cloud.failed"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.cloud.made", who.size()), true);
        // The command result is the fighter count, so two selected mobs yield 2.
        return who.size();
    }

    private static int end(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "cloud");
        if (!(e instanceof FightCloud cloud) || !(e.level() instanceof ServerLevel sl)) {
            c.getSource().sendFailure(Component.translatable("fwip.command.cloud.not_a_cloud", e.getDisplayName()));
            return 0;
        }
        // Only a brawling cloud that has not already ended can be ended this way.
        if (cloud.phase() != FightCloud.BRAWLING || cloud.isEnded()) {
            c.getSource().sendFailure(Component.translatable("fwip.command.cloud.not_brawling"));
            return 0;
        }
        // The count is taken before end so the message reports the fighters the cloud had when it
        // was ended.
        int n = cloud.fighterEntities().size();
        cloud.end(sl);
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.cloud.ended", n), true);
        return 1;
    }
}
