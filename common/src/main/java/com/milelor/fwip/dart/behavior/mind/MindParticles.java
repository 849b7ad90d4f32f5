/*
 * Registers thirteen simple particle types for the mind darts as static entries, and maps each
 * constant of the Id enum to its entry. Registration runs when the class is initialized. The empty
 * init method gives MindGroup a call that triggers that initialization at a chosen point in setup.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

/** Particle types of the mind darts. */
public final class MindParticles {
    private MindParticles() {}

    /**
     * Each entry comes from FwipParticles.simple with a lowercase id. The field names match the Id
     * constants one to one.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HALLUCINATION_PUFF = FwipParticles.simple("hallucination_puff");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BERSERK_ANGER = FwipParticles.simple("berserk_anger");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HUNGER_DROOL = FwipParticles.simple("hunger_drool");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> COWARDICE_SWEAT = FwipParticles.simple("cowardice_sweat");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PUPPETEER_STRING = FwipParticles.simple("puppeteer_string");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PACK_LEADER_CROWN = FwipParticles.simple("pack_leader_crown");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SCARECROW_STRAW = FwipParticles.simple("scarecrow_straw");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> VENTRILOQUIST_VOICE = FwipParticles.simple("ventriloquist_voice");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HITCHHIKER_EYE = FwipParticles.simple("hitchhiker_eye");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> AMNESIA_QUESTION = FwipParticles.simple("amnesia_question");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MUTINY_FIST = FwipParticles.simple("mutiny_fist");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MUTINY_STORM = FwipParticles.simple("mutiny_storm");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> HEAD_TURNER_SWIVEL = FwipParticles.simple("head_turner_swivel");

    /** Particle ids; each resolves to the matching particle entry. */
    public enum Id {
        /**
         * These constant names mirror the static fields above. Adding a particle therefore takes a
         * new field, a constant here and a matching case in entry.
         */
        HALLUCINATION_PUFF, BERSERK_ANGER, HUNGER_DROOL, COWARDICE_SWEAT, PUPPETEER_STRING,
        PACK_LEADER_CROWN, SCARECROW_STRAW, VENTRILOQUIST_VOICE, HITCHHIKER_EYE,
        AMNESIA_QUESTION, MUTINY_FIST, MUTINY_STORM, HEAD_TURNER_SWIVEL;

        /**
         * Resolves a constant to its registry entry. Referring to any MindParticles field from
         * here also initializes the outer class, so every entry is registered first.
         */
        public RegistryEntry<ParticleType<?>, SimpleParticleType> entry() {
            // This switch expression has no default branch. If an Id constant is added without a
            // case, the code fails to compile instead of returning nothing at run time.
            return switch (this) {
                case HALLUCINATION_PUFF -> MindParticles.HALLUCINATION_PUFF;
                case BERSERK_ANGER -> MindParticles.BERSERK_ANGER;
                case HUNGER_DROOL -> MindParticles.HUNGER_DROOL;
                case COWARDICE_SWEAT -> MindParticles.COWARDICE_SWEAT;
                case PUPPETEER_STRING -> MindParticles.PUPPETEER_STRING;
                case PACK_LEADER_CROWN -> MindParticles.PACK_LEADER_CROWN;
                case SCARECROW_STRAW -> MindParticles.SCARECROW_STRAW;
                case VENTRILOQUIST_VOICE -> MindParticles.VENTRILOQUIST_VOICE;
                case HITCHHIKER_EYE -> MindParticles.HITCHHIKER_EYE;
                case AMNESIA_QUESTION -> MindParticles.AMNESIA_QUESTION;
                case MUTINY_FIST -> MindParticles.MUTINY_FIST;
                case MUTINY_STORM -> MindParticles.MUTINY_STORM;
                case HEAD_TURNER_SWIVEL -> MindParticles.HEAD_TURNER_SWIVEL;
            };
        }
    }

    /**
     * The body is empty. Calling it loads the class, which runs the static initializers above and
     * so registers all thirteen particles.
     */
    static void init() {}
}
