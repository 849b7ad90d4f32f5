// Stand-in for Minecraft's SlotArgument: the slot names /item uses, each read as its slot number.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;

/**
 * A slot by name: {@code weapon.mainhand} (98), {@code weapon.offhand} (99), {@code armor.feet|legs|chest|head}
 * (100-103), {@code hotbar.0}-{@code hotbar.8} (0-8) and {@code inventory.0}-{@code inventory.26} (9-35).
 */
public class SlotArgument implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SLOT = new DynamicCommandExceptionType(
            name -> () -> "Unknown slot '" + name + "'");
    private static final Map<String, Integer> SLOTS = new LinkedHashMap<>();

    static {
        SLOTS.put("weapon.mainhand", 98);
        SLOTS.put("weapon.offhand", 99);
        SLOTS.put("armor.feet", 100);
        SLOTS.put("armor.legs", 101);
        SLOTS.put("armor.chest", 102);
        SLOTS.put("armor.head", 103);
        for (int i = 0; i < 9; i++) SLOTS.put("hotbar." + i, i);
        for (int i = 0; i < 27; i++) SLOTS.put("inventory." + i, 9 + i);
    }

    public static SlotArgument slot() {
        return new SlotArgument();
    }

    public static int getSlot(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    /** Reads up to the next space; an unknown name is an error at its start. */
    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        Integer slot = SLOTS.get(name);
        if (slot == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_SLOT.createWithContext(reader, name);
        }
        return slot;
    }
}
