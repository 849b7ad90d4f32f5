/*
 * Declares the sound events for the perspective, train, wrong door, door dash and camera darts,
 * each held as a static RegistryEntry built by a call to FwipSounds.register with a dotted key.
 * The register calls run during class initialization, in declaration order, so nothing is
 * registered until the class is first loaded. The empty init method exists to trigger that
 * loading, so it has to be called at the point where these sounds should be registered.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/// Sounds for the perspective, train, wrong door and camera darts.
public final class MotionSounds {
    /**
     * The class only holds static constants, so the private constructor keeps it from being
     * instantiated.
     */
    private MotionSounds() {}

    // Perspective portals
    public static final RegistryEntry<SoundEvent, SoundEvent> PERSPECTIVE_MARK = FwipSounds.register("perspective.mark");
    /**
     * The perspective keys share the "perspective." prefix, and the constant names drop nothing
     * but that prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> PERSPECTIVE_GRAB = FwipSounds.register("perspective.grab");
    public static final RegistryEntry<SoundEvent, SoundEvent> PERSPECTIVE_RELEASE = FwipSounds.register("perspective.release");
    public static final RegistryEntry<SoundEvent, SoundEvent> PERSPECTIVE_RESTORE = FwipSounds.register("perspective.restore");

    // Perspective train
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_CHUFF = FwipSounds.register("train.chuff");
    /**
     * The train keys use a "train." prefix, separate from the perspective ones, even though the
     * comment above groups them under the perspective train.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_WHISTLE = FwipSounds.register("train.whistle");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_COUPLE = FwipSounds.register("train.couple");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_DERAIL = FwipSounds.register("train.derail");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_STOP = FwipSounds.register("train.stop");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_MARKER = FwipSounds.register("train.marker");
    /**
     * The marker pass key is "train.marker_pass", which is distinct from the "train.marker" key
     * above it.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAIN_MARKER_PASS = FwipSounds.register("train.marker_pass");

    // Wrong doors
    public static final RegistryEntry<SoundEvent, SoundEvent> DOOR_PAINT = FwipSounds.register("wrong_door.paint");
    /**
     * The wrong door constants are named DOOR_ and TRAPDOOR_, but their keys all sit under the
     * "wrong_door." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> DOOR_OPEN = FwipSounds.register("wrong_door.open");
    public static final RegistryEntry<SoundEvent, SoundEvent> DOOR_SLAM = FwipSounds.register("wrong_door.slam");
    public static final RegistryEntry<SoundEvent, SoundEvent> DOOR_FADE = FwipSounds.register("wrong_door.fade");
    public static final RegistryEntry<SoundEvent, SoundEvent> DOOR_GULP = FwipSounds.register("wrong_door.gulp");
    /**
     * The trapdoor sounds keep the "wrong_door." prefix and only mark the trapdoor in the key's
     * second part.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAPDOOR_OPEN = FwipSounds.register("wrong_door.trapdoor_open");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRAPDOOR_SHUT = FwipSounds.register("wrong_door.trapdoor_shut");

    // Door dashes
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_STARTLE = FwipSounds.register("wrong_door.startle");
    /**
     * The dash constants also register under "wrong_door.", so their keys sit beside the door
     * sounds rather than under a dash prefix of their own.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_LOOK = FwipSounds.register("wrong_door.look");
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_PUZZLED = FwipSounds.register("wrong_door.puzzled");
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_DOUBLE_TAKE = FwipSounds.register("wrong_door.double_take");
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_REV = FwipSounds.register("wrong_door.rev");
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_ZOOM = FwipSounds.register("wrong_door.zoom");
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_SKID = FwipSounds.register("wrong_door.skid");
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_FLING = FwipSounds.register("wrong_door.fling");
    /**
     * This is the last dash key, and, like every dash key, it is named by its action alone after
     * the shared prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> DASH_DIVE = FwipSounds.register("wrong_door.dive");

    // Photographs
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_SHUTTER = FwipSounds.register("camera.shutter");
    /**
     * The photograph sounds use the "camera." prefix, while the comment above groups them as
     * photographs.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_DEVELOP = FwipSounds.register("camera.develop");
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_ROTATE = FwipSounds.register("camera.rotate");
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_TEAR = FwipSounds.register("camera.tear");
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_PICKUP = FwipSounds.register("camera.pickup");
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_HANG = FwipSounds.register("camera.hang");
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_FADE = FwipSounds.register("camera.fade");
    /**
     * This is the last field, so its register call is also the last one made when the class
     * initializes.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> CAMERA_WANDER = FwipSounds.register("camera.wander");

    /// Loads the class so the sounds above get registered.
    static void init() {}
}
