/*
 * Adds a fishing command tree with cast, reel, cut and spawn_oddity. Each handler that takes a
 * player resolves it through player(), which sends a failure message for non-player entities and
 * returns null. reel and cut look up the player's line in FishingLine.SERVER_LINES by UUID and
 * treat an ended line as no line. cast builds a fishing reality dart from the held blowgun,
 * positions and shoots it, and attaches a line before it is added to the world. Handlers return 0
 * on failure and 1 on success, except reel, which returns the tick count. The static cast and
 * spawnOddity overloads can also be called without a command context.
 */
package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.command.FwipCommands;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipItems;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Fishing subcommands: {@code fishing cast <player> <pos> [instant]}, {@code reel <player> <ticks>},
 * {@code cut <player>} and {@code spawn_oddity <pos>}.
 */
final class FishingCommands {

    /**
     * Instant: move the dart to about this far from the target and shoot toward it.
     */
    static final double INSTANT_REACH = 3.0;

    private FishingCommands() {
    }

    static void register() {
        // ticks is limited to 1 through 72000 by the argument type, so reelFor never receives zero
        // or a negative count.
        FwipCommands.addSubcommand(ctx -> Commands.literal("fishing")
                .then(Commands.literal("cast")
                        .then(Commands.argument("player", EntityArgument.entity())
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(c -> cast(c, false))
                                        .then(Commands.literal("instant")
                                                .executes(c -> cast(c, true))))))
                .then(Commands.literal("reel")
                        .then(Commands.argument("player", EntityArgument.entity())
                                .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 72000))
                                        .executes(FishingCommands::reel))))
                .then(Commands.literal("cut")
                        .then(Commands.argument("player", EntityArgument.entity())
                                .executes(FishingCommands::cutLine)))
                .then(Commands.literal("spawn_oddity")
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(FishingCommands::spawnOddity)))
        );
    }

    /**
     * EntityArgument.getEntity throws when the selector matches nothing. A match that is not a
     * server player is reported here, and the caller must return 0 on null.
     */
    private static @Nullable ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity e = EntityArgument.getEntity(c, "player");
        if (e instanceof ServerPlayer sp) {
            return sp;
        }
        c.getSource().sendFailure(Component.translatable("fwip.command.fishing.not_player", e.getDisplayName()));
        return null;
    }

    private static int cast(CommandContext<CommandSourceStack> c, boolean instant) throws CommandSyntaxException {
        ServerPlayer p = player(c);
        if (p == null) {
            return 0;
        }
        Vec3 target = Vec3Argument.getVec3(c, "pos");
        // The player's own level is used, not the command source's level.
        DartEntity d = cast(p.level(), p, target, instant);
        if (d == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.fishing.no_blowgun", p.getDisplayName()));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.fishing.cast", p.getDisplayName()), true);
        return 1;
    }

    /**
     * Shoots a fishing dart at {@code target} from {@code p}'s held blowgun, with a line attached.
     * {@code instant} starts it about {@link #INSTANT_REACH} blocks from the target, ray-clipped so
     * it never starts beyond a block between the shooter and that point. Null when no blowgun is held.
     */
    static @Nullable DartEntity cast(ServerLevel level, Player p, Vec3 target, boolean instant) {
        // Same as the full overload, without barbs.
        return cast(level, p, target, instant, false);
    }

    /**
     * As {@link #cast(ServerLevel, Player, Vec3, boolean)}, with the dart barbed when
     * {@code barbed} is set.
     */
    static @Nullable DartEntity cast(ServerLevel level, Player p, Vec3 target, boolean instant, boolean barbed) {
        // The main hand is checked before the off hand. A player holding neither blowgun gets
        // null, and the command reports no_blowgun.
        InteractionHand hand = p.getMainHandItem().getItem() instanceof BlowgunItem ? InteractionHand.MAIN_HAND
                : p.getOffhandItem().getItem() instanceof BlowgunItem ? InteractionHand.OFF_HAND : null;
        if (hand == null) {
            return null;
        }
        ItemStack gun = p.getItemInHand(hand);
        Vec3 eye = p.getEyePosition();
        // The direction runs from the eye to the target. When the target is within 0.001 blocks of
        // the eye (squared length below 1.0e-6), the look vector replaces it so that a zero vector
        // is never normalized.
        Vec3 dir = target.subtract(eye);
        if (dir.lengthSqr() < 1.0e-6) {
            dir = p.getLookAngle();
        }
        dir = dir.normalize();

        // A new dart stack is made for each cast rather than taken from the inventory. Pickup is
        // limited to creative.
        ItemStack stack = new ItemStack(FwipItems.dart(DartTypes.FISHING_REALITY));
        if (barbed) {
            DartItem.barb(stack);
        }
        DartEntity dart = new DartEntity(level, p, stack, gun);
        dart.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        // Normal casts use the blowgun's speed for its tier.
        double speed = gun.getItem() instanceof BlowgunItem b
                ? BlowgunItem.speed(level, gun, b.tier(), false, false) : 3.0;
        // A normal cast starts 0.3 blocks ahead of the eye along the direction.
        Vec3 from = eye.add(dir.scale(0.3));
        if (instant) {
            // Start close to the target, but back off from any block between the eye and that start.
            double d = eye.distanceTo(target);
            // The start is d minus 3 along the ray, but never less than 0.3. A target 10 blocks
            // away starts at 7, and one 2 blocks away starts at 0.3.
            Vec3 start = eye.add(dir.scale(Math.max(0.3, d - INSTANT_REACH)));
            BlockHitResult hit = level.clip(new ClipContext(
                    eye, start, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // With nothing in the way, the dart starts at the computed start point. Otherwise it
            // starts 0.3 blocks short of the block that was hit, on the shooter's side.
            from = hit.getType() == HitResult.Type.MISS
                    ? start : hit.getLocation().subtract(dir.scale(0.3));
        }
        dart.setPos(from);
        // Instant casts use a fixed speed of 3.5 in place of the blowgun speed. Inaccuracy is 0,
        // so the dart flies straight along the computed direction.
        dart.shoot(dir.x, dir.y, dir.z, (float) (instant ? 3.5 : speed), 0.0f);

        // The line is attached before the dart is added to the world.
        FishingLine.cast(level, p, hand, dart);
        level.addFreshEntity(dart);
        return dart;
    }

    private static int reel(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = player(c);
        if (p == null) {
            return 0;
        }
        int ticks = IntegerArgumentType.getInteger(c, "ticks");
        // An ended line counts as no line, so reeling always acts on a live line.
        FishingLine line = FishingLine.SERVER_LINES.get(p.getUUID());
        if (line == null || line.isEnded()) {
            c.getSource().sendFailure(Component.translatable("fwip.command.fishing.no_line", p.getDisplayName()));
            return 0;
        }
        line.reelFor(ticks);
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.fishing.reeling", p.getDisplayName(), ticks), true);
        // The command result is the requested tick count.
        return ticks;
    }

    private static int cutLine(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = player(c);
        if (p == null) {
            return 0;
        }
        FishingLine line = FishingLine.SERVER_LINES.get(p.getUUID());
        if (line == null || line.isEnded()) {
            c.getSource().sendFailure(Component.translatable("fwip.command.fishing.no_line", p.getDisplayName()));
            return 0;
        }
        // Cuts the line in the player's own level.
        line.cut(p.level());
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.fishing.cut", p.getDisplayName()), true);
        return 1;
    }

    private static int spawnOddity(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Vec3 at = Vec3Argument.getVec3(c, "pos");
        // The oddity is spawned in the command source's level.
        ServerLevel level = c.getSource().getLevel();
        LunarOddity o = spawnOddity(level, at);
        if (o == null) {
            c.getSource().sendFailure(Component.translatable("fwip.command.fishing.oddity_failed"));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.translatable("fwip.command.fishing.oddity",
                String.format("%.1f %.1f %.1f", at.x, at.y, at.z)), true);
        return 1;
    }

    /**
     * Spawns one at {@code at} with a random yaw; null when the entity can't be created or added.
     */
    static @Nullable LunarOddity spawnOddity(ServerLevel level, Vec3 at) {
        // create can return null, which the command reports as oddity_failed.
        LunarOddity o = FishingContent.ODDITY.get().create(level, EntitySpawnReason.COMMAND);
        if (o == null) {
            return null;
        }
        // Yaw is random in 0 to 360 degrees, and pitch is level.
        o.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0f, 0.0f);
        // If the world refuses the entity, null is returned, so the command reports a failure.
        return level.addFreshEntity(o) ? o : null;
    }
}
