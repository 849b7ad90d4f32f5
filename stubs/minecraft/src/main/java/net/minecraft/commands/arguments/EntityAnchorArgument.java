// Stand-in for Minecraft's EntityAnchorArgument: only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Which point of an entity is meant: its feet or its eyes. */
public class EntityAnchorArgument implements ArgumentType<EntityAnchorArgument.Anchor> {
    private static final DynamicCommandExceptionType ERROR_INVALID = new DynamicCommandExceptionType(
            name -> () -> "Invalid entity anchor position " + name);

    public static EntityAnchorArgument anchor() {
        return new EntityAnchorArgument();
    }

    public static Anchor getAnchor(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Anchor.class);
    }

    /**
     * No suggestions are listed here, since ArgumentType's default gives none, while the game's
     * argument suggests feet and eyes.
     */
    @Override
    public Anchor parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        for (Anchor anchor : Anchor.values()) {
            if (anchor.name.equals(name)) return anchor;
        }
        reader.setCursor(start);
        throw ERROR_INVALID.createWithContext(reader, name);
    }

    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        /** The entity's point for this anchor. */
        public Vec3 apply(Entity entity) {
            return this == EYES ? entity.getEyePosition() : entity.position();
        }
    }
}
