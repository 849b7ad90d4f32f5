// Stand-in for Minecraft's AttributeCommand: /attribute <target> <attribute> base set <value>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** Sets the base value of a living entity's attribute. */
public class AttributeCommand {
    private static final DynamicCommandExceptionType ERROR_NOT_LIVING_ENTITY = new DynamicCommandExceptionType(
            name -> Component.translatable("commands.attribute.failed.entity", name));
    private static final Dynamic2CommandExceptionType ERROR_NO_SUCH_ATTRIBUTE = new Dynamic2CommandExceptionType(
            (entity, attribute) -> Component.translatable("commands.attribute.failed.no_attribute", entity, attribute));

    /**
     * Only the base set path is registered in this stub, unlike Minecraft, whose /attribute can
     * also get an attribute's value or base, reset the base, and add, remove or read modifiers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("attribute").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("attribute", ResourceArgument.resource(context, Registries.ATTRIBUTE))
                                .then(Commands.literal("base").then(Commands.literal("set")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                                .executes(c -> setBase(c.getSource(), EntityArgument.getEntity(c, "target"),
                                                        ResourceArgument.getAttribute(c, "attribute"),
                                                        DoubleArgumentType.getDouble(c, "value")))))))));
    }

    private static int setBase(CommandSourceStack source, Entity target, Holder<Attribute> attribute, double value)
            throws CommandSyntaxException {
        if (!(target instanceof LivingEntity living)) throw ERROR_NOT_LIVING_ENTITY.create(target.getName());
        AttributeInstance instance = living.getAttribute(attribute);
        Component name = Component.translatable(attribute.value().getDescriptionId());
        if (instance == null) throw ERROR_NO_SUCH_ATTRIBUTE.create(target.getName(), name);
        instance.setBaseValue(value);
        source.sendSuccess(() -> Component.translatable("commands.attribute.base_value.set.success", name,
                target.getName(), value), false);
        // This stub returns the new base value cut to an int, so 0.7 gives 0; Minecraft returns 1
        // for a base set.
        return (int) value;
    }
}
