/*
 * Declares loader-backed operations that each loader implements and INSTANCE exposes: environment
 * facts, config and game directories, per-entity FwipEntityData storage, fake players and the
 * creative tab builder.
 */
package com.milelor.fwip.platform;

import com.milelor.fwip.data.FwipEntityData;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;

import org.jspecify.annotations.Nullable;

/**
 * Loader-owned platform operations the common code cannot reach on its own.
 */
public interface FwipPlatform {

    FwipPlatform INSTANCE = Services.load(FwipPlatform.class);

    String loaderName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    boolean isPhysicalClient();

    Path configDir();

    Path gameDir();

    /**
     * May return null when the entity has no data. getOrCreateEntityData is not marked nullable,
     * so read-only checks belong here to avoid attaching data to every entity queried.
     */
    @Nullable
    FwipEntityData getEntityData(Entity entity);

    FwipEntityData getOrCreateEntityData(Entity entity);

    void removeEntityData(Entity entity);

    ServerPlayer fakePlayer(ServerLevel level);

    boolean isFakePlayer(Player player);

    CreativeModeTab.Builder creativeTabBuilder();
}
