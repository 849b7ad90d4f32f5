// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads the client's world and state that
// FabricClientWorldTest checks, between console lines.
package com.milelor.fwip.fabric;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.DartAtlas;
import com.milelor.fwip.pull.PullPhase;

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

    /**
     * The pull the client keeps on a first host after its puller's next pull names a second host, the first
     * never ended: that pull's target, or -1 for none. Ids that no entity of the world has; both pulls end after.
     */
    static int pullLeftOnTheFirstHost() {
        ClientState.setPull(900001, 900002, 1, PullPhase.HOLD, 20);
        ClientState.setPull(900001, 900003, 2, PullPhase.HOLD, 20);
        ClientState.PullAnim left = ClientState.pullOnHost(900002);
        ClientState.setPull(900001, 900003, 2, PullPhase.NONE, 0);
        ClientState.setPull(900001, 900002, 1, PullPhase.NONE, 0);
        return left == null ? -1 : left.target();
    }
}
