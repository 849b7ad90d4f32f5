// Stand-in for Minecraft's ResourceKeyArgument: only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * An id read as a key of one registry; the entry is looked up when the command runs, in the server's registries
 * (which hold what the data packs loaded).
 */
public class ResourceKeyArgument<T> implements ArgumentType<ResourceKey<T>> {
    private static final Dynamic2CommandExceptionType NOT_FOUND = new Dynamic2CommandExceptionType(
            (id, registry) -> () -> "Can't find element '" + id + "' of type '" + registry + "'");

    private final ResourceKey<? extends Registry<T>> registryKey;

    private ResourceKeyArgument(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <T> ResourceKeyArgument<T> key(ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceKeyArgument<>(registryKey);
    }

    /** The entry the key read for {@code name} names in the source's registries; one they lack fails. */
    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> resolveKey(CommandContext<CommandSourceStack> context, String name,
            ResourceKey<? extends Registry<T>> registryKey) throws CommandSyntaxException {
        ResourceKey<T> key = context.getArgument(name, ResourceKey.class);
        Registry<T> registry = context.getSource().getServer().registryAccess().lookupOrThrow(registryKey);
        return registry.get(key).orElseThrow(() -> NOT_FOUND.create(key.identifier(), registryKey.identifier()));
    }

    @Override
    public ResourceKey<T> parse(StringReader reader) throws CommandSyntaxException {
        return ResourceKey.create(registryKey, IdentifierArgument.read(reader));
    }
}
