// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads what the client's camera follows,
// which PlayerActionsClientTest checks.
package com.milelor.fwip.fabric;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

final class PlayerActionsClientProbe {
    private PlayerActionsClientProbe() {}

    /** The type of the entity the client's camera follows ("player" for its own player). */
    static String camera() {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        return camera == mc.player ? "player" : String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(camera.getType()));
    }
}
