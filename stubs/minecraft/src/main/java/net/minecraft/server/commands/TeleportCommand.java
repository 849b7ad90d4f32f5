// Stand-in for Minecraft's TeleportCommand: /tp <targets> <location> [<rotation> | facing <location> |
// facing entity <entity> [eyes|feet]].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Function;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Moves entities to a place in the source's level, turned as given, or towards a point or an entity. */
public class TeleportCommand {
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(
            Component.translatable("commands.teleport.invalidPosition"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only tp followed by a location is registered here. The real command also registers
        // teleport, with tp redirecting to it, and also accepts a destination entity in place of a
        // location.
        dispatcher.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                        Vec3Argument.getVec3(c, "location"), null, null))
                                .then(Commands.argument("rotation", RotationArgument.rotation())
                                        .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                                Vec3Argument.getVec3(c, "location"),
                                                RotationArgument.getRotation(c, "rotation"), null)))
                                .then(Commands.literal("facing")
                                        .then(Commands.literal("entity")
                                                .then(Commands.argument("facingEntity", EntityArgument.entity())
                                                        .executes(c -> teleport(c.getSource(),
                                                                EntityArgument.getEntities(c, "targets"),
                                                                Vec3Argument.getVec3(c, "location"), null,
                                                                EntityAnchorArgument.Anchor.FEET.apply(
                                                                        EntityArgument.getEntity(c, "facingEntity"))))
                                                        .then(Commands.argument("facingAnchor", EntityAnchorArgument.anchor())
                                                                .executes(c -> teleport(c.getSource(),
                                                                        EntityArgument.getEntities(c, "targets"),
                                                                        Vec3Argument.getVec3(c, "location"), null,
                                                                        EntityAnchorArgument.getAnchor(c, "facingAnchor")
                                                                                .apply(EntityArgument.getEntity(c, "facingEntity")))))))
                                        .then(Commands.argument("facingLocation", Vec3Argument.vec3())
                                                .executes(c -> teleport(c.getSource(),
                                                        EntityArgument.getEntities(c, "targets"),
                                                        Vec3Argument.getVec3(c, "location"), null,
                                                        Vec3Argument.getVec3(c, "facingLocation"))))))));
    }

    /**
     * Each target goes to {@code pos} in the source's level; it keeps its rotation unless one is given ({@code ~}
     * adds to its own) or it is to face {@code facing}, which it then looks at from its eyes.
     */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 pos,
            Coordinates rotation, Vec3 facing) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        if (!level.isInWorldBounds(net.minecraft.core.BlockPos.containing(pos))) throw INVALID_POSITION.create();
        for (Entity target : targets) {
            Vec2 turn = rotation == null ? new Vec2(target.getXRot(), target.getYRot())
                    : rotation.getRotation(new Vec2(target.getXRot(), target.getYRot()));
            Entity moved = target.teleport(new TeleportTransition(level, pos, Vec3.ZERO, turn.y, turn.x,
                    TeleportTransition.DO_NOTHING));
            if (moved != null && facing != null) lookAt(moved, facing);
            if (moved != null) moved.setYHeadRot(moved.getYRot());
        }
        Function<Double, String> f = d -> String.format(Locale.ROOT, "%f", d);
        if (targets.size() == 1) {
            Entity only = targets.iterator().next();
            source.sendSuccess(() -> Component.translatable("commands.teleport.success.location.single",
                    only.getDisplayName(), f.apply(pos.x), f.apply(pos.y), f.apply(pos.z)), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.teleport.success.location.multiple",
                    targets.size(), f.apply(pos.x), f.apply(pos.y), f.apply(pos.z)), true);
        }
        return targets.size();
    }

    /** Turns the entity so that from its eyes it looks at {@code point}. */
    static void lookAt(Entity entity, Vec3 point) {
        Vec3 d = point.subtract(entity.getEyePosition());
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        entity.setXRot((float) -Math.toDegrees(Math.atan2(d.y, horizontal)));
        entity.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0F);
    }
}
