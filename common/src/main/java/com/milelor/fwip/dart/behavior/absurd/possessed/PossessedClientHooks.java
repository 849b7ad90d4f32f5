package com.milelor.fwip.dart.behavior.absurd.possessed;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Client-side callbacks for possessed buildings. The client module replaces these
 * at init; the defaults are the server-safe no-ops.
 */
public final class PossessedClientHooks {
    /**
     * Only static hooks live here. Each field is replaced wholesale at init, so read the field at
     * the time of the call: a lambda taken earlier keeps the no-op default.
     */
    private PossessedClientHooks() {}

    /** The local player, or null off the client. */
    public static Supplier<@Nullable Player> localPlayer = () -> null;

    /** Client tick callback for a possessed building. */
    public static Consumer<PossessedBuildingEntity> clientTick = b -> {};

    /** Called when a building's shape has changed on the client. */
    public static Consumer<PossessedBuildingEntity> shapeChanged = b -> {};

    /** Client tick callback for the player riding a building's helm. */
    public static BiConsumer<PossessedBuildingEntity, Player> helmRiderTick = (b, p) -> {};

    /** Looks up a client visual value for an entity by key; 0 when there is none. */
    public static ToIntBiFunction<Entity, String> visual = (e, key) -> 0;
}
