package com.milelor.fwip.client.absurd.souls;

import com.milelor.fwip.dart.behavior.absurd.souls.MimeBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;

/**
 * Block-outline colour for mime blocks: a pulsing translucent white instead of
 * the vanilla colour.
 */
public final class MimeOutline {

    private MimeOutline() {}

    /** Returns the outline colour for {@code pos}, or {@code vanilla} when it is not a mime block. */
    public static int colour(BlockPos pos, int vanilla) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !(level.getBlockState(pos).getBlock() instanceof MimeBlock)) return vanilla;
        // A slow breathing white.
        float t = (level.getGameTime() % 40) / 40.0F;
        int a = 100 + (int) (15 * Math.sin(t * Math.PI * 2));
        return ARGB.color(a, 255, 255, 255);
    }
}
