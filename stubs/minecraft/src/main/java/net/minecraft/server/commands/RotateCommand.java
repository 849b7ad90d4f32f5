// Stand-in for Minecraft's RotateCommand: /rotate <target> <rotation>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;

/** Turns an entity where it stands: yaw and pitch, {@code ~} adding to its own. */
public class RotateCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only an explicit rotation is registered; vanilla /rotate also takes facing a position or
        // facing an entity.
        dispatcher.register(Commands.literal("rotate").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("rotation", RotationArgument.rotation())
                                .executes(c -> rotate(c.getSource(), EntityArgument.getEntity(c, "target"),
                                        RotationArgument.getRotation(c, "rotation"))))));
    }

    private static int rotate(CommandSourceStack source, Entity target, Coordinates rotation) {
        Vec2 turn = rotation.getRotation(new Vec2(target.getXRot(), target.getYRot()));
        target.setYRot(turn.y);
        target.setXRot(turn.x);
        target.setYHeadRot(turn.y);
        source.sendSuccess(() -> Component.translatable("commands.rotate.success", target.getDisplayName()), true);
        return 1;
    }
}
