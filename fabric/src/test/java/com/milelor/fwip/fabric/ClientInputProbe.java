// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the server's side of what the
// client's input handlers sent, which ClientInputHandlersTest checks.
package com.milelor.fwip.fabric;

import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGrabs;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

import standin.launch.Console;

final class ClientInputProbe {
    private ClientInputProbe() {}

    static void clearInventory() {
        Console.running().player().getInventory().clearContent();
    }

    /** The phase of the player's star sword on the server; -1 without one. */
    static int swordPhase() {
        StarSword sword = StarSword.ofShooter(Console.running().player());
        return sword == null ? -1 : sword.phase();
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
