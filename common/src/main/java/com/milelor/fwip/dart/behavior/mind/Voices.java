package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.DartDataManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Voice book for the Ventriloquist Dart.
 *
 * <h2>Two sources, one answer</h2>
 * A voice belongs to one entity type. Besides a small {@linkplain #curated() curated}
 * set (so config can name voices like {@code creeper_hiss}), any registered
 * entity type can become a voice: its sounds are read once off a throwaway
 * instance and then cached.
 *
 * <h2>The encoded int</h2>
 * A voice is stored and synced as an int code. Codes below 1000 are the
 * curated voices, numbered from 1; {@code 1000 + rawId} stands for the entity
 * type with that raw registry id. Zero means no voice.
 */
public final class Voices {
    private Voices() {}

    /** Which slot of an entity's sounds an event belongs to. */
    public enum Category { AMBIENT, HURT, DEATH, ATTACK, STEP }

    /** One borrowed voice: an entity type's five sound slots. Any slot may be null. */
    public record Voice(String id, EntityType<?> type, int code,
                        @Nullable SoundEvent ambient,
                        @Nullable SoundEvent hurt,
                        @Nullable SoundEvent death,
                        @Nullable SoundEvent attack,
                        @Nullable SoundEvent step) {

        /** The sound for a slot; an empty slot falls back to a related one of the same voice. */
        public @Nullable SoundEvent get(Category c) {
            // The fallbacks are ambient and hurt standing in for each other, death trying hurt
            // then ambient, and attack trying ambient then hurt. A slot is null only when all its
            // choices are null.
            SoundEvent s = switch (c) {
                case AMBIENT -> ambient;
                case HURT    -> hurt;
                case DEATH   -> death;
                case ATTACK  -> attack;
                case STEP    -> step;
            };
            if (s != null) return s;
            return switch (c) {
                case AMBIENT -> hurt;
                case HURT    -> ambient;
                case DEATH   -> hurt != null ? hurt : ambient;
                case ATTACK  -> ambient != null ? ambient : hurt;
                case STEP    -> null;       // no step sound to borrow
            };
        }
    }

    /** id, entity type, and the vanilla sound paths that voice this type. */
    private record Curated(String id, EntityType<?> type, String ambient, String hurt,
                           String death, String attack, @Nullable String step) {}

    /**
     * Codes are list position + 1 (creeper_hiss 1 through enderman_scream 8), and they are stored
     * in saved state and synced. Reordering or inserting entries remaps existing codes. The list
     * must stay under 999 entries.
     */
    private static final List<Curated> CURATED_DEFS = List.of(
        new Curated("creeper_hiss",     EntityTypes.CREEPER, "entity.creeper.primed", "entity.creeper.hurt", "entity.creeper.death", "entity.creeper.primed", null),
        new Curated("ghast_wail",       EntityTypes.GHAST, "entity.ghast.ambient", "entity.ghast.scream", "entity.ghast.death", "entity.ghast.warn", null),
        new Curated("wolf_growl",       EntityTypes.WOLF, "entity.wolf.growl", "entity.wolf.hurt", "entity.wolf.death", "entity.wolf.growl", "entity.wolf.step"),
        new Curated("cat_meow",         EntityTypes.CAT, "entity.cat.ambient", "entity.cat.hurt", "entity.cat.death", "entity.cat.hiss", null),
        new Curated("goat_scream",      EntityTypes.GOAT, "entity.goat.screaming.ambient", "entity.goat.screaming.hurt", "entity.goat.screaming.death", "entity.goat.screaming.ram_impact", "entity.goat.step"),
        new Curated("warden_heartbeat", EntityTypes.WARDEN, "entity.warden.heartbeat", "entity.warden.hurt", "entity.warden.death", "entity.warden.attack_impact", "entity.warden.step"),
        new Curated("frog_croak",       EntityTypes.FROG, "entity.frog.ambient", "entity.frog.hurt", "entity.frog.death", "entity.frog.tongue", "entity.frog.step"),
        new Curated("enderman_scream",  EntityTypes.ENDERMAN, "entity.enderman.scream", "entity.enderman.hurt", "entity.enderman.death", "entity.enderman.stare", null));

    private static volatile @Nullable Map<String, Voice> curated;

    /** Curated voices, built once: codes in declaration order starting at 1, sounds resolved at first use. */
    public static Map<String, Voice> curated() {
        // Threads racing here may each build a map. Both hold equal voices and codes, and the last
        // write wins.
        Map<String, Voice> c = curated;
        if (c == null) {
            Map<String, Voice> m = new LinkedHashMap<>();
            int code = 1;
            for (Curated d : CURATED_DEFS) {
                m.put(d.id(), new Voice(d.id(), d.type(), code++,
                    sound(d.ambient()), sound(d.hurt()), sound(d.death()), sound(d.attack()),
                    d.step() == null ? null : sound(d.step())));
            }
            c = m;
            curated = m;
        }
        return c;
    }

    private static @Nullable SoundEvent sound(String path) {
        // A sound path missing from the registry leaves that slot null rather than failing.
        return BuiltInRegistries.SOUND_EVENT.getOptional(Identifier.withDefaultNamespace(path)).orElse(null);
    }

    public static @Nullable Voice byId(String id) { return curated().get(id); }

    /**
     * The voice of an entity type — curated book first, otherwise read off the
     * type once and cached.
     */
    public static @Nullable Voice ofType(Level level, EntityType<?> type) {
        // Curated voices win for their type. A wolf therefore always resolves to wolf_growl with
        // code 3, even from a 1000 + rawId code.
        for (Voice v : curated().values()) if (v.type() == type) return v;
        Voice cached = DYNAMIC.get(type);
        if (cached != null) return cached;
        Voice v = read(level, type);
        // Failed reads are not cached, so each later lookup of that type builds a new probe.
        if (v != null) DYNAMIC.put(type, v);
        return v;
    }

    private static final Map<EntityType<?>, Voice> DYNAMIC = new ConcurrentHashMap<>();

    /**
     * Reads an entity type's voice off a throwaway instance. Ambient (mobs
     * only), hurt and death come from the entity's own sound methods; step and
     * attack are <em>captured</em> by calling the entity's play methods while
     * {@link #capture} is open.
     *
     * <p>The instance is discarded afterwards.
     */
    private static @Nullable Voice read(Level level, EntityType<?> type) {
        Entity probe;
        try {
            // create() may return null; the instanceof test below handles that along with
            // non-living types.
            probe = type.create(level, EntitySpawnReason.LOAD);
        } catch (RuntimeException ex) {
            Fwip.LOGGER.debug("Ventriloquist: could not create {} to read its voice: {}", type, ex.toString());
            return null;
        }
        if (!(probe instanceof LivingEntity le)) {
            if (probe != null) probe.discard();
            return null;
        }
        try {
            // Only mobs have an ambient sound; other living entities leave that slot null.
            SoundEvent ambient = le instanceof net.minecraft.world.entity.Mob m
                ? ((com.milelor.fwip.mixin.mind.MobVoiceInvoker) m).fwip$ambientSound() : null;
            SoundEvent hurt = ((com.milelor.fwip.mixin.mind.LivingEntityVoiceInvoker) le)
                .fwip$hurtSound(level.damageSources().generic());
            SoundEvent death = ((com.milelor.fwip.mixin.mind.LivingEntityVoiceInvoker) le).fwip$deathSound();

            // Capture the step sound on a grass block. If it is just the
            // grass block's own step sound, it is not the mob's voice.
            SoundEvent[] stepBox = new SoundEvent[1];
            // While the box is set, capture() swallows the sound the play method emits. The
            // finally clears it even if playing throws, so later sounds on this thread are heard
            // normally.
            CAPTURE.set(stepBox);
            try {
                ((com.milelor.fwip.mixin.mind.EntityVoiceInvoker) le)
                    .fwip$playStepSound(net.minecraft.core.BlockPos.ZERO, net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState());
            } finally {
                CAPTURE.remove();
            }
            SoundEvent step = stepBox[0];
            // A mob that plays the block's own step sound would otherwise capture the grass step
            // as its voice. An identity match means the mob has no step voice.
            if (step != null && step == net.minecraft.world.level.block.Blocks.GRASS_BLOCK
                    .defaultBlockState().getSoundType().getStepSound()) step = null;

            SoundEvent[] attackBox = new SoundEvent[1];
            CAPTURE.set(attackBox);
            try {
                ((com.milelor.fwip.mixin.mind.LivingEntityVoiceInvoker) le).fwip$playAttackSound();
            } finally {
                CAPTURE.remove();
            }

            // The raw id is a registry position, so a stored dynamic code names whatever type
            // holds that position in the current registry.
            int code = 1000 + BuiltInRegistries.ENTITY_TYPE.getId(type);
            return new Voice(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(), type, code,
                ambient, hurt, death, attackBox[0], step);
        } catch (RuntimeException ex) {
            // A type whose sounds cannot be read has no voice.
            Fwip.LOGGER.debug("Ventriloquist: could not read the voice of {}: {}", type, ex.toString());
            return null;
        } finally {
            // Runs on every exit, including the return above and any thrown exception.
            probe.discard();
        }
    }

    /**
     * The capture hook for the sound being played. While a {@link #read} has a
     * capture open on this thread, the first sound is kept and {@code true} is
     * returned; otherwise {@code false} and the sound passes through.
     */
    private static final ThreadLocal<SoundEvent[]> CAPTURE = new ThreadLocal<>();

    public static boolean capture(SoundEvent sound) {
        SoundEvent[] box = CAPTURE.get();
        if (box == null) return false;
        // Only the first sound is kept, but later ones during the capture are swallowed too.
        if (box[0] == null) box[0] = sound;
        return true;
    }

    /**
     * Code → voice. {@code < 1000} is the curated book; {@code >= 1000} is
     * {@code 1000 + rawId} of an entity type. Zero or less is no voice.
     */
    public static @Nullable Voice fromCode(Level level, int code) {
        // Zero and negative codes never name a voice.
        if (code <= 0) return null;
        if (code < 1000) {
            for (Voice v : curated().values()) if (v.code() == code) return v;
            return null;
        }
        // An id past the registry's end yields null.
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.byId(code - 1000);
        // A type with a curated voice returns that voice, whose code differs from the one passed
        // in.
        return t == null ? null : ofType(level, t);
    }

    /**
     * Name → voice, for anvil-named darts and configured pool entries: curated
     * ids, registry ids and paths, and display names, in that order.
     */
    public static @Nullable Voice resolveName(ServerLevel level, String raw) {
        // For example, "Wolf Growl" matches curated wolf_growl, "Cave Spider" parses as
        // minecraft:cave_spider, and an id with a colon keeps its own namespace.
        String name = raw.strip();
        if (name.isEmpty()) return null;
        String lower = name.toLowerCase(java.util.Locale.ROOT);

        Voice cv = curated().get(lower.replace(' ', '_'));
        if (cv != null) return cv;

        String asId = lower.replace(' ', '_');
        // If the text is not a valid identifier, tryParse returns null and only the registry scan
        // below is tried.
        Identifier id = Identifier.tryParse(asId.contains(":") ? asId : "minecraft:" + asId);
        if (id != null) {
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (t != null) {
                Voice v = ofType(level, t);
                if (v != null) return v;
            }
        }
        // The scan matches a path in any namespace, or a display name ignoring case. The first
        // match in registry order with a readable voice wins.
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(t);
            if (key.getPath().equals(asId)
                    || t.getDescription().getString().equalsIgnoreCase(name)) {
                Voice v = ofType(level, t);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Looks up the voice code on the client; installed by client code. Without
     * it, clients see no voices.
     */
    public static volatile @Nullable ToIntFunction<Entity> clientLookup;

    /**
     * The voice an entity is currently speaking with, on either side. The
     * server reads the entity's visual code; the client asks {@link #clientLookup}.
     */
    public static @Nullable Voice voiceOf(Entity e) {
        if (!(e instanceof LivingEntity l)) return null;
        int code;
        if (e.level().isClientSide()) {
            ToIntFunction<Entity> f = clientLookup;
            if (f == null) return null;
            code = f.applyAsInt(e);
        } else {
            // Every sound that passes has to ask, so the common case is a
            // counter check: with no voices borrowed the visual is not
            // consulted at all.
            if (VentriloquistDart.activeCount() == 0) return null;
            code = DartDataManager.visual(l, VentriloquistDart.VISUAL);
        }
        if (code == 0) return null;
        return fromCode(e.level(), code);
    }

    /**
     * The event a voiced entity actually speaks with; on the server each swap
     * cues the mouth ripple. For players only steps and hurt sounds are
     * swapped; their other sounds stay their own.
     */
    public static @Nullable SoundEvent map(Entity e, Category c, @Nullable SoundEvent original) {
        // A missing original passes through except for attack, where a voice can supply a sound
        // the body never had.
        if (original == null && c != Category.ATTACK) return original;
        Voice v = voiceOf(e);
        if (v == null) return original;
        // Players keep everything except steps and hurt sounds.
        if (e instanceof Player && c != Category.STEP && c != Category.HURT) return original;
        SoundEvent s = v.get(c);
        if (s == null) return original;
        if (!e.level().isClientSide()) VentriloquistDart.spoke(e);
        return s;
    }

    /**
     * Plays a borrowed voice's footstep in place of the body's own. A voice
     * without a step sound plays a quiet ambient cue instead, only on
     * alternating four-tick stretches.
     *
     * <p>Returns whether the body's own step should be withheld (always, once a
     * voice is borrowed).
     */
    public static boolean playStep(Entity e) {
        Voice v = voiceOf(e);
        if (v == null) return false;
        SoundEvent step = v.get(Category.STEP);
        // Borrowed steps play quietly at 0.15 volume, so the body does not sound louder than
        // usual.
        if (step != null) e.playSound(step, 0.15F, 1.0F);
        else {
            SoundEvent amb = v.get(Category.AMBIENT);
            // Integer division gives four-tick stretches: tickCount 0–3 may play, 4–7 stay silent,
            // 8–11 may play, and so on.
            if (amb != null && (e.tickCount / 4) % 2 == 0) {
                e.playSound(amb, 0.3F, 1.2F);
            }
        }
        // Returns true even when nothing was played, so a voiced body with no usable sound walks
        // silently.
        return true;
    }

    /**
     * Swaps other sounds of a voiced non-player body: any event under the
     * body's own {@code entity.<type>.} path, except steps, swimming and
     * splashes, is replaced by the borrowed voice's attack sound.
     */
    public static SoundEvent mapOther(Entity e, SoundEvent sound) {
        // Players and non-living entities never have these sounds swapped.
        if (e instanceof Player || !(e instanceof LivingEntity)) return sound;
        Voice v = voiceOf(e);
        if (v == null) return sound;
        Identifier sid = BuiltInRegistries.SOUND_EVENT.getKey(sound);
        Identifier tid = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        if (sid == null || tid == null) return sound;
        // For a zombie the prefix is "entity.zombie.". The namespace must match as well, so a
        // same-named path from another namespace is left alone.
        String own = "entity." + tid.getPath() + ".";
        if (!sid.getNamespace().equals(tid.getNamespace()) || !sid.getPath().startsWith(own)) {
            return sound; // not one of the body's own sounds — leave it.
        }
        // The body's own footfall, swimming and splashes keep their sound.
        if (sid.getPath().endsWith(".step") || sid.getPath().contains("swim")
                || sid.getPath().contains("splash")) {
            return sound;
        }
        // Attack falls back to ambient and then hurt through Voice.get, so most voices have
        // something to play.
        SoundEvent s = v.get(Category.ATTACK);
        if (s == null) return sound;
        if (!e.level().isClientSide()) VentriloquistDart.spoke(e);
        return s;
    }
}
