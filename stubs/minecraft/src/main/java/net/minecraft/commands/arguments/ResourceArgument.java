// Stand-in for Minecraft's ResourceArgument: only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;

/** An id that names an entry of one registry, looked up when the argument is read. */
public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    private static final Dynamic2CommandExceptionType NOT_FOUND = new Dynamic2CommandExceptionType(
            (id, registry) -> () -> "Can't find element '" + id + "' of type '" + registry + "'");
    private static final DynamicCommandExceptionType NOT_SUMMONABLE = new DynamicCommandExceptionType(
            id -> () -> "Entity " + id + " can't be summoned");

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final HolderLookup<T> registry;

    private ResourceArgument(CommandBuildContext context, ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
        this.registry = context.lookupOrThrow(registryKey);
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context, ResourceKey<? extends Registry<T>> key) {
        return new ResourceArgument<>(context, key);
    }

    /** The entity type read for {@code name}; one that cannot be summoned is refused. */
    @SuppressWarnings("unchecked")
    public static Holder.Reference<EntityType<?>> getSummonableEntityType(CommandContext<CommandSourceStack> context,
                                                                        String name) throws CommandSyntaxException {
        // The argument is taken as read, without the registry check the game's getResource makes,
        // which refuses a holder from another registry; getMobEffect and getAttribute below skip
        // that check too.
        Holder.Reference<EntityType<?>> type = context.getArgument(name, Holder.Reference.class);
        if (!type.value().canSummon()) throw NOT_SUMMONABLE.create(type.key().identifier().toString());
        return type;
    }

    @SuppressWarnings("unchecked")
    public static Holder.Reference<net.minecraft.world.effect.MobEffect> getMobEffect(
            CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Holder.Reference.class);
    }

    @SuppressWarnings("unchecked")
    public static Holder.Reference<net.minecraft.world.entity.ai.attributes.Attribute> getAttribute(
            CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Holder.Reference.class);
    }

    /**
     * No suggestions are listed in this stub, while the game's argument suggests the ids in its
     * registry.
     */
    @Override
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceKey<T> key = ResourceKey.create(registryKey, IdentifierArgument.read(reader));
        var found = registry.get(key);
        if (found.isEmpty()) {
            reader.setCursor(start);
            throw NOT_FOUND.createWithContext(reader, key.identifier(), registryKey.identifier());
        }
        return found.get();
    }
}
