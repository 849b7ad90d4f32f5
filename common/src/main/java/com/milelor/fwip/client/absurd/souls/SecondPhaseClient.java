package com.milelor.fwip.client.absurd.souls;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseDart;
import com.milelor.fwip.dart.behavior.absurd.souls.SoulsSounds;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The client half of the phase transition: the comic title card and the
 * boss-phase music. It renders what the server's {@code fwip:second_phase}
 * visual says.
 */
final class SecondPhaseClient {

    private SecondPhaseClient() {}

    /* ── Title card ─────────────────────────────────────────────────── */
    static final Identifier BANNER =
            Fwip.id("textures/gui/absurd_souls/phase_banner.png");
    static final int BANNER_W = 96, BANNER_H = 24;
    /** Boss-music audible radius, blocks. */
    static final double MUSIC_RANGE = 48d;
    /** Title card length, client ticks: in, hold, out. */
    static final int CARD_TICKS = 80;

    /**
     * -1 means no card is showing. hud() resets it to -1 once the card ends.
     */
    private static int cardBoss = -1;
    private static long cardStart;
    /** The boss's name, resolved when the card starts and refreshed while the boss exists. */
    private static @Nullable Component cardName;

    /** A phase transition fired for {@code bossId}: start the title card. */
    static void title(ClientLevel level, int bossId) {
        cardBoss = bossId;
        cardStart = level.getGameTime();
        Entity e = level.getEntity(bossId);
        // Custom name first, then the entity's own name. It is null when the boss isn't loaded on
        // this client, and hud() fills it in if the boss appears later.
        cardName = e != null && e.getCustomName() != null ? e.getCustomName()
                : e != null ? e.getName() : null;
    }

    static void clear() {
        cardBoss = -1;
        cardName = null;
        // Leaving the world stops the boss music at once instead of fading it.
        if (music != null) music.done();
        music = null;
    }

    static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (cardBoss < 0 || mc.level == null) return;
        float t = mc.level.getGameTime() - cardStart + delta.getGameTimeDeltaPartialTick(false);
        // Past 80 ticks the card is over. A negative t, from the game time going backwards, ends
        // it too.
        if (t > CARD_TICKS || t < 0) { cardBoss = -1; return; }

        // Refresh the name while the boss still exists; keep the cached one once it doesn't.
        Entity named = mc.level.getEntity(cardBoss);
        if (named != null && named.getCustomName() != null) cardName = named.getCustomName();
        else if (cardName == null && named != null) cardName = named.getName();

