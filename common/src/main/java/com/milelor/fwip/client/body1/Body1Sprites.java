package com.milelor.fwip.client.body1;

import net.minecraft.client.particle.SpriteSet;

/**
 * Hands particle sprite sets to the body1 clients that spawn their own
 * particles (LeechClient, SympathyClient).
 */
public final class Body1Sprites {

    private Body1Sprites() {
    }

    /**
     * Until this runs, LeechClient drops every stream because its sprites are null.
     */
    public static void leech(SpriteSet s) {
        LeechClient.sprites = s;
    }

    public static void heart(SpriteSet s) {
        SympathyClient.heartSprites = s;
    }

    public static void thread(SpriteSet s) {
        SympathyClient.threadSprites = s;
    }
}
