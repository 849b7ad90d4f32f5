// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the client's world and state that
// FabricClientWorldTest checks, between console lines.
package com.milelor.fwip.fabric;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.DartAtlas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;

final class ClientWorldProbe {
    private ClientWorldProbe() {}

    /** How many stuck darts the client knows of on the zombie its level holds; -1 when it holds none. */
    static int stuckOnZombie() {
        for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
            if (e.getType() == EntityTypes.ZOMBIE) return ClientState.stuck(e).size();
        }
        return -1;
    }

    /** The client's level, and whether its player is elsewhere. */
    static String level() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level.dimension().identifier() + (mc.player.level() == mc.level ? "" : ", its player elsewhere");
    }

    /** The client level's game time and its server's, which it keeps up with. */
    static String gameTimes() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level.getGameTime() + " " + mc.getSingleplayerServer().overworld().getGameTime();
    }

    /** What the dart atlas reports of the last resource load: how many dart textures the items atlas holds. */
    static String dartAtlas() {
        return DartAtlas.report();
    }

    /** The plain dart's sprite in the items atlas: its name, then u0 u1 v0 v1 in the sheet. */
    static String plainDartSprite() {
        TextureAtlasSprite s = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(DartAtlas.ATLAS)
                .getSprite(Fwip.id("entity/dart/plain_dart"));
        return s.contents().name() + " " + s.getU0() + " " + s.getU1() + " " + s.getV0() + " " + s.getV1();
    }
}
