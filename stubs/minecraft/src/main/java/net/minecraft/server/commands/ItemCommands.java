// Stand-in for Minecraft's ItemCommands: /item replace entity <targets> <slot> with <item> [count].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.SlotArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Puts a new stack in a slot (SlotArgument's numbers) of each target that has it. */
public class ItemCommands {
    private static final Dynamic2CommandExceptionType ERROR_TARGET_NO_CHANGES_KNOWN_ITEM =
            new Dynamic2CommandExceptionType((item, slot) -> Component.translatable(
                    "commands.item.target.no_changed.known_item", item, slot));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        // Only the replace entity ... with form is registered; vanilla /item also replaces block
        // contents, modifies items and copies from another slot.
        dispatcher.register(Commands.literal("item").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("replace").then(Commands.literal("entity")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("slot", SlotArgument.slot())
                                        .then(Commands.literal("with")
                                                .then(Commands.argument("item", ItemArgument.item(context))
                                                        .executes(c -> setEntityItem(c.getSource(),
                                                                EntityArgument.getEntities(c, "targets"),
                                                                SlotArgument.getSlot(c, "slot"),
                                                                ItemArgument.getItem(c, "item").createItemStack(1, false)))
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 99))
                                                                .executes(c -> setEntityItem(c.getSource(),
                                                                        EntityArgument.getEntities(c, "targets"),
                                                                        SlotArgument.getSlot(c, "slot"),
                                                                        ItemArgument.getItem(c, "item").createItemStack(
                                                                                IntegerArgumentType.getInteger(c, "count"),
                                                                                false)))))))))));
    }

    private static int setEntityItem(CommandSourceStack source, Collection<? extends Entity> targets, int slot,
            ItemStack item) throws CommandSyntaxException {
        List<Entity> changed = new ArrayList<>();
        for (Entity entity : targets) {
            if (set(entity, slot, item.copy())) {
                changed.add(entity);
                if (entity instanceof Player player) {
                    player.containerMenu.broadcastChanges();
                }
            }
        }
        if (changed.isEmpty()) {
            throw ERROR_TARGET_NO_CHANGES_KNOWN_ITEM.create(item.getDisplayName(), slot);
        }
        if (changed.size() == 1) {
            source.sendSuccess(() -> Component.translatable("commands.item.entity.set.success.single",
                    changed.get(0).getDisplayName(), item.getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.item.entity.set.success.multiple",
                    changed.size(), item.getDisplayName()), true);
        }
        return changed.size();
    }

    /** A player's inventory slots (0-35) and every living entity's hands and armour (98-103); false if it has no such slot. */
    private static boolean set(Entity entity, int slot, ItemStack stack) {
        // Only inventory slots 0-35 and the six hand and armour numbers are mapped; vanilla
        // resolves the number through the entity's own slot access, which also reaches ender
        // chest, horse and other slots.
        if (entity instanceof Player player && slot >= 0 && slot < 36) {
            player.getInventory().setItem(slot, stack);
            return true;
        }
        EquipmentSlot equipment = switch (slot) {
            case 98 -> EquipmentSlot.MAINHAND;
            case 99 -> EquipmentSlot.OFFHAND;
            case 100 -> EquipmentSlot.FEET;
            case 101 -> EquipmentSlot.LEGS;
            case 102 -> EquipmentSlot.CHEST;
            case 103 -> EquipmentSlot.HEAD;
            default -> null;
        };
        if (equipment == null || !(entity instanceof LivingEntity living)) {
            return false;
        }
        living.setItemSlot(equipment, stack);
        return true;
    }
}
