/*
 * Adds a "building" node under the mod's shared command root: possess wakes a building at a block
 * position, and eight other actions each act on the building owned by the player named in the
 * "player" argument. Those eight resolve the player, look up the building by the player's UUID
 * through pet, and share none for the "no building" failure; release instead goes straight to
 * PossessedBuildingDart.releaseOwned. Handlers return 1 on success and 0 on failure, except
 * prisoners, which returns the prisoner count. All feedback goes out as translation keys, with
 * values passed as arguments.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.command.FwipCommands;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code building} subcommand: possesses buildings and drives the possessed
 * building owned by the addressed player.
 */
final class PossessedCommands {
    private PossessedCommands() {}

    /**
     * Nothing here exists until this runs. Brigadier rejects a suck tick count outside 1 to 72000
     * before suck is called, so suck never sees zero, a negative number or anything larger.
     */
    static void init() {
        FwipCommands.addSubcommand(c -> Commands.literal("building")
                .then(Commands.literal("possess").then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(PossessedCommands::possess)))
                .then(Commands.literal("sit").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::sit)))
                .then(Commands.literal("stand").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::stand)))
                .then(Commands.literal("release").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::release)))
                .then(Commands.literal("info").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::info)))
                .then(Commands.literal("helm").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::helm)))
                .then(Commands.literal("suck").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 72000)).executes(PossessedCommands::suck))))
                .then(Commands.literal("spit").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::spit)))
                .then(Commands.literal("prisoners").then(Commands.argument("player", EntityArgument.player()).executes(PossessedCommands::prisoners))));
    }

    /** Toggles the player riding their building's helm, moving them to the wheel first
     *  when they are away from it. */
    private static int helm(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        // Already riding this very building makes the command a toggle: it dismounts and stops
        // there, so the mount path below is only reached when the player is not on it.
        if (p.getVehicle() == pet) {
            p.stopRiding();
            FwipCommands.ok(c, Component.translatable("fwip.command.building.helm_off"));
            return 1;
        }
        // Move to the wheel first when in another level or more than four blocks away.
        Vec3 stand = pet.helmWorld(0, 0, 0);
        // distanceToSqr returns a squared distance, so 16.0 stands for 4 blocks. An empty relative
        // set means the coordinates are absolute; yaw follows the building's heading and pitch is
        // fixed at 15. The teleport only happens when the wheel is ready, and the player is moved
        // between levels when needed.
        if (pet.wheelReady() && (p.level() != pet.level() || p.distanceToSqr(stand) > 16.0)) {
            p.teleportTo((ServerLevel) pet.level(), stand.x, stand.y, stand.z,
                    Set.of(), pet.heading(), 15.0f, false);
        }
        // wheelReady is checked again here; if it is false or mount refuses, the helm_not_ready
        // failure is sent even when the player has just been teleported to the wheel.
        if (pet.wheelReady() && pet.helm().mount(p)) {
            FwipCommands.ok(c, Component.translatable("fwip.command.building.helm_on"));
            return 1;
        }
        c.getSource().sendFailure(Component.translatable("fwip.command.building.helm_not_ready"));
        return 0;
    }

    /** Forces the building to suck for the given number of ticks. */
    private static int suck(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        // The argument type already limits this to 1 to 72000, so forceFor always gets a positive
        // count.
        int ticks = IntegerArgumentType.getInteger(c, "ticks");
        pet.suction().forceFor(ticks);
        FwipCommands.ok(c, Component.translatable("fwip.command.building.sucking", ticks));
        return 1;
    }

    /** Makes the building spit out all its prisoners. */
    private static int spit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        // A false result from spitAll is reported with the empty-spit message and returns 0.
        if (!pet.suction().spitAll()) {
            c.getSource().sendFailure(Component.translatable("fwip.possessed_building.spit.empty"));
            return 0;
        }
        // The count passed to the message is read after spitAll has already run.
        FwipCommands.ok(c, Component.translatable(
                "fwip.command.building.spitting", pet.suction().prisonerCount()));
        return 1;
    }

    /** Lists the building's prisoners and its capacity. */
    private static int prisoners(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        List<LivingEntity> held = pet.prisoners();
        // The capacity shown is the smaller of the configured maximum and the building's prison
        // slot count; for example, a maximum of 6 with 4 slots shows 4.
        c.getSource().sendSuccess(
                () -> Component.translatable("fwip.command.building.prisoners", held.size(),
                        Math.min(PossessedBuildingDart.cfg().maxPrisoners(), pet.prisonSlots().size())), false);
        // One line per prisoner; slots are reported one-based, so slot index 0 shows as 1.
        for (LivingEntity hostage : held) {
            c.getSource().sendSuccess(
                    () -> Component.translatable("fwip.command.building.prisoner", hostage.getDisplayName(), pet.prisonerSlot(hostage) + 1), false);
        }
        // The count doubles as the command result, so an empty prison returns 0 even though the
        // summary line was sent as a success.
        return held.size();
    }

    /** Wakes the building at the given position, aimed from the source's eyes when it has an entity. */
    private static int possess(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(c, "pos");
        PossessedBuildingDart d = PossessedBuildingDart.get();
        // Without a dart instance the command returns 0 without sending any message.
        if (d == null) return 0;
        Entity who = c.getSource().getEntity();
        // A source with no entity, such as the console, aims from the block's own centre, so both
        // aim points are the same.
        Vec3 near = who != null ? who.getEyePosition() : Vec3.atCenterOf(pos);
        PossessedBuildingDart.Wake w = d.wake(level, pos, who, near, Vec3.atCenterOf(pos));
        // fizzled means no building could be woken at that position.
        if (w.fizzled()) {
            c.getSource().sendFailure(Component.translatable("fwip.command.building.no_building"));
            return 0;
        }
        PossessedBuildingEntity pet = w.pet();
        // A successful wake can still have no entity yet; that case reports "possessing" rather
        // than the block count.
        if (pet == null) {
            FwipCommands.ok(c, Component.translatable("fwip.command.building.possessing")); // no entity yet: still waking
            return 1;
        }
        FwipCommands.ok(c, Component.translatable(
                "fwip.command.building.possessed", pet.shape().size()));
        return 1;
    }

    /** The player's possessed building, or null. */
    private static PossessedBuildingEntity pet(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Looks up the building by the player's UUID through the server, so it works in whatever
        // level the building is in.
        return PossessedBuildingDart.petOf(c.getSource().getServer(), p.getUUID());
    }

    /**
     * Refuses when the building is already in the SAT phase; any other phase goes to requestSit.
     */
    private static int sit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        if (pet.phase() == PossessedBuildingEntity.Phase.SAT) {
            c.getSource().sendFailure(Component.translatable("fwip.command.building.already_sitting"));
            return 0;
        }
        pet.requestSit(false);
        FwipCommands.ok(c, Component.translatable("fwip.command.building.sitting"));
        return 1;
    }

    private static int stand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        // The switch expression has no default, so every result of standUp must have a case here,
        // or the code will not compile.
        return switch (pet.standUp(p)) {
            case STOOD -> {
                FwipCommands.ok(c, Component.translatable("fwip.command.building.standing"));
                yield 1;
            }
            case SOMEONE_INSIDE -> {
                c.getSource().sendFailure(Component.translatable("fwip.possessed_building.someone_inside"));
                yield 0;
            }
            case NOT_SITTING -> {
                c.getSource().sendFailure(Component.translatable("fwip.command.building.not_sitting"));
                yield 0;
            }
        };
    }

    private static int release(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        // releaseOwned works from the UUID alone, so a building that is unloaded or still waking
        // can still be released. NONE maps to a null key, which falls through to the shared "none"
        // message.
        String key = switch (PossessedBuildingDart.releaseOwned(c.getSource().getServer(), p.getUUID())) {
            case NOW -> "fwip.command.building.released";
            case WHEN_LOADED -> "fwip.command.building.released_later";
            case WAKING_STOPPED -> "fwip.command.building.waking_stopped";
            case NONE -> null;
        };
        if (key == null) return none(c, p);
        FwipCommands.ok(c, Component.translatable(key));
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        PossessedBuildingEntity pet = pet(c, p);
        if (pet == null) return none(c, p);
        // The phase key is built from the enum name, lowercased with Locale.ROOT so the key does
        // not change with the server locale. Health values are rounded to whole numbers; for
        // example, 37.6 shows as "38".
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.building.info",
                pet.shape().size(), Component.translatable("fwip.possessed_building.phase."
                        + pet.phase().name().toLowerCase(Locale.ROOT)),
                String.format(Locale.ROOT, "%.0f", pet.getHealth()),
                String.format(Locale.ROOT, "%.0f", pet.getMaxHealth()),
                pet.blockPosition().toShortString()), false);
        return 1;
    }

    /**
     * The shared failure for a player with no building, named by display name; it always returns
     * 0.
     */
    private static int none(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        c.getSource().sendFailure(Component.translatable("fwip.command.building.none", p.getDisplayName()));
        return 0;
    }
}
