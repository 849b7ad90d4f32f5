/*
 * Client-side handling of the mind dart effects, driven by small integer "visuals" that
 * ClientState keeps for each entity. init registers renderers, render layers, HUD layers,
 * per-frame and per-tick hooks, and handlers for server effect events. During render-state
 * extraction, extract reads each living entity's visuals to keep particles attached, record puppet
 * links and rider start times, and override head and body rotation. Each client tick, the code
 * eases the vignette, tremble and eye-overlay values, drifts a head-turned player's view, draws
 * puppet strings and prunes stale map entries. Static maps and the shared clientTicks counter
 * carry state between the render and tick paths until logout clears them.
 */
package com.milelor.fwip.client.mind;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.CowardiceDart;
import com.milelor.fwip.dart.behavior.mind.HallucinationDart;
import com.milelor.fwip.dart.behavior.mind.HeadTurnerDart;
import com.milelor.fwip.dart.behavior.mind.HitchhikeRequestPayload;
import com.milelor.fwip.dart.behavior.mind.HitchhikerDart;
import com.milelor.fwip.dart.behavior.mind.MindEntities;
import com.milelor.fwip.dart.behavior.mind.MindUtil;
import com.milelor.fwip.dart.behavior.mind.PuppeteerDart;
import com.milelor.fwip.dart.behavior.mind.Voices;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipNetwork;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the Mind darts: renderers, HUD layers, camera effects and the per-entity
 * cues read from each entity's visuals.
 */
public final class MindClient {
    private MindClient() {
    }

    /**
     * Vanilla vignette texture, tinted and drawn by berserkVignette.
     */
    private static final Identifier VIGNETTE = Identifier.withDefaultNamespace("textures/misc/vignette.png");
    private static final Identifier EYE = Fwip.id("textures/misc/hitchhiker_eye.png");

    /**
     * Runs once during client setup and only registers callbacks, so none of the behaviour below
     * is active until it has been called.
     */
    public static void init() {
        FwipClientHooks h = FwipClientHooks.INSTANCE;
        MindParticles.init();
        KeyframeAnimation.init();
        h.registerEntityRenderer(MindEntities.FIGMENT, FigmentRenderer::new);
        h.registerEntityRenderer(MindEntities.SCARECROW, ScarecrowRenderer::new);
        h.addLayerToEveryLivingRenderer(FigmentShimmerLayer::create);

        // Scarecrow riders draw their own scarecrow, so the stuck scarecrow dart is hidden on them
        h.addLayerToEveryLivingRenderer(ScarecrowRiderLayer::create);
        // The scarecrow dart id is read once here rather than inside the hider lambda, which is
        // then called for every stuck dart.
        Identifier scarecrow = DartTypes.SCARECROW.id();
        // A stuck dart is hidden only when it is a scarecrow dart and its host has a positive
        // scarecrow_rider visual.
        StuckDartLayer.registerHider((dart, host) -> scarecrow.equals(dart.dartType())
                && ClientState.visual(host.id, "fwip:scarecrow_rider") > 0);
        h.registerHudLayer(Fwip.id("berserk_vignette"), MindClient::berserkVignette);
        h.registerHudLayer(Fwip.id("hitchhiker_eye"), MindClient::hitchhikerEye);

        FwipClient.addRenderStateExtractor(MindClient::extract);
        FwipClient.addCameraModifier(MindClient::tremble);
        FwipClient.onClientTick(MindClient::tick);
        FwipClient.onLogout(MindClient::logout);

        // Effect events sent by the server
        ClientFx.register(HallucinationDart.FX_PLAYER_FAKE, FakeHostiles::spawn);
        // The push goes only to the local player named as the effect's first entity, and adds the
        // sent vector to that player's motion. Other clients drop it.
        ClientFx.register(PuppeteerDart.FX_PUSH, (level, fx) -> {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null && fx.entityA() == p.getId()) {
                p.push(fx.vec().x, fx.vec().y, fx.vec().z);
            }
        });
        ClientFx.register(HitchhikerDart.FX_MARK, (level, fx) -> Hitchhike.marked(level, fx));
        ClientFx.register(HitchhikerDart.FX_START, (level, fx) -> Hitchhike.start(level, fx));
        ClientFx.register(HitchhikerDart.FX_END, (level, fx) -> Hitchhike.end());

