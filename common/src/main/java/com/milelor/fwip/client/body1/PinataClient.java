/*
 * Sets off a client-only firework burst at the payload's position, with two explosions whose
 * colours come from a random source seeded by the payload's data. Every client given the same data
 * draws the same colours.
 */
package com.milelor.fwip.client.body1;

import com.milelor.fwip.network.payload.DartFxPayload;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.FireworkExplosion;

/**
 * Client-only firework burst, seeded from the payload so its colours are the same for everyone.
 */
public final class PinataClient {
    private PinataClient() {}

    public static void burst(ClientLevel level, DartFxPayload fx) {
        // The seed is the only source of randomness here, and each nextInt call consumes the
        // sequence in order. Reordering or adding calls below changes the colours for every seed.
        RandomSource r = RandomSource.create(fx.data());
        List<FireworkExplosion> explosions = new ArrayList<>();
        // 4 + nextInt(3) yields 4 to 6 colours. The burst gets two fade colours and both flags
        // set; the small ball gets no fade colours and only the second flag.
        explosions.add(new FireworkExplosion(FireworkExplosion.Shape.BURST,
                colours(r, 4 + r.nextInt(3)), colours(r, 2), true, true));
        explosions.add(new FireworkExplosion(FireworkExplosion.Shape.SMALL_BALL,
                colours(r, 4 + r.nextInt(3)), new IntArrayList(), false, true));
        // vec.y = burst size, lifting the origin slightly
        double size = Math.max(0.5, fx.vec().y);
        // The origin rises by a tenth of the size, and the size is never less than 0.5. A vec.y of
        // 3 lifts it 0.3 blocks, while 0 or a negative value lifts it 0.05.
        level.createFireworks(fx.pos().x, fx.pos().y + size * 0.1, fx.pos().z, 0, 0, 0,
                explosions, true);
    }

    private static IntArrayList colours(RandomSource r, int n) {
        IntArrayList out = new IntArrayList();
        List<DyeColor> dyes = DyeColor.VALUES;
        // Each pick draws uniformly from all dye colours with replacement, so the same colour can
        // repeat; when n is 0 the list is empty.
        for (int i = 0; i < n; i++) out.add(dyes.get(r.nextInt(dyes.size())).getFireworkColor());
        return out;
    }
}
