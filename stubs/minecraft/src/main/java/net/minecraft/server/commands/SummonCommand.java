// Stand-in for Minecraft's SummonCommand: /summon <entity> [pos], and the entity creation this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import net.minecraft.commands.CommandSourceStack;

/** The /summon command and its entity creation. */
public final class SummonCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(Component.translatable("commands.summon.failed"));
    private static final SimpleCommandExceptionType ERROR_DUPLICATE_UUID = new SimpleCommandExceptionType(Component.translatable("commands.summon.failed.uuid"));
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(Component.translatable("commands.summon.invalidPosition"));

    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("summon").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", ResourceArgument.resource(context, Registries.ENTITY_TYPE))
                        .executes(c -> spawnEntity(c.getSource(), ResourceArgument.getSummonableEntityType(c, "entity"),
                                c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> spawnEntity(c.getSource(),
                                        ResourceArgument.getSummonableEntityType(c, "entity"),
                                        Vec3Argument.getVec3(c, "pos")))
                                .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                                        .executes(c -> spawnEntity(c.getSource(),
                                                ResourceArgument.getSummonableEntityType(c, "entity"),
                                                Vec3Argument.getVec3(c, "pos"),
                                                CompoundTagArgument.getCompoundTag(c, "nbt"), false))))));
    }

    private static int spawnEntity(CommandSourceStack source, Holder.Reference<EntityType<?>> type, Vec3 pos)
            throws CommandSyntaxException {
        return spawnEntity(source, type, pos, new CompoundTag(), true);
    }

    private static int spawnEntity(CommandSourceStack source, Holder.Reference<EntityType<?>> type, Vec3 pos,
                                   CompoundTag tag, boolean finalizeSpawn) throws CommandSyntaxException {
        Entity entity = createEntity(source, type, pos, tag, finalizeSpawn);
        source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
        return 1;
    }

    /**
     * Creates the entity at the position in the source's level, lets a mob finish its spawn (its gear) when asked,
     * and adds it. A tag's data is loaded into the entity first (as its saved data is).
     */
    public static Entity createEntity(CommandSourceStack source, Holder.Reference<EntityType<?>> type, Vec3 pos,
                                      CompoundTag tag, boolean finalizeSpawn) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        // Only the height is checked; vanilla's spawnable-bounds check also rejects positions
        // beyond the horizontal world limits.
        if (pos.y < level.getMinY() || pos.y > level.getMaxY()) throw INVALID_POSITION.create();
        Entity entity = type.value().create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw ERROR_FAILED.create();
        // The tag is loaded into this one entity only; vanilla builds the entity from the tag with
        // its id, so passengers listed in the tag are created too, and adds it together with its
        // passengers.
        if (!tag.isEmpty()) entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        entity.snapTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (finalizeSpawn && entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.COMMAND, null);
        }
        if (!level.addFreshEntity(entity)) throw ERROR_DUPLICATE_UUID.create();
        return entity;
    }
}
