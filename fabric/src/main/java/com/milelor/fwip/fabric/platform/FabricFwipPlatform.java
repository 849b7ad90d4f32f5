package com.milelor.fwip.fabric.platform;

import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.platform.FwipPlatform;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;

import org.jspecify.annotations.Nullable;

/**
 * Fabric implementation of {@link FwipPlatform}. Entity data lives in the persistent attachment
 * {@link FabricEntityDataAttachment#TYPE}; Fabric API makes every entity an {@link AttachmentTarget}.
 */
public final class FabricFwipPlatform implements FwipPlatform {

    @Override
    public String loaderName() {
        return "fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public boolean isPhysicalClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public @Nullable FwipEntityData getEntityData(Entity entity) {
        // Null when nothing is attached yet; nothing is created here.
        return ((AttachmentTarget) entity).getAttached(FabricEntityDataAttachment.TYPE);
    }

    @Override
    public FwipEntityData getOrCreateEntityData(Entity entity) {
        // Attaches an empty FwipEntityData on first access and keeps it for later calls.
        return ((AttachmentTarget) entity).getAttachedOrCreate(FabricEntityDataAttachment.TYPE, FwipEntityData::new);
    }

    @Override
    public void removeEntityData(Entity entity) {
        // A later getEntityData returns null until getOrCreateEntityData attaches fresh data.
        ((AttachmentTarget) entity).removeAttached(FabricEntityDataAttachment.TYPE);
    }

    @Override
    public ServerPlayer fakePlayer(ServerLevel level) {
        return FakePlayer.get(level);
    }

    @Override
    public boolean isFakePlayer(Player player) {
        return player instanceof FakePlayer;
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return CreativeModeTab.builder();
    }
}
