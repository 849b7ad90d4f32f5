/*
 * Draws the bank counter entity from a per-frame snapshot. extractRenderState copies yaw, balance,
 * shake level and age from the entity, and turns its stored event ticks into elapsed ticks in
 * State. submit reads only that State. It applies the spawn or closing scale, the idle bob and the
 * shake and knock roll. It then draws the counter, sign, button, coin piles and labels inside one
 * pose. After that pose is popped, it draws the ka-ching float, so the float ignores the counter's
 * scale and roll.
 */
package com.milelor.fwip.client.absurd.items;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.dart.behavior.absurd.items.BankCounterEntity;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/** Renders the Knockback Bank counter: counter and sign models, a pressable button, a coin pile
 *  sized by the balance, the balance text, and a comic "ka-ching" float after a successful press. */
public final class BankCounterRenderer extends EntityRenderer<BankCounterEntity, BankCounterRenderer.State> {
    private static final Identifier COUNTER = Fwip.id("bank_counter/counter");
    private static final Identifier SIGN = Fwip.id("bank_counter/sign");
    private static final Identifier BUTTON = Fwip.id("bank_counter/button");
    private static final Identifier COIN = Fwip.id("bank_counter/coin");
    private static final Identifier COUNTER_TEX = Fwip.id("textures/entity/bank_counter/counter.png");
    private static final Identifier SIGN_TEX = Fwip.id("textures/entity/bank_counter/sign.png");
    private static final Identifier BUTTON_TEX = Fwip.id("textures/entity/bank_counter/button.png");
    private static final Identifier COIN_TEX = Fwip.id("textures/entity/bank_counter/coin.png");

    private static final Component BANK = Component.translatable("fwip.knockback_bank.sign");
    private static final Component WITHDRAW = ComicText.of("fwip.knockback_bank.withdraw");
    private static final Component KA_CHING = ComicText.of("fwip.comic.ka_ching");

    /**
     * With four piles, 48 coins stack twelve per pile, so the tallest coin sits at 14 + 11 × 0.6 =
     * 20.6 model pixels.
     */
    private static final int MAX_COINS = 48;
    /** Coin pile anchors on the counter top, in model pixel coords (x, z). */
    private static final float[][] PILES = {{2.5f, 5.5f}, {13.5f, 5.5f}, {2.5f, 10.5f}, {13.5f, 10.5f}};

