/*
 * Answers platform questions for Forge by delegating to FML and vanilla APIs, and keeps per-entity
 * Fwip data in the slot that ForgeEntityDataCapability returns for an entity. The three
 * entity-data methods share that slot: getEntityData only reads it, getOrCreateEntityData fills an
 * empty slot, and removeEntityData empties it so the next create starts fresh.
 */
package com.milelor.fwip.forge.platform;

import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.platform.FwipPlatform;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jspecify.annotations.Nullable;

public final class ForgeFwipPlatform implements FwipPlatform {

    @Override
    public String loaderName() {
        return "forge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // FML's "production" flag is false in development runs.
        return !FMLEnvironment.production;
    }

    @Override
    public boolean isPhysicalClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public @Nullable FwipEntityData getEntityData(Entity entity) {
        ForgeEntityDataCapability.Slot slot = ForgeEntityDataCapability.slot(entity);
        // A null result means either that the entity has no slot or that its slot holds no data
        // yet, and callers can't tell these apart.
        return slot == null ? null : slot.data;
    }

    @Override
    public FwipEntityData getOrCreateEntityData(Entity entity) {
        ForgeEntityDataCapability.Slot slot = ForgeEntityDataCapability.slot(entity);
        // Unlike getEntityData, a missing slot is an error here because new data would have
        // nowhere to be stored. The message notes when the entity was removed from its level.
        if (slot == null) {
            throw new IllegalStateException("Fwip: entity " + entity + " has no Fwip data capability"
                    + (entity.isRemoved() ? " (it was removed from its level)" : ""));
        }
        FwipEntityData data = slot.data;
        // Data is created on first request and stored, so repeated calls return the same instance
        // until removeEntityData clears it.
        if (data == null) {
            data = new FwipEntityData();
            slot.data = data;
        }
        return data;
    }

    @Override
    public void removeEntityData(Entity entity) {
        ForgeEntityDataCapability.Slot slot = ForgeEntityDataCapability.slot(entity);
        // An entity without a slot is silently ignored.
        if (slot != null) {
            slot.data = null;
        }
    }

    @Override
    public ServerPlayer fakePlayer(ServerLevel level) {
        return ForgeFwipFakePlayer.get(level);
    }

    public static void clearFakePlayers() {
        ForgeFwipFakePlayer.clear();
    }

    @Override
    public boolean isFakePlayer(Player player) {
        if (player instanceof ForgeFwipFakePlayer) {
            return true;
        }
        // Any other ServerPlayer counts as fake when it is not the instance the
        // server's player list holds for its UUID. Without a server this can't be
        // told, so the player is taken as real.
        if (player instanceof ServerPlayer serverPlayer) {
            MinecraftServer server = serverPlayer.level().getServer();
            // The check compares references. A different object holding the same UUID makes the
            // player fake, and so does a UUID the list doesn't contain, where getPlayer yields
            // null.
            return server != null
                    && server.getPlayerList().getPlayer(serverPlayer.getUUID()) != serverPlayer;
        }
        return false;
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return CreativeModeTab.builder();
    }
}
