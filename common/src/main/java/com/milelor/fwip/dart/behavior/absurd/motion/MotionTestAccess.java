package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.portal.PortalLink;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Hooks that let the GameTests reach into this package's package-private
/// shapes without widening their access for the sake of tests.
public final class MotionTestAccess {
    /**
     * The class is never instantiated. Every hook is static and only forwards to package-private
     * code.
     */
    private MotionTestAccess() {}

    /// The Train a mob belongs to, or null.
    public static @Nullable Train train(LivingEntity engine) {return TrainDart.trainOf(engine);}

    /**
     * This reads the train's field directly, because outside this package the field cannot be
     * reached.
     */
    public static float heading(Train train) {return train.heading;}

    // Wrong doors
    public static @Nullable DoorFrame find(
        ServerLevel level,
        DoorPlaces.Place place,
        DoorFrame entrance,
        @Nullable Entity shooter,
        double range,
        RandomSource random
    ) {return DoorPlaces.find(level, place, entrance, shooter, range, random);}

    /// Sends a mob through the door and reports whether it went.
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean pass(ServerLevel level, WrongDoorEntity door, LivingEntity mob) {return door.pass(mob);}

    /// The portal of the door's pair, or null when the door has no pair.
    public static @Nullable PortalLink link(WrongDoorEntity door) {
        // A door without a pair gives null here rather than failing.
        var pair = door.pair();
        return pair == null ? null : pair.portal();
    }

    /// Whether the door would let a mob through right now.
    public static boolean canPass(WrongDoorEntity door) {return door.canPass();}

    /// Whether a mob is currently held at a door.
    public static boolean hanging(LivingEntity mob) {return WrongDoorDart.isHanging(mob);}

    // Door dashes
    public static DashBeats.Stage dashStage(LivingEntity mob) {return DoorDash.stageOf(mob);}

    /// Where a dashing mob was left to stand, or null.
    public static @Nullable Vec3 dashStand(LivingEntity mob) {return DoorDash.standOf(mob);}

    /// Where a dashing mob dives to, or null.
    public static @Nullable Vec3 dashDive(LivingEntity mob) {return DoorDash.diveOf(mob);}

    /// How many dash releases a player has.
    public static int dashReleases(Player player) {return DoorDash.releases(player.getUUID());}

    /// Whether a door dash has taken the player over.
    public static boolean takenOver(Player player) {return DoorDash.takenOver(player);}

    /// The dash's movement speed bonus on a player, or 0 without one.
    public static double dashBoost(Player player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Either the attribute or the BOOST modifier may be absent, and both cases report 0.
        AttributeModifier modifier = speed == null ? null : speed.getModifier(DoorDash.BOOST);
        return modifier == null ? 0 : modifier.amount();
    }

    // Photographs
    public static void turn(ServerLevel level, PhotographEntity photo) {photo.turn(level);}

    public static void tear(ServerLevel level, PhotographEntity photo) {photo.tearOpen(level);}

    /// Turns a photograph into its item and removes the entity.
    public static ItemStack pickUp(ServerLevel level, PhotographEntity photo, Vec3 eye) {
        // The item is built while the entity still exists. The entity is then always discarded,
        // whatever the stack holds.
        var stack = photo.toItem(level, eye);
        photo.discard();
        return stack;
    }

    public static boolean canHang(ServerLevel level, Vec3 where, Direction side) {
        // The spot and the check use the same configured photo size, so the size being tested is
        // the size being placed.
        return PhotographItem.canHang(level, PhotographItem.hangSpot(where, side, CameraDart.get().photoSize.i()), side, CameraDart.get().photoSize.i());
    }

    public static Vec3 hangSpot(Vec3 clicked, Direction face) {return PhotographItem.hangSpot(clicked, face, CameraDart.get().photoSize.i());}

    public static void carriedTick(ItemStack stack, ServerLevel level, Entity holder) {PhotographItem.check(stack, level, holder);}

    public static void wanderNow(PhotographEntity photo) {
        List<Photo.Prisoner> ps = photo.prisoners();
        // Each prisoner is replaced by its next wander, computed with time 0 rather than the
        // level's game time.
        for (int i = 0; i < ps.size(); i++) photo.setPrisoner(i, ps.get(i).nextWander(0L));
    }

    /**
     * This passes the level's current game time, unlike wanderNow.
     */
    public static void wander(ServerLevel level, PhotographEntity photo) {CameraDart.get().wander(level, photo, level.getGameTime());}

    public static @Nullable PhotographEntity neighbour(ServerLevel level, PhotographEntity photo, int direction) {return CameraDart.neighbour(level, photo, direction);}

    /// Fades a photograph out quietly.
    public static void handled(PhotographEntity photo) {photo.fadeOutQuietly();}

    /// Finds a new exit of the given place for the door's pair and reports
    /// whether the door now plans to leave there.
    public static boolean replan(
        ServerLevel level,
        WrongDoorEntity door,
        DoorPlaces.Place place,
        RandomSource random
    ) {
        // No shooter is passed, and the search range is the configured exit range.
        var frame = DoorPlaces.find(level, place, door.frame(), null, WrongDoorDart.get().exitRange.d(), random);
        var pair = door.pair();
        // Evaluation short-circuits, so pair.replan is only called once a frame was found and the
        // door has a pair. The result is true only if the planned exit then points at the
        // requested place.
        return frame != null
            && pair != null
            && pair.replan(new DoorPlaces.Exit(frame, place))
            && door.plannedExit() != null
            && door.plannedExit().place() == place;
    }

    /// Forgets a picture by UUID.
    public static void forget(ServerLevel level, UUID uuid) {
        // This removes the entry for the UUID from this level's PhotoVault only.
        PhotoVault.get(level).remove(uuid);
    }

    /// Places a photo item at the clicked face.
    public static boolean usePhoto(
        ServerLevel level,
        ItemStack stack,
        @Nullable Player hand,
        Vec3 clicked,
        Direction face
    ) {return PhotographItem.placeFor(level, stack, hand, clicked, face);}
}
