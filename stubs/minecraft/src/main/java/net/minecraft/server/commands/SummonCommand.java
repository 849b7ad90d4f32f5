// Stand-in for Minecraft's SummonCommand: only what this mod calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import net.minecraft.commands.CommandSourceStack;

/** The /summon command's entity creation. */
public final class SummonCommand {
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(Component.translatable("commands.summon.failed"));
    private static final SimpleCommandExceptionType ERROR_DUPLICATE_UUID = new SimpleCommandExceptionType(Component.translatable("commands.summon.failed.uuid"));
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(Component.translatable("commands.summon.invalidPosition"));

    private SummonCommand() {
    }

    /**
     * Creates the entity at the position in the source's level and adds it. The tag's own data is
     * not applied here (only empty tags are passed).
     */
    public static Entity createEntity(CommandSourceStack source, Holder.Reference<EntityType<?>> type, Vec3 pos,
                                      CompoundTag tag, boolean finalizeSpawn) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        if (pos.y < level.getMinY() || pos.y > level.getMaxY()) throw INVALID_POSITION.create();
        Entity entity = type.value().create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw ERROR_FAILED.create();
        entity.snapTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!level.addFreshEntity(entity)) throw ERROR_DUPLICATE_UUID.create();
        return entity;
    }
}
