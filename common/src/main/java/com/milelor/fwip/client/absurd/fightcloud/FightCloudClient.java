/*
 * Registers the fight cloud's client renderer, particles, HUD layer and effect handlers, then
 * keeps one view per cloud entity id holding fighter looks, pokes, stars and a scuffle sound.
 * Roster payloads replace a view's looks, the cloud's client tick rolls it and schedules pokes,
 * flybys and sound, and effect payloads add comic stars and aimed pokes. A client tick prunes
 * views and squash-stretch entries whose entities are gone, and while the local player is inside a
 * cloud it forces the third-person back camera and pulls the player toward the centre, restoring
 * the saved camera afterwards. Model hooks reshape bodies that are limp, dazed or newly pulled
 * into a forming cloud. All state is static, shared by every cloud, and cleared on logout or when
 * the level goes away.
 */
package com.milelor.fwip.client.absurd.fightcloud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloud;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudRosterPayload;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.stuck.BodyPart;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Client side of the Fight Cloud: fighter looks poking parts out of the cloud,
 * comic-strip stars, the brawl body postures (dazed, limp, formation
 * squash-stretch), the particles, the third-person camera and the hover inside.
 */
public final class FightCloudClient {
    private FightCloudClient() {}

    /**
     * Besides registering renderers and providers, this assigns handlers to static fields of the
     * shared dart classes, so the roster payload, the cloud's client tick and the blocked check
     * all route into this class.
     */
    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerEntityRenderer(FightCloudDart.CLOUD, FightCloudRenderer::new);
        hooks.registerParticleProvider(FightCloudDart.SPIRAL, FightCloudParticles.SpiralProvider::new);
        hooks.registerParticleProvider(FightCloudDart.TOOTH, FightCloudParticles.DebrisProvider::new);
        hooks.registerParticleProvider(FightCloudDart.BONE, FightCloudParticles.DebrisProvider::new);
        hooks.addLayerToEveryLivingRenderer(DazedLayer::create);
        hooks.registerHudLayer(Fwip.id("fight_cloud"), FightCloudHud::render);

        FightCloudRosterPayload.clientHandler = FightCloudClient::roster;
        FightCloud.clientTick = FightCloudClient::cloudTick;
        // Blocked while inside a cloud, dazed or limp.
        FightCloudDart.clientBlocked = p ->
                ClientState.visual(p, "fwip:fight_cloud") != 0
                        || ClientState.visual(p, "fwip:fight_dazed") != 0
                        || ClientState.visual(p, "fwip:fight_limp") != 0;

        ClientFx.register(FightCloud.FX_HIT, FightCloudClient::onHit);
        ClientFx.register(FightCloud.FX_BOOF, (level, fx) ->
                star(fx.entityA(), fx.pos(), "fwip.comic.boof", 2, 1.7f));
        ClientFx.register(FightCloud.FX_MUNCH, FightCloudClient::onMunch);
        ClientFx.register(FightCloud.FX_GRAB, FightCloudClient::onGrab);
        ClientFx.register(FightCloud.FX_SPROING, (level, fx) ->
                star(fx.entityA(), fx.pos().add(0, 1.4, 0), "fwip.comic.sproing", 3, 1.3f));
        ClientFx.register(FightCloud.FX_KNOCKOUT, FightCloudClient::onKnockout);
        ClientFx.register(FightCloud.FX_POP, (level, fx) -> dustPop(level, fx.pos()));
        // No client effect for a potion.
        ClientFx.register(FightCloud.FX_POTION, (level, fx) -> {});

