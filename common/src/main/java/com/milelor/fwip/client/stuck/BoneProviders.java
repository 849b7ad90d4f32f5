package com.milelor.fwip.client.stuck;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.stuck.BodyPart;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Registry of bone providers and attachment sources, so entities with their own bone systems can
 * carry stuck darts on named bones.
 */
public final class BoneProviders {
    private BoneProviders() {}

    /** A mob's usable bones, keyed by bone name as the model defines it. */
    public interface EntityBones {
        /** Every mapped bone name. */
        List<String> boneNames();
        /** Bone for a body part, or null when the model has none. */
        @Nullable
        String boneFor(BodyPart part);
        /** Nearest mapped bone to a wound in the host's local frame. */
        @Nullable
        Vec3 bonePosition(String bone);
        /** Transform that attaches a dart with the given tip and direction to {@code bone}; null when
         *  it cannot be resolved. */
        @Nullable
        Matrix4f attachTransform(String bone, Vec3 tip, Vec3 dir);
        /** Nearest mapped bone to a point in the host's local frame. */
        @Nullable
        String nearestBone(Vec3 woundLocal);
    }

    /** Resolves bones for an entity, or null when this provider doesn't handle the entity.
     *  Providers are consulted in registration order. */
    public interface Provider {
        /** Identifier of the provider. */
        String id();
        @Nullable
        EntityBones bones(Entity entity);
    }

    /**
     * Copy-on-write lists, so a register call while another thread loops over a list neither
     * throws nor changes that loop. Every add copies the whole list.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final List<AttachmentSource> SOURCES = new CopyOnWriteArrayList<>();

    /**
     * There is no duplicate check. Registering the same provider twice makes find consult it
     * twice.
     */
    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /** Geometry attached to a named bone, submitted in that bone's space. */
    public interface Attachment {
        String bone();
        void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay);
    }

    /** Produces the attachments for one host's current bones. */
    public interface AttachmentSource {
        void collect(Entity entity, EntityBones bones, float partialTick, Consumer<Attachment> out);
    }

    /** Every registered attachment source, in registration order. */
    public static List<AttachmentSource> attachmentSources() {
        // This is the live registry list, not a copy. Callers see later additions, and an add made
        // through it registers a source.
        return SOURCES;
    }

    /** Registers an attachment source. */
    public static void addAttachmentSource(AttachmentSource source) {
        SOURCES.add(source);
    }

    /**
     * A cheap test that needs no entity, unlike find.
     */
    public static boolean any() {
        return !PROVIDERS.isEmpty();
    }

    /** Bones from the first provider that handles the entity; null when none does. */
    @Nullable
    public static EntityBones find(Entity entity) {
        // The first non-null answer wins, so a provider registered earlier hides any later one
        // that would also claim the entity.
        for (int i = 0; i < PROVIDERS.size(); i++) {
            EntityBones b = PROVIDERS.get(i).bones(entity);
            if (b != null) return b;
        }
        return null;
    }

    /** Bone name aliases per body part. Normalised keys (lowercase, separators stripped). */
    public static final Map<BodyPart, List<String>> NAMES = new EnumMap<>(BodyPart.class);

    static {
        // Entries are matched against normalize output, so they must be lowercase and free of
        // separators. "Neck_2" matches "neck2". "leftwing" and "rightwing" appear under both an
        // arm and a wing, so a bone with that name serves either part.
        NAMES.put(BodyPart.HEAD, List.of("head", "skull", "headpivot", "headbone", "neck",
                "neck2", "beak", "jaw"));
        NAMES.put(BodyPart.BODY, List.of("body", "torso", "chest", "upperbody", "mainbody", "bodypivot",
                "belly", "shell", "spine", "hips", "pelvis", "root", "main"));
        NAMES.put(BodyPart.LEFT_ARM, List.of("leftarm", "armleft", "larm", "arml", "leftforearm",
                "lefthand", "leftupperarm", "leftfrontleg", "frontleftleg", "leftforeleg",
                "legfrontleft", "leftwing", "leftfin"));
        NAMES.put(BodyPart.RIGHT_ARM, List.of("rightarm", "armright", "rarm", "armr", "rightforearm",
                "righthand", "rightupperarm", "rightfrontleg", "frontrightleg", "rightforeleg",
                "legfrontright", "rightwing", "rightfin"));
        NAMES.put(BodyPart.LEFT_LEG, List.of("leftleg", "legleft", "lleg", "legl", "lefthindleg",
                "hindleftleg", "leftbackleg", "backleftleg", "legbackleft", "leftthigh", "leftfoot"));
        NAMES.put(BodyPart.RIGHT_LEG, List.of("rightleg", "legright", "rleg", "legr", "righthindleg",
                "hindrightleg", "rightbackleg", "backrightleg", "legbackright", "rightthigh", "rightfoot"));
        NAMES.put(BodyPart.TAIL, List.of("tail", "tail1", "tailbase", "tail0", "tailfin", "tailroot"));
        NAMES.put(BodyPart.LEFT_WING, List.of("leftwing", "wingleft", "lwing", "leftwingbase", "wingl"));
        NAMES.put(BodyPart.RIGHT_WING, List.of("rightwing", "wingright", "rwing", "rightwingbase", "wingr"));
        // ROOT never aliases — a dart on ROOT binds by nearest mesh bone.
        NAMES.put(BodyPart.ROOT, List.of());
    }

    /** Lowercase form with `_`, `-`, `.` and spaces stripped. */
    public static String normalize(String name) {
        // For example, "Left_Arm" becomes "leftarm" and "head.pivot" becomes "headpivot". An empty
        // name gives an empty result.
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_' || c == '-' || c == '.' || c == ' ') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }
}