        // Slam in with an overshoot, hold, then fade.
        float in = t < 6f ? t / 6f : 1f;
        // Scale eases out from 0.4 to 1.2 over 6 ticks, then settles back to 1 by tick 10. At t 3,
        // in is 0.5, so scale is 0.4 + 0.8 × 0.75 = 1.0.
        float scale = t < 6f ? 0.4f + 0.8f * (1f - (1f - in) * (1f - in))
                : t < 10f ? Mth.lerp((t - 6f) / 4f, 1.2f, 1f) : 1f;
        // Alpha reaches 1 after 3 ticks and drops to 0 over the last 12. At t 74 it is 0.5, so a
        // is 127.
        float alpha = t > CARD_TICKS - 12 ? Math.max(0f, (CARD_TICKS - t) / 12f)
                : Math.min(1f, t / 3f);
        int a = Mth.floor(alpha * 255f);
        // Nearly transparent frames are skipped.
        if (a <= 4) return;

        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 4;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        // Drawn at double size: the 96×24 banner covers 192×48 GUI pixels at scale 1.
        pose.scale(2f * scale, 2f * scale);
        g.blit(RenderPipelines.GUI_TEXTURED, BANNER,
                -BANNER_W / 2, -BANNER_H / 2, 0f, 0f, BANNER_W, BANNER_H, BANNER_W, BANNER_H,
                ARGB.color(a, 255, 255, 255));
        Component name = ComicText.of("fwip.second_phase.title");
        int w = mc.font.width(name);
        // The outline ink uses the card's alpha with the RGB of the fixed colour 0xFF1B1B24.
        int ink = ARGB.color(a,
                ARGB.red(0xFF1B1B24), ARGB.green(0xFF1B1B24), ARGB.blue(0xFF1B1B24));
        int tx = -w / 2, ty = -7;
        // Outline: the title drawn in ink at every neighbouring offset, then on top.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) g.text(mc.font, name, tx + dx, ty + dy, ink, false);
        g.text(mc.font, name, tx, ty, ARGB.color(a, 0xFF, 0xD6, 0x4A), false);
        // The boss's name beneath the title, at half size.
        if (cardName != null) {
            pose.pushMatrix();
            // Inside the doubled banner scale, this draws the name at the card's base scale.
            pose.scale(0.5f, 0.5f);
            int nw = mc.font.width(cardName);
            g.text(mc.font, cardName, -nw / 2, 6,
                    ARGB.color(a, 0xFF, 0xF4, 0xD6), true);
            pose.popMatrix();
        }
        pose.popMatrix();
    }

    /* ── Boss-phase music ───────────────────────────────────────────── */
    private static @Nullable BossMusic music;

    static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Without a world or player, the music stops at once.
        if (level == null || mc.player == null) {
            if (music != null) music.done();
            music = null;
            return;
        }
        boolean boss = false;
        // With the setting off, the music is only marked unwanted so it fades out. The reference
        // is dropped once it has stopped.
        if (!SecondPhaseDart.get().playBossMusic.on()) {
            if (music != null) music.wanted = false;
            if (music != null && music.isStopped()) music = null;
            return;
        }
        // Audibility: any living second-phase boss within range. Scanned every
        // 10 ticks, or every tick while music is playing.
        if (level.getGameTime() % 10 == 0 || music != null) {
            // Compares squared distances: 48 blocks becomes 2304.
            double r2 = MUSIC_RANGE * MUSIC_RANGE;
            for (Entity e : level.entitiesForRendering()) {
                if (e instanceof LivingEntity l && l.isAlive()
                        && ClientState.visual(l, "fwip:second_phase") != 0
                        && l.distanceToSqr(mc.player) < r2) { boss = true; break; }
            }
            // A stopped instance is never restarted; a fresh one replaces it.
            if (boss && (music == null || music.isStopped())) {
                music = new BossMusic();
                mc.getSoundManager().play(music);
            }
            if (music != null) {
                // With no boss in range, the track fades out instead of stopping at once.
                music.wanted = boss;
                // While a boss is near, the vanilla music is cut.
                if (boss) mc.getMusicManager().stopPlaying();
                // Once the track has stopped, forget it so the next boss starts a fresh one.
                if (music.isStopped()) music = null;
            }
        }
    }

    /** The boss theme, faded in while wanted and out when not. */
    static final class BossMusic extends AbstractTickableSoundInstance {
        boolean wanted = true;

        BossMusic() {
            // Played on the MUSIC source, so the music volume setting applies.
            super(SoulsSounds.PHASE_MUSIC.get(), SoundSource.MUSIC, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            // Relative with no attenuation, so it is heard at the same volume wherever the player
            // stands.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Starts quiet and fades in: at 0.05 per tick it reaches full volume 19 ticks later.
            this.volume = 0.05f;
        }

        @Override
        public void tick() {
            // Fade-out is slower at 0.04 per tick, taking 25 ticks from full volume to 0.
            volume = wanted ? Math.min(1f, volume + 0.05f) : volume - 0.04f;
            // A silent track stops itself, which ends the loop.
            if (volume <= 0f) done();
        }

        void done() { stop(); }

        /**
         * Allows the sound to start even when its volume works out to zero.
         */
        @Override
        public boolean canStartSilent() { return true; }
    }
}