        FwipClient.onClientTick(FightCloudClient::tick);
        FwipClient.onLogout(FightCloudClient::clear);
        // Whole-body postures: limp tumble, dazed reel, formation squash-stretch.
        ModelPoseHooks.addBodyTransform(FightCloudClient::bodyTransform);
        // Limp limbs flail.
        ModelPoseHooks.addPartPose(FightCloudClient::partPose);
        FightCloudSelfTest.init();
    }

    /**
     * Each view's scuffle sound is ended before the map is emptied, since afterwards nothing would
     * reach it; the camera is put back only if one was saved.
     */
    static void clear() {
        for (CloudView v : VIEWS.values())
            if (v.sound != null) v.sound.end();
        VIEWS.clear();
        YANKED.clear();
        restoreCamera(Minecraft.getInstance());
    }

    // ---- per-cloud view state (everything keyed by the cloud's network id) ----

    static final class CloudView {
        final int id;
        final List<FighterLooks.Look> looks = new ArrayList<>();
        final List<Poke> pokes = new ArrayList<>();
        final List<Star> stars = new ArrayList<>();
        /**
         * Game times at which the next poke, flyby and debris are due; they start at 0, so the
         * first poke and flyby fire on the first brawling tick.
         */
        long nextPoke, nextFlyby, nextDebris;
        /**
         * Created lazily by cloudTick and replaced whenever it has stopped.
         */
        @Nullable ScuffleSound sound;
        @Nullable PuffLayout layout;

        CloudView(int id) { this.id = id; }

        /**
         * Only the low eight bits of each look's slot are compared, which matches the 8-bit
         * attacker and victim fields unpacked in onHit.
         */
        FighterLooks.@Nullable Look bySlot(int slot) {
            for (FighterLooks.Look l : looks) if ((l.slot & 0xff) == slot) return l;
            return null;
        }
    }

    /** One active poke: THIS look's part, shoved along the outward normal. */
    static final class Poke {
        final FighterLooks.Look look;
        final FighterLooks.@Nullable Part part; // null = fallback look without parts
        /**
         * weaponOnly marks a weapon swing, flyby a sideways arm past the camera, punch an aimed
         * hit from an effect or a flyby.
         */
        final boolean weaponOnly, flyby, punch;
        final Vector3f normal;
        final float roll;
        /**
         * start is the game tick the poke began; length is its duration in ticks, after which
         * cloudTick drops it.
         */
        final long start;
        final int length;
        final float seed;

        Poke(FighterLooks.Look look, FighterLooks.@Nullable Part part, boolean weaponOnly, boolean flyby,
             boolean punch, Vector3f normal, float roll, long start, int length, float seed) {
            this.look = look;
            this.part = part;
            this.weaponOnly = weaponOnly;
            this.flyby = flyby;
            this.punch = punch;
            this.normal = normal;
            this.roll = roll;
            this.start = start;
            this.length = length;
            this.seed = seed;
        }

        /**
         * Fraction of the poke elapsed, counting the partial tick and clamped to 0..1; the length
         * floor of 1 avoids dividing by zero. Example: start 100, now 103, pt 0.5, length 7 gives
         * 3.5 / 7 = 0.5.
         */
        float progress(long now, float pt) {
            return Mth.clamp((now - start + pt) / Math.max(1, length), 0f, 1f);
        }
    }

    /** One comic-strip star. */
    record Star(double x, double y, double z, String word, int shape, long start, int life, float size) {}

    // ---- synced inputs ----

    private static void roster(FightCloudRosterPayload p) {
        CloudView v = view(p.cloud());
        // The previous looks are copied before clearing so that matching Look objects, with
        // whatever they have already built, can be reused instead of rebuilt.
        List<FighterLooks.Look> old = new ArrayList<>(v.looks);
        v.looks.clear();
        ClientLevel level = Minecraft.getInstance().level;
        // Formation is read from the loaded entity; if the cloud is not loaded, no squash-stretch
        // starts.
        boolean forming = level != null && level.getEntity(p.cloud()) instanceof FightCloud c
                && c.phase() == FightCloud.FORMING;
        long now = now();
        for (FightCloudRosterPayload.Entry e : p.fighters()) {
            FighterLooks.Look keep = null;
            for (FighterLooks.Look o : old)
                if (o.slot == e.slot() && o.liveId == e.liveId() && (o.data == null) == e.data().isEmpty()) { keep = o; break; }
            if (keep == null) keep = new FighterLooks.Look(e);
            // A changed weapon is swapped onto the reused look and flagged dirty rather than
            // forcing a new look.
            if (!ItemStack.matches(keep.weapon, e.weapon())) {
                keep.weapon = e.weapon();
                keep.weaponDirty = true;
            }
            v.looks.add(keep);
            // A live fighter first seen during formation starts its squash-stretch now.
            if (forming && e.liveId() >= 0 && !YANKED.containsKey(e.liveId()))
                YANKED.put(e.liveId(), now);
        }
        // Outside formation, the squash-stretch of every live fighter in the previous roster is
        // cancelled at once.
        if (!forming)
            for (FighterLooks.Look o : old)
                if (o.liveId >= 0) YANKED.remove(o.liveId);
        // Drop pokes of looks that left the roster.
        v.pokes.removeIf(k -> !v.looks.contains(k.look));
    }

    private static void cloudTick(FightCloud cloud) {
        // Roll the cloud along its horizontal movement.
        cloud.rollO = cloud.roll;
        // The roll axis is the horizontal perpendicular to the motion, and the angle grows by
        // distance over radius, as for a ball rolling without slipping. Example: moving 0.3 blocks
        // with radius 1.5 adds 0.2 radians; moving along +x gives axis (0, -1). The 1e-4 threshold
        // keeps the last axis while still and avoids dividing by zero.
        double dx = cloud.getX() - cloud.xo, dz = cloud.getZ() - cloud.zo;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 1e-4) {
            cloud.rollAxisX = (float) (dz / dist);
            cloud.rollAxisZ = (float) (-dx / dist);
            cloud.roll += (float) (dist / Math.max(0.5f, cloud.radius()));
        }
        CloudView v = view(cloud.getId());
        long now = cloud.level().getGameTime();
        // Looks are built lazily here, on the first tick after they arrive in a roster.
        for (FighterLooks.Look l : v.looks) if (!l.built) FighterLooks.build(l);
        // Pokes expire after their length and stars after their life, both counted in game ticks.
        v.pokes.removeIf(p -> now - p.start > p.length);
        v.stars.removeIf(s -> now - s.start > s.life);
        FightCloudDart cfg = FightCloudDart.get();
        if (cloud.phase() == FightCloud.BRAWLING && cfg != null) {
            if (now >= v.nextPoke) {
                spawnPoke(v, cloud, now, null, null, false);
                // The interval is drawn from min..max inclusive, with max raised to at least min
                // so the nextInt bound stays positive. Example: min 5, max 9 gives 5 + nextInt(5),
                // so 5 to 9 ticks.
                int min = Math.max(1, cfg.pokeEveryMin.i()), max = Math.max(min, cfg.pokeEveryMax.i());
                v.nextPoke = now + min + RANDOM.nextInt(max - min + 1);
            }
            // Flybys only for the local player inside this cloud.
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null && ClientState.visual(p, "fwip:fight_cloud") == cloud.getId() && now >= v.nextFlyby) {
                spawnFlyby(v, now);
                // Flybys repeat every 8 to 21 ticks.
                v.nextFlyby = now + 8 + RANDOM.nextInt(14);
            }
            // Restarting a stopped sound keeps the scuffle audible for as long as the cloud
            // brawls.
            if (v.sound == null || v.sound.isStopped()) {
                v.sound = new ScuffleSound(cloud);
                Minecraft.getInstance().getSoundManager().play(v.sound);
            }
        }
    }

    /** Spawns one poke; {@code at} points it, otherwise a random normal turned toward the viewer. */
    static void spawnPoke(CloudView v, FightCloud cloud, long now, FighterLooks.@Nullable Look who,
                          @Nullable Vector3f at, boolean punch) {
        FightCloudDart cfg = FightCloudDart.get();
        if (cfg == null) return;
        // Only drawable looks can poke; with none, nothing spawns.
        List<FighterLooks.Look> ok = new ArrayList<>();
        for (FighterLooks.Look l : v.looks) if (l.drawable()) ok.add(l);
        if (ok.isEmpty()) return;
        // A requested look is used only if drawable; otherwise a random drawable look stands in.
        FighterLooks.Look look = who != null && who.drawable() ? who : ok.get(RANDOM.nextInt(ok.size()));
        int min = Math.max(1, cfg.pokeLengthMin.i()), max = Math.max(min, cfg.pokeLengthMax.i());
        int length = min + RANDOM.nextInt(max - min + 1);
        // An aim vector is copied before normalizing so the caller's vector is left untouched.
        Vector3f n = at != null ? new Vector3f(at).normalize() : towardViewer(randomNormal(), cloud);
        float roll = RANDOM.nextFloat() * (float) (Math.PI * 2);
        // Fallback looks carry no parts, so their poke has a null part and never a weapon.
        if (look.fallback()) {
            v.pokes.add(new Poke(look, null, false, false, punch, n, roll, now, length, RANDOM.nextFloat()));
            return;
        }
        // Weapon swings need a weapon, are never punches, and happen with the configured chance.
        boolean weapon = !look.weapon.isEmpty() && !punch && RANDOM.nextFloat() < cfg.weaponSwingChance.d();
        if (weapon) {
            v.pokes.add(new Poke(look, look.pick(FighterLooks.Kind.ARM, RANDOM), true, false, false, n, roll,
                    now, length, RANDOM.nextFloat()));
            return;
        }
        // Punches use an arm 70% of the time and a leg otherwise, falling back to the weighted
        // pick when the look lacks that kind.
        FighterLooks.Part part = punch ? look.pick(RANDOM.nextFloat() < 0.7f ? FighterLooks.Kind.ARM : FighterLooks.Kind.LEG, RANDOM) : null;
        if (part == null) part = pickPart(look);
        // A look with no parts at all produces no poke.
        if (part == null) return;
        v.pokes.add(new Poke(look, part, false, false, punch, n, roll, now, length, RANDOM.nextFloat()));
        // Half of head pokes also emit a spiral particle just outside the shell, at 1.05 radius
        // along the normal and 0.3 higher.
        if (part.kind == FighterLooks.Kind.HEAD && RANDOM.nextFloat() < 0.5f) {
            Vec3 c = cloud.centre().add(n.x * cloud.radius() * 1.05, n.y * cloud.radius() * 1.05 + 0.3,
                    n.z * cloud.radius() * 1.05);
            cloud.level().addParticle(FightCloudDart.SPIRAL.get(), c.x, c.y, c.z, n.x * 0.03, 0.03, n.z * 0.03);
        }
    }

    /**
     * Kind weights are arm 36%, leg 24%, head 20%, tail 8%, tentacle 7% and wing 5%; if the look
     * lacks the drawn kind, any of its parts is chosen uniformly, and null is returned when it has
     * none.
     */
    private static FighterLooks.@Nullable Part pickPart(FighterLooks.Look look) {
        float r = RANDOM.nextFloat();
        FighterLooks.Kind first = r < 0.36f ? FighterLooks.Kind.ARM : r < 0.60f ? FighterLooks.Kind.LEG
                : r < 0.80f ? FighterLooks.Kind.HEAD : r < 0.88f ? FighterLooks.Kind.TAIL
                : r < 0.95f ? FighterLooks.Kind.TENTACLE : FighterLooks.Kind.WING;
        FighterLooks.Part p = look.pick(first, RANDOM);
        if (p != null) return p;
        if (look.parts.isEmpty()) return null;
        return look.parts.get(RANDOM.nextInt(look.parts.size()));
    }

    /** A punching arm flying sideways past the viewer. */
    private static void spawnFlyby(CloudView v, long now) {
        // Only drawable looks that have an arm can fly by.
        List<FighterLooks.Look> ok = new ArrayList<>();
        for (FighterLooks.Look l : v.looks)
            if (l.drawable() && l.pick(FighterLooks.Kind.ARM, RANDOM) != null) ok.add(l);
        if (ok.isEmpty()) return;
        FighterLooks.Look look = ok.get(RANDOM.nextInt(ok.size()));
        // The normal points along plus or minus x, the roll lies within plus or minus 0.4, and the
        // flyby lasts 7 to 10 ticks.
        v.pokes.add(new Poke(look, look.pick(FighterLooks.Kind.ARM, RANDOM),
                false, true, true,
                new Vector3f(RANDOM.nextBoolean() ? 1f : -1f, 0f, 0f),
                (RANDOM.nextFloat() - 0.5f) * 0.8f, now, 7 + RANDOM.nextInt(4), RANDOM.nextFloat()));
    }

    /** Usually mirrors the normal's horizontal part to face the camera. */
    private static Vector3f towardViewer(Vector3f n, FightCloud cloud) {
        var mc = Minecraft.getInstance();
        var cam = mc.gameRenderer.mainCamera().position();
        Vec3 c = cloud.centre();
        Vector3f toCam = new Vector3f((float) (cam.x - c.x), 0, (float) (cam.z - c.z));
        // A quarter of the time, or when the camera is directly above or below the centre, the
        // normal is returned unchanged.
        if (toCam.lengthSquared() < 1e-4f || RANDOM.nextFloat() >= 0.75f) return n;
        toCam.normalize();
        float d = n.x * toCam.x + n.z * toCam.z;
        // A normal whose horizontal part faces away is reflected across the plane perpendicular to
        // the camera direction, leaving y alone. Example: n (-1, 0, 0) with toCam (1, 0, 0) gives
        // d = -1 and n.x = -1 + 2 = 1.
        if (d < 0) { n.x -= 2 * d * toCam.x; n.z -= 2 * d * toCam.z; }
        return n;
    }

    static Vector3f randomNormal() {
        double yaw = RANDOM.nextDouble() * Math.PI * 2;
        // y is drawn from -0.4 up to 0.9, so pokes lean upward; the clamp bounds lie outside that
        // range. h scales the horizontal part so the vector has unit length.
        double y = Mth.clamp(-0.4 + RANDOM.nextDouble() * 1.3, -0.6, 0.95);
        double h = Math.sqrt(1 - y * y);
        return new Vector3f((float) (Math.cos(yaw) * h), (float) y, (float) (Math.sin(yaw) * h));
    }

    // ---- one-shot fx pushes ----

    static final String[] WORDS = {
            "fwip.comic.pow", "fwip.comic.bam", "fwip.comic.wham",
            "fwip.comic.bonk", "fwip.comic.thwack", "fwip.comic.oof"};

    private static void onHit(ClientLevel level, DartFxPayload fx) {
        int data = fx.data();
        // data packs the word index in bits 0 to 3, the star shape in bits 4 to 5, the attacker
        // slot in bits 8 to 15 and the victim slot in bits 16 to 23. Example: 0x00030512 gives
        // word 2, shape 1, attacker 5, victim 3.
        int word = data & 0xF, shape = (data >> 4) & 3, attacker = (data >> 8) & 0xFF, victim = (data >> 16) & 0xFF;
        Vec3 n = fx.vec();
        // The star sits 0.35 along the hit vector, and word indices 6 to 15 clamp to the last
        // word.
        star(fx.entityA(), fx.pos().add(n.scale(0.35)), WORDS[Math.min(WORDS.length - 1, word)], shape, 1.0f);
        CloudView v = FightCloudClient.VIEWS.get(fx.entityA());
        if (v == null || !(level.getEntity(fx.entityA()) instanceof FightCloud cloud)) return;
        FighterLooks.Look a = v.bySlot(attacker), b = v.bySlot(victim);
        // The victim shows hurt for 4 ticks, and the attacker gets a punch aimed along the hit
        // vector.
        if (b != null) b.hurtUntil = level.getGameTime() + 4;
        if (a != null) spawnPoke(v, cloud, level.getGameTime(), a, new Vector3f((float) n.x, (float) n.y, (float) n.z), true);
    }

    private static void onMunch(ClientLevel level, DartFxPayload fx) {
        star(fx.entityA(), fx.pos().add(0, 0.4, 0), "fwip.comic.munch", 1, 1.1f);
        CloudView v = FightCloudClient.VIEWS.get(fx.entityA());
        if (v == null || !(level.getEntity(fx.entityA()) instanceof FightCloud cloud)) return;
        FighterLooks.Look fed = v.bySlot(fx.data());
        // Point outward from the cloud centre toward the munch.
        Vec3 d = fx.pos().subtract(cloud.centre());
        // The fed look pushes a head out toward the munch point for 10 ticks with seed 0.
        if (fed != null && fed.pick(FighterLooks.Kind.HEAD, RANDOM) != null)
            v.pokes.add(new Poke(fed, fed.pick(FighterLooks.Kind.HEAD, RANDOM), false, false, false,
                    new Vector3f((float) d.x, (float) d.y, (float) d.z).normalize(),
                    RANDOM.nextFloat() * (float) (Math.PI * 2), level.getGameTime(), 10, 0f));
    }

    private static void onGrab(ClientLevel level, DartFxPayload fx) {
        CloudView v = FightCloudClient.VIEWS.get(fx.entityA());
        if (v == null || !(level.getEntity(fx.entityA()) instanceof FightCloud cloud)) return;
        FighterLooks.Look who = v.bySlot(fx.data());
        Vec3 d = fx.pos().subtract(cloud.centre());
        // The grabber gets a punch aimed from the centre toward the grab point.
        if (who != null) spawnPoke(v, cloud, level.getGameTime(), who, new Vector3f((float) d.x, (float) d.y, (float) d.z), true);
    }

    private static void onKnockout(ClientLevel level, DartFxPayload fx) {
        // The knockout star uses a random word and shape, and three spirals rise from one block
        // above the position.
        star(fx.entityA(), fx.pos().add(0, 0.8, 0), WORDS[RANDOM.nextInt(WORDS.length)], RANDOM.nextInt(4), 1.3f);
        for (int i = 0; i < 3; i++)
            level.addParticle(FightCloudDart.SPIRAL.get(), fx.pos().x, fx.pos().y + 1.0, fx.pos().z,
                    (RANDOM.nextFloat() - 0.5f) * 0.1f, 0.05f, (RANDOM.nextFloat() - 0.5f) * 0.1f);
    }

    private static void dustPop(ClientLevel level, Vec3 at) {
        // Eight poof particles burst from 0.8 above the position with small random outward and
        // upward speeds.
        for (int i = 0; i < 8; i++)
            level.addParticle(ParticleTypes.POOF, at.x, at.y + 0.8, at.z,
                    (RANDOM.nextFloat() - 0.5f) * 0.2f, RANDOM.nextFloat() * 0.1f, (RANDOM.nextFloat() - 0.5f) * 0.2f);
    }

    static final int STAR_LIFE = 14;

    /**
     * The view is created if missing, so a star can arrive before the roster.
     */
    static void star(int cloud, Vec3 at, String word, int shape, float size) {
        CloudView v = view(cloud);
        Vec3 pos = at;
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(cloud) instanceof FightCloud c) {
            // Clamp just OUTSIDE the shell so the word always clears the fighters.
            Vec3 centre = c.centre();
            Vec3 d = at.subtract(centre);
            double len = d.length();
            // A point inside 1.2 radii is pushed radially out to 1.18 radii plus 0.25. Example:
            // radius 2 and a point 1 block from the centre move it to 2.61 blocks out. A point at
            // the centre stays, avoiding a divide by zero.
            if (len < c.radius() * 1.2 && len > 1e-4) {
                double want = c.radius() * 1.18 + 0.25;
                pos = centre.add(d.scale(want / len));
            }
            // Stars grow with the cloud: radius 2 scales the size by 0.99. If the cloud is not
            // loaded, position and size stay as given.
            size *= 0.75f + 0.12f * c.radius();
        }
        v.stars.add(new Star(pos.x, pos.y, pos.z, word, shape & 3, now(), STAR_LIFE, size));
    }

    /**
     * Returns 0 when no level is loaded.
     */
    static long now() {
        ClientLevel l = Minecraft.getInstance().level;
        return l == null ? 0 : l.getGameTime();
    }

    // ---- per-tick client housekeeping ----

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a level everything is reset, including the camera.
        if (level == null) {
            if (!VIEWS.isEmpty()) clear();
            return;
        }
        // Dead clouds end their scuffle + drop their view.
        if (!VIEWS.isEmpty())
            VIEWS.int2ObjectEntrySet().removeIf(e -> {
                // A view goes once its id no longer resolves to a live FightCloud, and its sound
                // is ended first.
                boolean gone = !(level.getEntity(e.getIntKey()) instanceof FightCloud c) || c.isRemoved();
                if (gone && e.getValue().sound != null) e.getValue().sound.end();
                return gone;
            });
        if (!YANKED.isEmpty()) {
            long now = level.getGameTime();
            // Squash-stretch entries expire after 40 ticks or once their entity is gone.
            YANKED.int2LongEntrySet().removeIf(e -> now - e.getLongValue() > 40 || level.getEntity(e.getIntKey()) == null);
        }

        LocalPlayer p = mc.player;
        int inside = p == null ? 0 : ClientState.visual(p, "fwip:fight_cloud");
        if (inside != 0 && level.getEntity(inside) instanceof FightCloud cloud) {
            // Third person while inside the cloud.
            if (savedCamera == null) savedCamera = mc.options.getCameraType();
            if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK)
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Hover toward the cloud centre with a clamped velocity.
            Vec3 hold = cloud.centre().subtract(0, p.getBbHeight() * 0.5, 0);
            // Velocity is half the gap, capped at 0.8 blocks per tick (0.64 is 0.8 squared).
            // Example: a 3-block gap gives 1.5, which is capped to 0.8. Fall distance is reset so
            // the hover never builds it up.
            Vec3 d = hold.subtract(p.position()).scale(0.5);
            if (d.lengthSqr() > 0.64) d = d.normalize().scale(0.8);
            p.setDeltaMovement(d);
            p.resetFallDistance();
        } else {
            restoreCamera(mc);
        }
    }

    private static void restoreCamera(Minecraft mc) {
        // Clearing the saved value lets the next entry save the current camera afresh.
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            savedCamera = null;
        }
    }

    private static @Nullable CameraType savedCamera;
    static final Int2ObjectOpenHashMap<CloudView> VIEWS = new Int2ObjectOpenHashMap<>();
    /** liveId → game time its formation squash-stretch began. */
    static final Int2LongOpenHashMap YANKED = new Int2LongOpenHashMap();

    static CloudView view(int id) {
        CloudView v = VIEWS.get(id);
        // Views are created on demand by any caller, and only the client tick and clear remove
        // them.
        if (v == null) VIEWS.put(id, v = new CloudView(id));
        return v;
    }

    private static final RandomSource RANDOM = RandomSource.create();

    // ---- entity-render hooks ----

    /** Players inside a fight cloud are not rendered, the local player included. */
    public static boolean hidden(Entity e) {
        // The lookup is by entity id, so it applies to any player, the local one included.
        return e instanceof Player && ClientState.visual(e.getId(), "fwip:fight_cloud") != 0;
    }

    static boolean localInside(int cloudId) {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && ClientState.visual(p, "fwip:fight_cloud") == cloudId;
    }

    /**
     * The order fixes each limb's phase offset in partPose.
     */
    private static final BodyPart[] LIMBS =
            {BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM, BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG};

    /** Limp limbs flail, each with its own phase; the head droops. */
    private static void partPose(EntityModel<?> model, ModelBones bones, LivingEntityRenderState state,
                                 EntityVisual visual) {
        // Only the first candidate bone per limb is moved, and i counts only the limbs found, so
        // phases stay spaced even if a limb is missing. Limbs swing up to 0.9 radians in pitch and
        // 0.5 in roll, and the head pitches between 0.3 and 0.9.
        if (ClientState.visual(visual.id, "fwip:fight_limp") == 0) return;
        float age = state.ageInTicks;
        int i = 0;
        for (var bp : LIMBS) {
            var list = bones.candidates(bp);
            if (list.isEmpty()) continue;
            var b = list.get(0);
            b.part.xRot = Mth.sin(age * 0.9f + i * 1.7f) * 0.9f;
            b.part.zRot = Mth.cos(age * 0.7f + i) * 0.5f;
            i++;
        }
        var head = bones.head();
        if (head != null) head.part.xRot = 0.6f + Mth.sin(age * 0.5f) * 0.3f;
    }

    private static void bodyTransform(LivingEntityRenderState state, @Nullable EntityVisual visual,
                                      PoseStack ps) {
        // Limp wins over dazed, which wins over the formation squash-stretch; only one applies.
        if (visual == null) return;
        int id = visual.id;
        float age = state.ageInTicks;
        if (ClientState.visual(id, "fwip:fight_limp") != 0) {
            // Limp: a tumble pivoting on the body's centre.
            float h = state.boundingBoxHeight * 0.5f / Math.max(0.001f, state.scale);
            ps.translate(0, h, 0);
            ps.rotateDegrees(Axis.XP, age * 31f);
            ps.rotateDegrees(Axis.ZP, age * 13f);
            ps.translate(0, -h, 0);
            return;
        }
        if (ClientState.visual(id, "fwip:fight_dazed") != 0) {
            // Dazed: a lazy reel.
            ps.rotateDegrees(Axis.ZP, Mth.sin(age * 0.38f) * 7f);
            ps.rotateDegrees(Axis.XP, Mth.cos(age * 0.31f) * 4.5f);
            return;
        }
        if (!YANKED.isEmpty() && YANKED.containsKey(id)) {
            FightCloudDart cfg = FightCloudDart.get();
            // The stretch lasts the configured formation ticks, or 10 without a config, and s =
            // sin(pi t) rises to 1 and back to 0. Example: 5 of 10 ticks gives s = 1, so width
            // 0.75 and height 1.45.
            int total = cfg == null ? 10 : Math.max(1, cfg.formationTicks.i());
            float t = Mth.clamp((FightCloudClient.now() - YANKED.get(id) + visual.partialTick) / total, 0f, 1f);
            float s = Mth.sin(t * (float) Math.PI);
            ps.scale(1f - 0.25f * s, 1f + 0.45f * s, 1f - 0.25f * s);
        }
    }
}
