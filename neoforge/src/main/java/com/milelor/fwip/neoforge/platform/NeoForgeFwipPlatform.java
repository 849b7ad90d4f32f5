/*
 * Answers the shared code's loader questions on NeoForge: the loader name, whether a mod is
 * present, dev or production mode, physical side, and the config and game directories. It also
 * hands out fake players and vanilla creative tab builders. Per-entity Fwip data is kept as a
 * NeoForge data attachment declared on ATTACHMENT_TYPES. The get, get-or-create and remove methods
 * all go through the ENTITY_DATA supplier, so registerAttachments has to attach that register to
 * the mod bus before any of them can resolve the attachment type.
 */
package com.milelor.fwip.neoforge.platform;

import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.platform.FwipPlatform;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * NeoForge implementation of {@link FwipPlatform}.
 */
public final class NeoForgeFwipPlatform implements FwipPlatform {
    /**
     * Deferred register for Fwip's attachment types.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "fwip");

    /**
     * Per-entity Fwip data; it is only saved when it is not empty.
     */
    public static final Supplier<AttachmentType<FwipEntityData>> ENTITY_DATA = ATTACHMENT_TYPES.register(
            "entity_data",
            () -> AttachmentType.<FwipEntityData>builder(() -> new FwipEntityData())
                    .serialize(FwipEntityData.CODEC.fieldOf("data"), data -> !data.isEmpty())
                    .build());

    /** Registers the attachment types onto the mod bus. */
    public static void registerAttachments(IEventBus modBus) {
        // Without this call the attachment type is never registered, and ENTITY_DATA cannot be
        // resolved for any entity.
        ATTACHMENT_TYPES.register(modBus);
    }

    @Override
    public String loaderName() {
        return "neoforge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        // ModList may not be available; fall back to FMLLoader's loading mod list.
        ModList mods = ModList.get();
        // ModList.get() can return null, so the code checks it here before reading from it.
        if (mods != null) {
            return mods.isLoaded(modId);
        }
        // Fallback path: a mod counts as present when the loader found a mod file with that id.
        return FMLLoader.getCurrent().getLoadingModList().getModFileById(modId) != null;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development mode is defined only as "not production", with no separate flag.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean isPhysicalClient() {
        return FMLEnvironment.getDist().isClient();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    // ---------------------------------------------------------------------
    // Entity data attachments
    // ---------------------------------------------------------------------

    @Override
    @Nullable
    public FwipEntityData getEntityData(Entity entity) {
        // Returns null when the entity has no data, and attaches nothing, so read-only callers
        // never create empty attachments.
        return entity.getExistingDataOrNull(ENTITY_DATA);
    }

    @Override
    public FwipEntityData getOrCreateEntityData(Entity entity) {
        // On first use this builds a fresh FwipEntityData through the builder's default supplier
        // and attaches it to the entity.
        return entity.getData(ENTITY_DATA);
    }

    @Override
    public void removeEntityData(Entity entity) {
        // After removal, getEntityData returns null until getOrCreateEntityData attaches a new
        // instance.
        entity.removeData(ENTITY_DATA);
    }

    // ---------------------------------------------------------------------
    // Fake players
    // ---------------------------------------------------------------------

    @Override
    public ServerPlayer fakePlayer(ServerLevel level) {
        // The fake player comes from NeoForge's factory for this level rather than being
        // constructed here.
        return FakePlayerFactory.getMinecraft(level);
    }

    @Override
    public boolean isFakePlayer(Player player) {
        // Either check is enough: instanceof catches NeoForge FakePlayer subclasses, and
        // isFakePlayer() catches other players that report themselves as fake.
        return player instanceof FakePlayer || player.isFakePlayer();
    }

    // ---------------------------------------------------------------------
    // Creative inventory tabs
    // ---------------------------------------------------------------------

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        // This is the plain vanilla builder, with nothing NeoForge-specific added.
        return CreativeModeTab.builder();
    }
}
