// Stand-in for Minecraft's EffectCommands: /effect give <targets> <effect> <seconds|infinite> [amplifier]
// [hideParticles], /effect clear <targets> [effect].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.ToIntFunction;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Gives living entities an effect for a time (or for ever), or takes one or all of their effects away. */
public class EffectCommands {
    private static final SimpleCommandExceptionType ERROR_GIVE_FAILED = new SimpleCommandExceptionType(
            Component.translatable("commands.effect.give.failed"));
    private static final SimpleCommandExceptionType ERROR_CLEAR_EVERYTHING_FAILED = new SimpleCommandExceptionType(
            Component.translatable("commands.effect.clear.everything.failed"));
    private static final SimpleCommandExceptionType ERROR_CLEAR_SPECIFIC_FAILED = new SimpleCommandExceptionType(
            Component.translatable("commands.effect.clear.specific.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // In this stub give always needs a duration and clear always needs targets, unlike
        // Minecraft, where give without a duration uses a default and clear without targets acts
        // on the source's entity.
        dispatcher.register(Commands.literal("effect").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", ResourceArgument.resource(context, Registries.MOB_EFFECT))
                                .then(duration(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000)),
                                        c -> IntegerArgumentType.getInteger(c, "seconds") * 20))
                                .then(duration(Commands.literal("infinite"), c -> MobEffectInstance.INFINITE_DURATION)))))
                .then(Commands.literal("clear").then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> clearEffects(c.getSource(), EntityArgument.getEntities(c, "targets")))
                        .then(Commands.argument("effect", ResourceArgument.resource(context, Registries.MOB_EFFECT))
                                .executes(c -> clearEffect(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                        ResourceArgument.getMobEffect(c, "effect")))))));
    }

    /** The duration node (its ticks read by {@code duration}), then [amplifier] [hideParticles]. */
    private static ArgumentBuilder<CommandSourceStack, ?> duration(ArgumentBuilder<CommandSourceStack, ?> node,
            ToIntFunction<CommandContext<CommandSourceStack>> duration) {
        return node.executes(c -> giveEffect(c.getSource(), EntityArgument.getEntities(c, "targets"),
                        ResourceArgument.getMobEffect(c, "effect"), duration.applyAsInt(c), 0, true))
                .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                        .executes(c -> giveEffect(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                ResourceArgument.getMobEffect(c, "effect"), duration.applyAsInt(c),
                                IntegerArgumentType.getInteger(c, "amplifier"), true))
                        .then(Commands.argument("hideParticles", BoolArgumentType.bool())
                                .executes(c -> giveEffect(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                        ResourceArgument.getMobEffect(c, "effect"), duration.applyAsInt(c),
                                        IntegerArgumentType.getInteger(c, "amplifier"),
                                        !BoolArgumentType.getBool(c, "hideParticles")))));
    }

    private static int giveEffect(CommandSourceStack source, Collection<? extends Entity> targets,
            Holder<MobEffect> effect, int ticks, int amplifier, boolean showParticles) throws CommandSyntaxException {
        int count = 0;
        for (Entity target : targets) {
            if (target instanceof LivingEntity living && living.addEffect(
                    new MobEffectInstance(effect, ticks, amplifier, false, showParticles), source.getEntity())) {
                count++;
            }
        }
        if (count == 0) throw ERROR_GIVE_FAILED.create();
        report(source, targets, count, "commands.effect.give.success", effect.value().getDisplayName());
        return count;
    }

    private static int clearEffects(CommandSourceStack source, Collection<? extends Entity> targets)
            throws CommandSyntaxException {
        int count = 0;
        for (Entity target : targets) {
            if (target instanceof LivingEntity living && living.removeAllEffects()) count++;
        }
        if (count == 0) throw ERROR_CLEAR_EVERYTHING_FAILED.create();
        report(source, targets, count, "commands.effect.clear.everything.success", null);
        return count;
    }

    private static int clearEffect(CommandSourceStack source, Collection<? extends Entity> targets,
            Holder<MobEffect> effect) throws CommandSyntaxException {
        int count = 0;
        for (Entity target : targets) {
            if (target instanceof LivingEntity living && living.removeEffect(effect)) count++;
        }
        if (count == 0) throw ERROR_CLEAR_SPECIFIC_FAILED.create();
        report(source, targets, count, "commands.effect.clear.specific.success", effect.value().getDisplayName());
        return count;
    }

    /** "...single" naming the one target, or "...multiple" with how many; the effect's name first when there is one. */
    private static void report(CommandSourceStack source, Collection<? extends Entity> targets, int count, String key,
            Component effect) {
        Object who = targets.size() == 1 ? targets.iterator().next().getDisplayName() : count;
        String form = targets.size() == 1 ? ".single" : ".multiple";
        source.sendSuccess(() -> effect == null ? Component.translatable(key + form, who)
                : Component.translatable(key + form, effect, who), true);
    }
}