        // Ventriloquist strength is reported only for the local player. Any other entity gets 0.
        Voices.clientLookup = e -> {
            Minecraft mc = Minecraft.getInstance();
            return e == mc.player ? ClientState.visual(e, "fwip:ventriloquist") : 0;
        };
    }

    // ---- extraction ----

    /** Attached particles keyed by entity id (high bits) and visual key hash (low bits). */
    private static final Map<Long, MindParticles.Attached> ATTACHED = new HashMap<>();
    /** Puppeteer strings: puppet entity id → shooter entity id. */
    private static final Int2IntOpenHashMap PUPPETS = new Int2IntOpenHashMap();
    /** Last client tick each puppet's visual was seen. */
    private static final Int2IntOpenHashMap PUPPET_SEEN = new Int2IntOpenHashMap();

    /** Entity age at which each scarecrow rider was first seen, for {@link #riderAge}. */
    private static final Int2ObjectOpenHashMap<float[]> RIDER_SINCE = new Int2ObjectOpenHashMap<>();

    /**
     * Counts client ticks. Puppet sightings and hitchhike mark expiry are measured against it, and
     * logout does not reset it.
     */
    private static int clientTicks;

    // camera / screen state
    private static float berserk, berserkO;
    /**
     * Effect holders are looked up lazily once the matching dart behaviour is registered, then
     * cached for the rest of the session.
     */
    private static @Nullable Holder<MobEffect> berserkEffect;
    private static @Nullable Holder<MobEffect> cowardEffect;
    private static @Nullable Holder<MobEffect> turnerEffect;
    /**
     * Tremble strength from 0 to 1, with the previous tick's value kept so it can be interpolated
     * by partial tick.
     */
    private static float tremble, trembleO;

    /**
     * Called for each entity as its render state is built, with pt as the partial tick. Non-living
     * entities and entities with no visuals are skipped at once.
     */
    private static void extract(Entity entity, EntityRenderState state, float pt) {
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        Map<String, Integer> vis = ClientState.visuals(entity);
        if (vis.isEmpty()) {
            return;
        }
        int id = entity.getId();
        // Sulk is read first because it hides the mutiny fist and overrides the head pose set
        // further down.
        boolean sulk = vis.getOrDefault("fwip:mutiny_sulk", 0) > 0;

        // Each attach call refreshes the particle tied to one visual key while that visual is
        // positive and the show flag holds.
        attach(vis, living, "fwip:pack_leader",
                com.milelor.fwip.dart.behavior.mind.MindParticles.Id.PACK_LEADER_CROWN,
                MindParticles.Attached.Motion.BOB, 0.35, 0.2f, 4, true);
        attach(vis, living, "fwip:mutiny", com.milelor.fwip.dart.behavior.mind.MindParticles.Id.MUTINY_FIST,
                MindParticles.Attached.Motion.BOB, 0.4, 0.18f, 4, !sulk);
        // The sulk shows a storm instead of the fist
        attach(vis, living, "fwip:mutiny_sulk", com.milelor.fwip.dart.behavior.mind.MindParticles.Id.MUTINY_STORM,
                MindParticles.Attached.Motion.STORM, 0.55, 0.32f, 6, true);
        attach(vis, living, "fwip:amnesia", com.milelor.fwip.dart.behavior.mind.MindParticles.Id.AMNESIA_QUESTION,
                MindParticles.Attached.Motion.CIRCLE, 0.0, 0.18f, 4, true);
        // Blinking eye over marked entities, hidden on the current camera entity
        attach(vis, living, "fwip:hitchhiker_mark",
                com.milelor.fwip.dart.behavior.mind.MindParticles.Id.HITCHHIKER_EYE,
                MindParticles.Attached.Motion.BLINK, 0.3, 0.18f, 4,
                entity != Minecraft.getInstance().getCameraEntity());

        // Puppeteer visual holds the shooter's entity id plus one
        int shooter = vis.getOrDefault("fwip:puppeteer", 0);
        // Because the shooter id is stored plus one, 0 can mean no puppeteer; a visual of 43 links
        // the puppet to entity 42. The sighting tick lets tickStrings expire links that are no
        // longer refreshed.
        if (shooter > 0) {
            PUPPETS.put(id, shooter - 1);
            PUPPET_SEEN.put(id, clientTicks);
        }

        // Record when the rider first appears
        if (vis.getOrDefault("fwip:scarecrow_rider", 0) > 0 && !RIDER_SINCE.containsKey(id)) {
            RIDER_SINCE.put(id, new float[]{living.tickCount + pt});
        }

        if (state instanceof LivingEntityRenderState ls) {
            // Both the flag and the body yaw must be present. The yaw arrives in tenths of a
            // degree, so 1235 becomes 123.5.
            if (vis.getOrDefault("fwip:head_turner", 0) > 0 && vis.containsKey("fwip:head_turner_body")) {
                // Head independent of body; body held at the yaw sent by the server
                float body = vis.get("fwip:head_turner_body") / 10f;
                float head = Mth.rotLerp(pt, living.yHeadRotO, living.yHeadRot);
                ls.bodyRot = body;
                // The render state's yRot is the head relative to the body, wrapped into
                // -180..180.
                ls.yRot = Mth.wrapDegrees(head - body);
            }
            int eating = vis.getOrDefault("fwip:hunger_eating", 0);
            // The eating counter plus pt gives a smooth time t. The head eases down over t 0..5
            // and back up over t 36..41.
            if (eating > 0) {
                // Ease the head down toward the food and back up, with a chewing wobble
                float t = eating + pt;
                float in = Mth.clamp(t / 5f, 0f, 1f);
                float out = Mth.clamp((41f - t) / 5f, 0f, 1f);
                // Taking the smaller ramp and then applying smoothstep, dip*dip*(3-2*dip), gives
                // the dip: at t=1 the ramp is 0.2, so the dip is 0.2*0.2*2.6 = 0.104; at t=2.5 it
                // is 0.5.
                float dip = Math.min(in, out);
                dip *= dip * (3f - 2f * dip);
                // Pitch blends toward 42 degrees, and the chewing wobble of up to 7 degrees scales
                // with the dip, so it fades in and out with the head.
                ls.xRot = Mth.lerp(dip, ls.xRot, 42f) + Mth.sin(t * 1.6f) * 7f * dip;
            }
            if (sulk) {
                // Head held low, barely turning
                ls.xRot = 34f + Mth.sin((living.tickCount + pt) * 0.06f) * 3f;
                ls.yRot *= 0.3f;
                return;
            }
        }
    }

    /**
     * Keeps one particle per entity and visual key, creating it again when it is missing or dead.
     */
    private static void attach(Map<String, Integer> vis, LivingEntity e, String key,
                               com.milelor.fwip.dart.behavior.mind.MindParticles.Id id,
                               MindParticles.Attached.Motion motion,
                               double lift, float size, int frames, boolean show) {
        if (!show || vis.getOrDefault(key, 0) <= 0) {
            return;
        }
        // The entity id goes in the high 32 bits and the key's hash in the low 32. The mask stops
        // a negative hash from sign-extending over the id, so id 5 with hash -1 gives
        // 0x00000005FFFFFFFF.
        long k = ((long) e.getId() << 32) | (key.hashCode() & 0xFFFFFFFFL);
        MindParticles.Attached p = ATTACHED.get(k);
        if (p == null || !p.isAlive()) {
            p = MindParticles.attach(id, e, motion, lift, size, frames);
            // When MindParticles.attach returns null, nothing is stored, and the next extraction
            // call tries again.
            if (p == null) {
                return;
            }
            ATTACHED.put(k, p);
        }
        p.keepAlive();
    }

    /**
     * Returns 10 for an entity with no recorded start. Otherwise it returns the ticks elapsed
     * since the first sighting, floored at 0: now 100.5 and start 98 give 2.5.
     */
    static float riderAge(int id, float nowAge) {
        float[] since = RIDER_SINCE.get(id);
        return since == null ? 10f : Math.max(0f, nowAge - since[0]);
    }

    // ---- ticking ----
    private static void tick(Minecraft mc) {
        // clientTicks advances before tickStrings, so a puppet last seen in extract more than 3
        // ticks ago is dropped on this tick.
        clientTicks++;
        HudFade.tick(mc);
        FakeHostiles.tick(mc);
        FigmentRenderer.tick();
        Hitchhike.tick(mc);
        tickVignettes(mc);
        tickTremble(mc);
        tickDrift(mc);
        tickStrings(mc);
        // Dead particles are removed every tick so ATTACHED does not keep entries for them.
        ATTACHED.values().removeIf(p -> !p.isAlive());
        // Every 40 ticks, rider timestamps are dropped for entities no longer loaded or no longer
        // showing the rider visual. A rider who returns later gets a fresh start time.
        if (clientTicks % 40 == 0 && mc.level != null) {
            // Drop ride timestamps of entities that unloaded or lost the visual
            RIDER_SINCE.int2ObjectEntrySet().removeIf(en -> {
                Entity e = mc.level.getEntity(en.getIntKey());
                return e == null || ClientState.visual(e, "fwip:scarecrow_rider") <= 0;
            });
        }
    }

    /**
     * Resets the session state so nothing carries into the next world. clientTicks and the cached
     * effect holders are kept.
     */
    private static void logout() {
        ATTACHED.clear();
        PUPPETS.clear();
        PUPPET_SEEN.clear();
        RIDER_SINCE.clear();
        FakeHostiles.clear();
        FigmentRenderer.clear();
        HudFade.clear();
        Hitchhike.clear();
        berserkO = berserk = 0;
        trembleO = tremble = 0;
    }

    /**
     * For each live puppet link, draws a sagging line of bead particles from just above the
     * puppet's head to the shooter's blowgun tip.
     */
    private static void tickStrings(Minecraft mc) {
        if (PUPPETS.isEmpty() || mc.level == null) {
            return;
        }
        var it = PUPPETS.int2IntEntrySet().iterator();
        while (it.hasNext()) {
            Int2IntMap.Entry en = it.next();
            int puppetId = en.getIntKey();
            // A link not refreshed by extract within 3 ticks is removed from both maps. A missing
            // sighting counts as tick 0.
            if (clientTicks - PUPPET_SEEN.getOrDefault(puppetId, 0) > 3) {
                it.remove(); // the visual is gone (or the puppet is no longer rendered)
                PUPPET_SEEN.remove(puppetId);
                continue;
            }
            Entity puppet = mc.level.getEntity(puppetId);
            Entity shooter = mc.level.getEntity(en.getIntValue());
            // If either entity is not loaded this tick, the link is kept but nothing is drawn. The
            // 3-tick timeout still applies.
            if (puppet == null || shooter == null) {
                continue;
            }
            Vec3 from = new Vec3(puppet.getX(), puppet.getY() + puppet.getBbHeight() + 0.1, puppet.getZ());
            Vec3 to = blowgunTip(shooter);
            Vec3 d = to.subtract(from);
            double len = d.length();
            // There is one bead per 0.22 blocks, clamped to 4..160, and the loop draws beads+1
            // points so both ends get one. A length of 11 gives 50 beads and 51 points.
            int beads = (int) Math.min(160.0, Math.max(4.0, len / 0.22));
            for (int i = 0; i <= beads; i++) {
                double t = i / (double) beads;
                // The sag follows sin(pi*t), so it is 0 at both ends and deepest at the middle.
                // The depth is len*0.035, capped at 0.6: 0.385 for a length of 11, and the cap is
                // reached from about 17.1 blocks.
                double sag = Math.sin(Math.PI * t) * Math.min(0.6, len * 0.035);
                MindParticles.stringBead(
                        from.x + d.x * t,
                        from.y + d.y * t - sag,
                        from.z + d.z * t);
            }
        }
    }

    /** Where the string leaves: roughly the blowgun tip in front of the shooter's eyes. */
    private static Vec3 blowgunTip(Entity shooter) {
        // The tip is 0.85 blocks along the shooter's full-tick view direction from the eyes,
        // lowered by 0.08.
        Vec3 eye = shooter.getEyePosition();
        Vec3 look = shooter.getViewVector(1f);
        return eye.add(look.scale(0.85)).add(0, -0.08, 0);
    }

    /**
     * Berserk eases toward 1 while the local player has the berserk effect and toward 0 otherwise.
     * It rises at most 0.08 per tick (13 ticks to full) and falls at most 0.1 (10 ticks).
     */
    private static void tickVignettes(Minecraft mc) {
        berserkO = berserk;
        if (berserkEffect == null && DartBehaviors.has(DartTypes.BERSERK)) {
            berserkEffect = DartBehaviors.get(DartTypes.BERSERK).effectHolder();
        }
        float target = mc.player != null && berserkEffect != null && mc.player.hasEffect(berserkEffect) ? 1f : 0f;
        berserk += Mth.clamp(target - berserk, -0.1f, 0.08f);
    }

    private static void berserkVignette(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Interpolates the fade by partial tick, then multiplies in a pulse between 0.7 and 1.0
        // and the accessibility vignette strength.
        float a = Mth.lerp(delta.getGameTimeDeltaPartialTick(false), berserkO, berserk);
        // Slow pulse on the vignette
        float pulse = 0.85f + 0.15f * Mth.sin((mc.player.tickCount + delta.getGameTimeDeltaPartialTick(false)) * 0.25f);
        float s = a * pulse * ClientValues.Accessibility.VIGNETTE_STRENGTH.f();
        // Near-zero strength skips the draw entirely instead of blitting an invisible overlay.
        if (s <= 0.003f) {
            return;
        }
        // The tint has full alpha, a red channel of 0, and green and blue both set to the
        // strength.
        int color = ARGB.colorFromFloat(1f, 0f, s, s);
        g.blit(RenderPipelines.VIGNETTE, VIGNETTE, 0, 0, 0f, 0f, g.guiWidth(), g.guiHeight(),
                g.guiWidth(), g.guiHeight(), color);
    }

    /** The Hitchhiker overlay: the eye texture while riding, darkened while the eye is still opening. */
    private static void hitchhikerEye(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Nothing is drawn while the eye is fully closed, which is whenever no ride has been
        // active for long enough to fade out.
        float open = Hitchhike.openness(delta.getGameTimeDeltaPartialTick(false));
        if (open <= 0f) {
            return;
        }
        float strength = ClientValues.Accessibility.VIGNETTE_STRENGTH.f();
        // A dark fill with alpha round(blink*255) covers the eye while it opens: openness 0.6
        // gives blink 0.4 and alpha 102. Values up to 0.002 are skipped.
        float blink = 1f - open;
        // White tint scaled by the vignette strength, never below 0.15
        g.blit(RenderPipelines.GUI_TEXTURED, EYE, 0, 0, 0f, 0f, g.guiWidth(), g.guiHeight(),
                g.guiWidth(), g.guiHeight(), ARGB.white(Math.max(0.15f, strength)));
        if (blink > 0.002f) {
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), ARGB.color(Math.round(blink * 255f), 0x05060A));
        }
    }

    /**
     * Tremble targets 1 while the local player has the cowardice effect and any living entity in
     * range has a smaller volume than the player. It rises at most 0.2 per tick and falls at most
     * 0.1.
     */
    private static void tickTremble(Minecraft mc) {
        trembleO = tremble;
        LocalPlayer p = mc.player;
        float target = 0f;
        if (cowardEffect == null && DartBehaviors.has(DartTypes.COWARDICE)) {
            cowardEffect = DartBehaviors.get(DartTypes.COWARDICE).effectHolder();
        }
        if (p != null && cowardEffect != null && p.hasEffect(cowardEffect) && mc.level != null) {
            CowardiceDart cd = CowardiceDart.get();
            // Without a CowardiceDart instance, the range falls back to 4 blocks.
            double r = cd == null ? 4 : cd.playerRange.d();
            double v = MindUtil.volume(p);
            AABB box = p.getBoundingBox().inflate(r);
            // The inflated box is a coarse filter. The distanceTo check trims its corners to a
            // true radius, and passing p excludes the player.
            for (Entity e : mc.level.getEntities(p, box,
                    e -> e instanceof LivingEntity l && l.isAlive() && e.distanceTo(p) <= r)) {
                if (MindUtil.volume(e) < v) {
                    target = 1f; // smaller living neighbour nearby
                    break;
                }
            }
        }
        tremble += Mth.clamp(target - tremble, -0.1f, 0.2f);
    }

    /**
     * Adds layered sines of different frequencies to yaw, pitch and roll so the shake has no
     * obvious rhythm. Pitch uses 0.8 of the amplitude and roll 0.5.
     */
    private static void tremble(FwipClient.CameraAngles angles, float pt) {
        float a = Mth.lerp(pt, trembleO, tremble);
        if (a <= 0.001f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        float amp = 0.55f * a * ClientPrefs.Motion.camera(0.25f);
        float t = mc.player.tickCount + pt;
        angles.yaw += (Mth.sin(t * 2.3f) + Mth.sin(t * 5.1f) * 0.5f) * amp;
        angles.pitch += (Mth.cos(t * 2.9f) + Mth.sin(t * 6.7f) * 0.5f) * amp * 0.8f;
        angles.roll += Mth.sin(t * 3.7f) * amp * 0.5f;
    }

    /**
     * While the head-turner effect and a server view yaw are present, turns the local player's
     * view toward the sent yaw and pitch by at most step degrees per tick.
     */
    private static void tickDrift(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) {
            return;
        }
        if (turnerEffect == null && DartBehaviors.has(DartTypes.HEAD_TURNER)) {
            turnerEffect = DartBehaviors.get(DartTypes.HEAD_TURNER).effectHolder();
        }
        if (turnerEffect == null || !p.hasEffect(turnerEffect)) {
            return;
        }
        Map<String, Integer> vis = ClientState.visuals(p);
        if (!vis.containsKey("fwip:head_turner_view_yaw")) {
            return;
        }
        // The cast is reached only after the HEAD_TURNER behaviour has supplied its effect holder,
        // so the behaviour exists when it is read.
        HeadTurnerDart ht = (HeadTurnerDart) DartBehaviors.get(DartTypes.HEAD_TURNER);
        float step = (float) ht.playerDrift.d(); // degrees per tick
        float wantYaw = vis.get("fwip:head_turner_view_yaw") / 10f;
        float wantPitch = vis.getOrDefault("fwip:head_turner_view_pitch", 0) / 10f;
        // Shortest way round
        float yaw = MindUtil.approachDegrees(p.getYRot(), wantYaw, step);
        // Pitch moves by at most step and stays within -90..90: with step 2, pitch 10 and target
        // 30, the new pitch is 12.
        float pitch = Mth.clamp(p.getXRot() + Mth.clamp(wantPitch - p.getXRot(), -step, step), -90f, 90f);
        p.setYRot(yaw);
        p.setXRot(pitch);
    }

    // ---- small shared helpers ----

    static void playLocal(Entity at, SoundEvent sound, float volume, float pitch) {
        // The sound is played only on this client, in the player sound category, with no distance
        // delay.
        at.level().playLocalSound(at.getX(), at.getY(), at.getZ(), sound, SoundSource.PLAYERS,
                volume, pitch, false);
    }

    /**
     * Client side of the Hitchhiker dart: tracks marked entities, asks the server to ride one
     * on sneak + use with a blowgun, and moves the camera when the server starts or ends a ride.
     */
    static final class Hitchhike {
        private Hitchhike() {
        }

        /** target entity id → client tick at which the mark expires */
        private static final Int2IntOpenHashMap MARKS = new Int2IntOpenHashMap();

        /**
         * Holds -1 when not riding; otherwise it is the id of the entity the camera follows.
         */
        private static int riding = -1;
        /**
         * Eye overlay openness from 0 to 1, with the previous tick's value kept for interpolation.
         */
        private static float open, openO;
        /**
         * The use key's state on the previous tick, compared to detect a new press.
         */
        private static boolean useWasDown;

        static void marked(ClientLevel level, DartFxPayload fx) {
            // A mark expires data ticks after it arrives, at least 1 tick: at tick 500, data 200
            // expires at 700 and data 0 at 501.
            MARKS.put(fx.entityA(), clientTicks + Math.max(1, fx.data()));
            Minecraft.getInstance().gui.hud.setOverlayMessage(
                    Component.translatable("fwip.hitchhiker.ready"), false);
        }

        /**
         * A start for an entity that is not loaded is ignored. Openness is reset to 0 so the eye
         * overlay fades in from fully dark.
         */
        static void start(ClientLevel level, DartFxPayload fx) {
            Minecraft mc = Minecraft.getInstance();
            Entity target = level.getEntity(fx.entityA());
            if (mc.player == null || target == null) {
                return;
            }
            riding = target.getId();
            if (mc.player.isUsingItem() && mc.gameMode != null) {
                // Stop any item use still in progress before switching the camera
                mc.gameMode.releaseUsingItem(mc.player);
            }
            mc.setCameraEntity(target);
            openO = open = 0f;
        }

        static void end() {
            Minecraft mc = Minecraft.getInstance();
            riding = -1;
            // The camera is switched back only if it is not already the player.
            if (mc.player != null && mc.getCameraEntity() != mc.player) {
                mc.setCameraEntity(mc.player);
            }
        }

        /**
         * Drops all marks and ride state without touching the camera entity.
         */
        static void clear() {
            MARKS.clear();
            riding = -1;
            openO = open = 0f;
        }

        static float openness(float pt) {
            return Mth.lerp(pt, openO, open);
        }

        static void tick(Minecraft mc) {
            openO = open;
            // Reduced camera motion raises the step to 0.25, so the overlay opens or closes in 4
            // ticks instead of 10.
            float speed = ClientValues.Accessibility.REDUCE_CAMERA_MOTION.on() ? 0.25f : 0.1f;
            open += Mth.clamp((riding >= 0 ? 1 : 0) - open, -speed, speed);

            LocalPlayer p = mc.player;
            if (p == null || mc.level == null) {
                return;
            }

            // A ridden entity that is gone ends the ride instead of leaving the camera behind
            if (riding >= 0) {
                Entity target = mc.level.getEntity(riding);
                if (target == null || target.isRemoved()) {
                    end();
                } else if (mc.getCameraEntity() != target) {
                    mc.setCameraEntity(target);
                }
            }

            // A mark is removed on the first tick after its expiry tick.
            MARKS.int2IntEntrySet().removeIf(en -> clientTicks > en.getIntValue());

            // Only on the press edge, so holding the button doesn't repeat requests
            boolean useDown = mc.options.keyUse.isDown();
            // A request needs a new press of use while not riding, sneaking, holding a blowgun in
            // either hand, and with no screen open.
            if (useDown && !useWasDown && riding < 0 && p.isShiftKeyDown() && holdsBlowgun(p)
                    && mc.gui.screen() == null) {
                int best = -1;
                double bestD = Double.MAX_VALUE;
                for (Int2IntMap.Entry en : MARKS.int2IntEntrySet()) {
                    Entity t = mc.level.getEntity(en.getIntKey());
                    if (t == null) {
                        continue;
                    }
                    double d = t.distanceToSqr(p);
                    // Picks the closest loaded marked entity within 128 blocks, comparing squared
                    // distances against 16384. Only its id is sent, and the ride begins when the
                    // server answers with a start event.
                    if (d <= 128.0 * 128.0 && d < bestD) {
                        bestD = d;
                        best = t.getId();
                    }
                }
                if (best >= 0) {
                    FwipNetwork.INSTANCE.sendToServer(new HitchhikeRequestPayload(best));
                }
            }
            // Storing the key state here is what makes the next tick see a held key as already
            // down.
            useWasDown = useDown;
        }

        private static boolean holdsBlowgun(LocalPlayer p) {
            return p.getMainHandItem().getItem() instanceof BlowgunItem
                    || p.getOffhandItem().getItem() instanceof BlowgunItem;
        }
    }
}
