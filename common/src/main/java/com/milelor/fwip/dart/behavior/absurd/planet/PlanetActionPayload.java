/*
 * Carries one client interaction with a personal planet to the server as five varints: the
 * planet's entity id, an action code, a cell, a face and a hand. register hands the type, codec,
 * RULES and handler to FwipPayloads.serverbound. The handler runs with the sending ServerPlayer.
 * It looks the planet up in that player's own level and drops stale ids and out-of-range faces. It
 * then sends USE to PersonalPlanet#use and the three mining codes to PersonalPlanet#mine.
 */
package com.milelor.fwip.dart.behavior.absurd.planet;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

/**
 * C2S: a player interacted with a personal planet: a use (right-click) on a
 * cell face, or a mining step ({@link PersonalPlanet#mine}). Rate-limited by
 * {@link #RULES}.
 */
public record PlanetActionPayload(int planetId, int action, int cell, int face, int hand) implements CustomPacketPayload {
    /**
     * Action codes. The MINE_* values are passed unchanged to PersonalPlanet#mine as its step
     * argument.
     */
    public static final int USE = 0;
    public static final int MINE_START = 1;
    public static final int MINE_ABORT = 2;
    public static final int MINE_FINISH = 3;

    public static final Type<PlanetActionPayload> TYPE =
            new Type<>(Fwip.id("planet_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanetActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PlanetActionPayload::planetId,
                    ByteBufCodecs.VAR_INT, PlanetActionPayload::action,
                    ByteBufCodecs.VAR_INT, PlanetActionPayload::cell,
                    ByteBufCodecs.VAR_INT, PlanetActionPayload::face,
                    ByteBufCodecs.VAR_INT, PlanetActionPayload::hand,
                    PlanetActionPayload::new);

    static final ServerboundGuard.Rules RULES = new ServerboundGuard.Rules(20, 20.0, true);

    static void register() {
        FwipPayloads.serverbound(TYPE, CODEC, RULES, PlanetActionPayload::handle);
    }

    private static void handle(PlanetActionPayload p, ServerPlayer player) {
        // The lookup only searches the sender's current level. An unknown id, an entity that is
        // not a planet, or a removed planet ends handling silently.
        if (!(player.level().getEntity(p.planetId) instanceof PersonalPlanet planet) || planet.isRemoved()) return;
        // Direction.from3DDataValue accepts face values 0 to 5. The check runs before the switch,
        // so a mining action with a bad face is also dropped, even though mine never reads the
        // face.
        if (p.face < 0 || p.face >= 6) return;
        switch (p.action) {
            // A hand of 1 selects the off hand. Every other value, including negatives, falls back
            // to the main hand.
            case USE -> planet.use(player, p.hand == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND,
                    p.cell, Direction.from3DDataValue(p.face));
            case MINE_START, MINE_ABORT, MINE_FINISH -> planet.mine(player, p.cell, p.action);
            // Unknown action codes are ignored without any reply.
            default -> { }
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
