// Stand-in for Minecraft's DamageCommand: /damage <target> <amount> [<damageType> at <location> | by <entity>].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceKeyArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/** Hurts one entity by an amount: generic damage, or of a type dealt at a place or by an entity. */
public class DamageCommand {
    private static final SimpleCommandExceptionType ERROR_INVULNERABLE = new SimpleCommandExceptionType(
            Component.translatable("commands.damage.invulnerable"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // In this stub a damage type must be followed by at or by, unlike Minecraft, where a
        // damage type alone also runs and by may add a from cause.
        dispatcher.register(Commands.literal("damage").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0F))
                                .executes(c -> damage(c, c.getSource().getLevel().damageSources().generic()))
                                .then(Commands.argument("damageType", ResourceKeyArgument.key(Registries.DAMAGE_TYPE))
                                        .then(Commands.literal("at").then(Commands.argument("location", Vec3Argument.vec3())
                                                .executes(c -> damage(c, new DamageSource(type(c),
                                                        Vec3Argument.getVec3(c, "location"))))))
                                        .then(Commands.literal("by").then(Commands.argument("entity", EntityArgument.entity())
                                                .executes(c -> damage(c, new DamageSource(type(c),
                                                        EntityArgument.getEntity(c, "entity"))))))))));
    }

    private static Holder<DamageType> type(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return ResourceKeyArgument.resolveKey(context, "damageType", Registries.DAMAGE_TYPE);
    }

    private static int damage(CommandContext<CommandSourceStack> context, DamageSource damage)
            throws CommandSyntaxException {
        return damage(context.getSource(), EntityArgument.getEntity(context, "target"),
                FloatArgumentType.getFloat(context, "amount"), damage);
    }

    private static int damage(CommandSourceStack source, Entity target, float amount, DamageSource damage)
            throws CommandSyntaxException {
        if (!target.hurtServer((ServerLevel) target.level(), damage, amount)) throw ERROR_INVULNERABLE.create();
        source.sendSuccess(() -> Component.translatable("commands.damage.success", amount, target.getDisplayName()), true);
        return 1;
    }
}
