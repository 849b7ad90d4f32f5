// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the server's side of what the
// client's input handlers sent and what the client shows, which ClientInputHandlersTest checks.
package com.milelor.fwip.fabric;

import com.milelor.fwip.client.speech.SpeechBubbles;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGrabs;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

import standin.launch.Console;

final class ClientInputProbe {
    private ClientInputProbe() {}

    static void clearInventory() {
        Console.running().player().getInventory().clearContent();
    }

    /** The text of each speech bubble the client shows, by speaker type. */
    static String bubbles() {
        StringBuilder out = new StringBuilder();
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
            String text = SpeechBubbles.currentText(e.getId());
            if (text != null) out.append(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())).append(": ").append(text);
        }
        return out.toString();
    }

    /** The size the server holds its pig at (as a multiple of its own); 0 without one. */
    static double pigSize() {
        for (Entity e : Console.running().player().level().getAllEntities()) {
            if (e instanceof LivingEntity pig && e.getType() == EntityTypes.PIG) {
                return PerspectiveGrabs.heldMultiplier(pig);
            }
        }
        return 0;
    }
}