    public BankCounterRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5f;
    }

    /**
     * Holds only the values submit needs. shake 0 draws no jitter, and 1 or 2 pick the tremble
     * branches.
     */
    public static final class State extends EntityRenderState {
        float yaw, balance, age;
        int shake;
        /** Ticks since each event, measured against the level's game time; 100 means "none". */
        float pressAge = 100f, depositAge = 100f, knockAge = 100f;
        /**
         * True when the entity reported a negative press time; it suppresses the ka-ching float
         * but still animates the button.
         */
        boolean pressEmpty;
        /** Ticks since closing began (with partial tick); {@code -1} if not closing. */
        float closing = -1f;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(BankCounterEntity e, State s, float partial) {
        super.extractRenderState(e, s, partial);
        s.yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
        s.balance = e.balance();
        s.shake = e.shake();
        s.age = e.tickCount + partial;
        ClientLevel level = Minecraft.getInstance().level;
        // Keeps the low 30 bits of game time and adds one. The event ticks read below are
        // subtracted from this value, so they must use the same encoding for the ages to come out
        // right. With no level, now is 0.
        long now = level == null ? 0L : (level.getGameTime() & 0x3fffffffL) + 1L;
        int press = e.pressTime();
        s.pressEmpty = press < 0;
        // A press value of 0 means no press, and its sign marks an empty press, so the age uses
        // the absolute value. Example: now 500, press -490, partial 0.5 gives pressAge 10.5 with
        // pressEmpty true.
        s.pressAge = press == 0 ? 100f : now - Math.abs(press) + partial;
        s.depositAge = e.depositTime() == 0 ? 100f : now - e.depositTime() + partial;
        s.knockAge = e.knockTime() == 0 ? 100f : now - e.knockTime() + partial;
        int closing = e.closingAge();
        // -1 marks "not closing", which submit checks with closing >= 0.
        s.closing = closing >= 0 ? closing + partial : -1f;
    }

    /** Pops in with an overshoot on spawn and swells then shrinks away while closing. Shake level 1
     *  is a light tremble, level 2 a violent shake; a knock adds a decaying roll. */
    @Override
    public void submit(State s, PoseStack mats, SubmitNodeCollector collector, CameraRenderState camera) {
        mats.pushPose();

        // Grows from nothing to full size over the first 10 ticks of age, with an ease that
        // overshoots.
        float grow = Ease.outBack(Ease.clamp01(s.age / 10f), 1.7f);
        if (s.closing >= 0f) {
            // short swell to 1.1, then shrink to nothing
            float c = Ease.clamp01(s.closing / 12f);
            // The first quarter of the 12-tick close rises linearly, for example closing 1.5 gives
            // c 0.125 and a scale of 1.05. After that the scale shrinks from 1.10.
            grow = c < 0.25f ? 1f + 0.10f * (c / 0.25f) : 1.10f * (1f - Ease.inQuad((c - 0.25f) / 0.75f));
        }
        // The pose must be popped before returning so the stack stays balanced; the super call is
        // skipped as well.
        if (grow <= 0.001f) { mats.popPose(); return; }
        mats.translate(0f, Mth.sin(s.age * 0.12f) * 0.04f, 0f); // ambient idle bob
        mats.rotate(Axis.YP.rotationDegrees(-s.yaw));

        float jx = 0f, jz = 0f, roll = 0f;
        if (s.shake == 1) {                      // light tremble
            jx = Mth.sin(s.age * 2.30f) * 0.012f;
            roll = Mth.sin(s.age * 1.90f) * 1.2f;
        } else if (s.shake == 2) {               // violent shake
            jx = Mth.sin(s.age * 4.7f) * 0.035f;
            jz = Mth.cos(s.age * 5.3f) * 0.025f;
            roll = Mth.sin(s.age * 4.1f) * 3.5f;
        }
        // The roll fades linearly over 10 ticks. For example knockAge 5 adds sin(11) × 6 × 0.5
        // degrees on top of any shake roll.
        if (s.knockAge < 10f) {                  // decaying roll after a knock
            roll += Mth.sin(s.knockAge * 2.2f) * 6f * (1f - s.knockAge / 10f);
        }

        mats.translate(jx, 0f, jz);
        mats.rotate(Axis.ZP.rotationDegrees(roll));

        // Scaling before the -0.5 shift keeps the block-sized model centred on the entity origin,
        // so growth and the earlier rotations pivot around its middle.
        mats.scale(grow, grow, grow);
        mats.translate(-0.5f, 0f, -0.5f);

        int light = s.lightCoords;
        FwipModels.getOrMissing(COUNTER, 16f).submit(mats, collector, RenderTypes.entityCutout(COUNTER_TEX),
                null, false, null, light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
        FwipModels.getOrMissing(SIGN, 8f).submit(mats, collector, RenderTypes.entityCutout(SIGN_TEX),
                null, false, null, light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);

        float press = 0f;
        if (s.pressAge < 12f) {
            float t = s.pressAge;
            // The button sinks linearly for 2 ticks, then springs back over 10 ticks. For example
            // t = 1 gives press 0.5, which lowers the button 0.75 model pixels.
            press = t < 2f ? t / 2f : 1f - Ease.outBack(Ease.clamp01((t - 2f) / 10f), 2f);
        }
        mats.pushPose();
        mats.translate(0f, -1.5f / 16f * press, 0f);
        FwipModels.getOrMissing(BUTTON, 6f).submit(mats, collector, RenderTypes.entityCutout(BUTTON_TEX),
                null, false, null, light, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
        mats.popPose();

        coins(s, mats, collector, light);
        labels(s, mats, collector, light);

        // Popped before the ka-ching so the float is placed relative to the entity origin, free of
        // the counter's scale and shake.
        mats.popPose();
        // The float lasts 24 ticks, twice the button's 12-tick animation.
        if (s.pressAge < 24f && !s.pressEmpty) kaChing(s, mats, collector, camera);
        super.submit(s, mats, collector, camera);
    }

    private void coins(State s, PoseStack mats, SubmitNodeCollector collector, int light) {
        // The balance is rounded, so 5.4 draws 5 coins and anything under 0.5 draws none.
        int n = Math.min(MAX_COINS, Math.round(s.balance));
        if (n <= 0) return;
        FwipModel coin = FwipModels.getOrMissing(COIN, 3f);
        RenderType type = RenderTypes.entityCutout(COIN_TEX);
        for (int i = 0; i < n; i++) {
            // Coins go round-robin across the four anchors. For example coin 5 lands on pile 1 at
            // level 1, so y = 14.6 pixels.
            int pile = i % PILES.length;
            int level = i / PILES.length;
            float y = 14f + level * 0.6f; // 14px counter top + 0.6px per coin thickness
            // Only the last coin drops in, starting 4 pixels high when depositAge is 0.
            if (i == n - 1 && s.depositAge < 8f) { // the newest coin drops in onto the pile
                float t = s.depositAge / 8f;
                y += (1f - Ease.outBack(t, 1.4f)) * 4f;
            }
            mats.pushPose();
            // (i*37)%7 ranges over 0..6, so the offset spans -0.36 to +0.36 pixels.
            float wob = ((i * 37) % 7 - 3) * 0.12f; // deterministic jitter so piles look hand-stacked
            mats.translate((PILES[pile][0] + wob) / 16f, y / 16f, (PILES[pile][1] - wob * 0.5f) / 16f);
            // Gives each coin a turn of 0 to 89 degrees.
            mats.rotate(Axis.YP.rotationDegrees((i * 53) % 90)); // face angle scrambled per coin
            mats.translate(-0.5f, 0f, -0.5f);
            coin.submit(mats, collector, type, null, false, null, light, OverlayTexture.NO_OVERLAY,
                    -1, s.outlineColor);
            mats.popPose();
        }
    }

    /** Sign title, balance line and the WITHDRAW label; the negated Y scale flips text upright. */
    private void labels(State s, PoseStack mats, SubmitNodeCollector collector, int light) {
        Font font = Minecraft.getInstance().font;
        mats.pushPose();
        // The pose is still in the shifted model space, so x 0.5 is the counter's centre.
        mats.translate(0.5f, 22.3f / 16f, 0.3475f);
        float k = 0.011f;
        mats.scale(k, -k, k);
        // Half the text width and half the line height are subtracted so the string is centred on
        // the translated point.
        collector.submitText(mats, -font.width(BANK) / 2f, -font.lineHeight / 2f, BANK.getVisualOrderText(), false,
                Font.DisplayMode.NORMAL, light, 0xFFF0C85A, 0, 0);
        mats.popPose();

        mats.pushPose();
        mats.translate(0.5f, 1.265625f, 0.3475f);
        float kb = 0.0095f;
        mats.scale(kb, -kb, kb);
        // Values from 9.95 upward are shown as whole numbers, because %.1f would print 10.0. So
        // 9.96 shows "10" and 3.14 shows "3.1".
        String amount = s.balance >= 9.95f ? String.valueOf(Math.round(s.balance))
                : String.format(Locale.ROOT, "%.1f", s.balance);
        Component bal = Component.translatable("fwip.knockback_bank.balance", amount);
        int bw = font.width(bal);
        // Text color follows the shake level.
        int ink = s.shake == 2 ? 0xFFFF6E5A : s.shake == 1 ? 0xFFFFDC78 : 0xFFEBE1C8;
        collector.submitText(mats, -bw / 2f, -font.lineHeight / 2f, bal.getVisualOrderText(), false,
                Font.DisplayMode.NORMAL, light, ink, 0, 0);
        mats.popPose();

        mats.pushPose();
        mats.translate(0.5f, 9f / 16f, 0.81625f);
        float kw = 0.0105f;
        mats.scale(kw, -kw, kw);
        ComicText.submit(mats, collector, WITHDRAW, 0xFFE63C2D, light);
        mats.popPose();
    }

    private void kaChing(State s, PoseStack mats, SubmitNodeCollector collector, CameraRenderState camera) {
        // t runs from 0 to 1 over the 24-tick float. The pop scale settles within the first 6
        // ticks.
        float t = s.pressAge / 24f;
        float pop = Ease.outBack(Ease.clamp01(s.pressAge / 6f), 2.2f);
        // Alpha stays at 255 until t reaches 0.6 (pressAge 14.4), then eases toward zero by t 1.
        int alpha = Mth.clamp((int) (255f * (1f - Ease.inQuad(Ease.clamp01((t - 0.6f) / 0.4f)))), 0, 255);
        // Skips near-invisible frames at the tail of the fade.
        if (alpha <= 4) return;
        mats.pushPose();
        // Rises 0.6 blocks over the float's life, starting 1.85 blocks above the entity origin.
        mats.translate(0f, 1.85f + t * 0.6f, 0f); // drift up above the counter
        mats.rotate(camera.orientation); // billboard toward the camera
        float k = 0.03f * pop;
        mats.scale(k, -k, k);
        ComicText.submit(mats, collector, KA_CHING, ARGB.color(alpha, 255, 215, 60), 15728880); // full bright
        mats.popPose();
    }
}
