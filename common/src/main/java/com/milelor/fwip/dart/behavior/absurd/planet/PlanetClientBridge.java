package com.milelor.fwip.dart.behavior.absurd.planet;

import java.util.function.Function;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Hooks the client side fills in for the planet code. On a server-only run they
 * stay null and every forwarder below returns false, so common code never
 * touches a client-only class.
 */
public final class PlanetClientBridge {
    private PlanetClientBridge() {
    }

    /** Right-click on a planet. */
    @FunctionalInterface
    public interface Use {
        boolean use(PersonalPlanet planet, Player player, InteractionHand hand);
    }

    /** Client-side movement on a planet. */
    @FunctionalInterface
    public interface Travel {
        boolean travel(Player player);
    }

    /** Client-side look rotation while controlling a planet. */
    @FunctionalInterface
    public interface Turn {
        boolean turn(Entity entity, double dyawDeg, double dpitchDeg);
    }

    /** Client-side jump while controlling a planet. */
    @FunctionalInterface
    public interface Jump {
        boolean jump(LivingEntity entity);
    }

    public static @Nullable Use useHandler;
    public static @Nullable Travel travelHandler;
    public static @Nullable Turn turnHandler;
    public static @Nullable Jump jumpHandler;
    /** Client-side player → planet resolver. */
    public static @Nullable Function<Player, @Nullable PersonalPlanet> clientPlanetOf;
    /**
     * Volatile, so the forwarders always read the latest write, whichever thread made it.
     */
    public static volatile boolean controlling;
    public static volatile boolean anyPlanet;

    /** Whether {@code player}'s eye is inside a water cell of their planet; the
     *  client resolves the planet through {@link #clientPlanetOf}, the server
     *  through {@link PlanetGravity#planetOf}. An empty grid is never water. */
    public static boolean eyeInPlanetWater(Player player) {
        PersonalPlanet planet;
        if (player.level().isClientSide()) {
            // Each handler is read once into a local, so the null check and the call see the same
            // value.
            Function<Player, PersonalPlanet> f = clientPlanetOf;
            planet = f == null ? null : f.apply(player);
        } else {
            planet = PlanetGravity.planetOf(player);
        }
        // An empty grid has no cells to test, so it counts as dry.
        if (planet == null || planet.grid().isEmpty()) return false;
        Vec3 eye = player.getEyePosition();
        return PlanetWalker.waterAt(planet, eye.x, eye.y, eye.z);
    }

    static boolean use(PersonalPlanet planet, Player player, InteractionHand hand) {
        Use u = useHandler;
        // With no handler installed, as on a server-only run, the use is reported as not handled.
        return u != null && u.use(planet, player, hand);
    }

    /** Client-only; active while controlling or while any planet exists. */
    public static boolean travel(Player player) {
        Travel t = travelHandler;
        // Handlers are called last, so they run only after the flag, null and client-side checks
        // pass. Travel also runs when a planet merely exists; turn and jump need controlling.
        return (controlling || anyPlanet)
                && t != null && player.level().isClientSide() && t.travel(player);
    }

    /** Client-only; gated on {@code controlling} alone. */
    public static boolean turn(Entity entity, double dyawDeg, double dpitchDeg) {
        Turn t = turnHandler;
        return controlling && t != null && entity.level().isClientSide() && t.turn(entity, dyawDeg, dpitchDeg);
    }

    /** Client-only; gated on {@code controlling}. */
    public static boolean jump(LivingEntity entity) {
        Jump j = jumpHandler;
        return controlling && j != null && entity.level().isClientSide() && j.jump(entity);
    }
}
