// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the sounds the overworld played, which
// VentriloquistTest checks between console lines (the console prints no sound).
package com.milelor.fwip.fabric;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;

final class VentriloquistProbe {
    private static volatile MinecraftServer server;

    private VentriloquistProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        ServerTickEvents.END_SERVER_TICK.register(s -> server = s);
    }

    /** The ids of the sounds the overworld played so far, in order. */
    static List<String> sounds() {
        List<String> out = new ArrayList<>();
        for (Level.Emitted e : server.overworld().emitted()) {
            if (e.what() instanceof SoundEvent sound) out.add(sound.location().toString());
        }
        return out;
    }
}
