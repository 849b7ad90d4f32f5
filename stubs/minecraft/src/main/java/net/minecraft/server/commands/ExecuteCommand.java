// Stand-in for Minecraft's ExecuteCommand: /execute as <targets> | at <targets> | positioned <pos> ..., then run <command>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;

/**
 * Changes who runs a command and from where, in steps that chain: {@code as} runs the rest once per entity as that
 * entity ({@code @s}), {@code at} once per entity from its place, level and rotation, {@code positioned} from a
 * position; {@code run} then runs the command with the source made.
 */
public class ExecuteCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        CommandNode<CommandSourceStack> execute = dispatcher.register(Commands.literal("execute")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)));
        dispatcher.register(Commands.literal("execute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("run").redirect(dispatcher.getRoot()))
                .then(Commands.literal("as").then(Commands.argument("targets", EntityArgument.entities())
                        .fork(execute, c -> {
                            List<CommandSourceStack> sources = new ArrayList<>();
                            for (Entity e : EntityArgument.getOptionalEntities(c, "targets")) {
                                sources.add(c.getSource().withEntity(e));
                            }
                            return sources;
                        })))
                .then(Commands.literal("at").then(Commands.argument("targets", EntityArgument.entities())
                        .fork(execute, c -> {
                            List<CommandSourceStack> sources = new ArrayList<>();
                            for (Entity e : EntityArgument.getOptionalEntities(c, "targets")) {
                                sources.add(c.getSource().withLevel((ServerLevel) e.level())
                                        .withPosition(e.position()).withRotation(new Vec2(e.getXRot(), e.getYRot())));
                            }
                            return sources;
                        })))
                .then(Commands.literal("positioned").then(Commands.argument("pos", Vec3Argument.vec3())
                        .redirect(execute, c -> c.getSource().withPosition(Vec3Argument.getVec3(c, "pos"))))));
    }
}
