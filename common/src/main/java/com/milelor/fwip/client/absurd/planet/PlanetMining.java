package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanetDart;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetActionPayload;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetClientBridge;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of breaking and using blocks on a personal planet: holding attack on a
 * planet block accumulates break progress locally (with swings, hit sounds and crumbs)
 * and reports start, abort and finish to the server. Creative players only send the start.
 * <p>
 * Also handles right-clicks: opening a usable block or placing the held block item,
 * both sent to the server as a planet action.
 */
public final class PlanetMining {
    private PlanetMining() {}

    /**
     * planetId and cell are -1 while nothing is being broken; tick() treats planetId < 0 as idle.
     */
    private static int planetId = -1;
    private static int cell = -1;
    private static int face;
    private static float progress;
    private static int ticks;

    static void init() {
        FwipClient.onClientTick(PlanetMining::tick);
        FwipClient.onLogout(PlanetMining::stop);
        PlanetClientBridge.useHandler = PlanetMining::use;
    }

    /** What the player's reach finds on this planet, {@code null} when it finds nothing. */
    static PlanetGrid.@Nullable Hit target(PersonalPlanet planet, Player player) {
        // The ray runs from the eye along the view direction for the player's block reach, and is
        // tested against the planet's own grid.
        Vec3 eye = player.getEyePosition(1f), end = eye.add(player.getViewVector(1f).scale(player.blockInteractionRange()));
        return planet.clipLocal(eye, end, false);
    }

    /** Attack pressed on a planet: begins breaking the targeted block if the player may dig. */
    public static void start(PersonalPlanet planet) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        // A null dart applies no restriction; when present, its digging toggle must be on.
        if (p == null || !p.mayBuild() || (dart != null && !dart.digging.on())) return;
        var hit = target(planet, p);
        if (hit == null) return;
        // Any break already under way is aborted first, so the server gets the abort for the old
        // cell before the start for the new one.
        stop();
        planetId = planet.getId();
        cell = hit.cell();
        face = hit.face().get3DDataValue();
        progress = 0f;
        ticks = 0;
        // The state fields are set before sending because send() reads planetId and cell from
        // them.
        send(planet, PlanetActionPayload.MINE_START);
        swing(p);
        // creative: no client-side progress to track
        if (p.getAbilities().instabuild) planetId = cell = -1;
    }

    /** Aborts the current break, if any, and clears the state. */
    private static void stop() {
        Minecraft mc = Minecraft.getInstance();
        // The abort is sent only while the planet entity is still in the level; the state is
        // cleared either way.
        if (planetId >= 0 && cell >= 0 && mc.level != null
                && mc.level.getEntity(planetId) instanceof PersonalPlanet planet) {
            send(planet, PlanetActionPayload.MINE_ABORT);
        }
        planetId = cell = -1;
        progress = 0f;
    }

    /** Swings the main hand locally and tells the server about the punch. */
    private static void swing(LocalPlayer p) {
        p.swing(InteractionHand.MAIN_HAND, p.getMainHandItem().getAttackAnimation(), false);
        p.connection.send(ServerboundPunchPacket.INSTANCE);
    }

    /**
     * Sent codes are 1 start, 2 abort and 3 finish, carrying the stored planetId and cell; use()
     * builds its own payload with code 0.
     */
    private static void send(PersonalPlanet planet, int action) {
        FwipNetwork.INSTANCE.sendToServer(new PlanetActionPayload(planetId, action,
                planet.grid().keyOf(cell), face, 0));
    }

    /** Advances the break while attack stays held on the same block; finishes when full. */
    private static void tick(Minecraft mc) {
        if (planetId < 0) return;
        LocalPlayer p = mc.player;
        // If the planet has gone, the state is dropped without an abort, since there is no entity
        // to send it through.
        if (p == null || mc.level == null
                || !(mc.level.getEntity(planetId) instanceof PersonalPlanet planet) || planet.isRemoved()) {
            planetId = cell = -1;
            return;
        }
        var hit = target(planet, p);
        // Releasing attack, looking off the planet, moving to another cell or opening a screen
        // aborts. Turning to another face of the same cell keeps going.
        if (!mc.options.keyAttack.isDown() || hit == null || hit.cell() != cell || mc.gui.screen() != null) {
            stop();
            return;
        }
        PlanetBlock b = hit.block();
        ticks++;
        progress += PersonalPlanet.destroyProgress(p, b.state);
        swing(p);
        Vec3 at = planet.toWorld(hit.x(), hit.y(), hit.z());
        SoundType st = b.state.getSoundType();
        // Hit sounds play on ticks 1, 5, 9 and so on, and crumbs on even ticks. A sound type of
        // volume 1 and pitch 1 plays at 0.25 volume and 0.5 pitch.
        if (ticks % 4 == 1) {
            mc.level.playLocalSound(at.x, at.y, at.z, st.getHitSound(), SoundSource.BLOCKS,
                    (st.getVolume() + 1f) / 8f, st.getPitch() * 0.5f, false);
        }
        if (ticks % 2 == 0) PlanetParticles.crumbs(planet, b.state, at, 1);
        // Finishing clears the state directly rather than through stop(), so no abort follows the
        // finish.
        if (progress >= 1f) {
            send(planet, PlanetActionPayload.MINE_FINISH);
            planetId = cell = -1;
            progress = 0f;
        }
    }

    /** The cracking shown on the cube being mined, 0..9, or {@code -1}. */
    public static int crackStage(PersonalPlanet planet, int idx) {
        // For example, progress 0.37 gives stage 3, and the cap holds it at 9.
        return planet.getId() == planetId && idx == cell ? Math.min(9, (int) (progress * 10f)) : -1;
    }

    /** Right-click on a planet: uses the targeted block or places the held block item. */
    private static boolean use(PersonalPlanet planet, Player player, InteractionHand hand) {
        Minecraft mc = Minecraft.getInstance();
        if (player != mc.player) return false;
        var hit = target(planet, player);
        // Only acts while the planet's phase is 1; false means nothing was sent.
        if (hit == null || planet.phase() != PersonalPlanet.PLANET) return false;
        ItemStack stack = player.getItemInHand(hand);
        PersonalPlanetDart dart = PersonalPlanetDart.get();
        // Sneaking opens the block only with an empty hand, so a sneaking player holding a block
        // item places it instead.
        boolean opens = (isContainer(hit.block()) || PersonalPlanet.usable(hit.block().state))
                && (!player.isSecondaryUseActive() || stack.isEmpty())
                && (dart == null || dart.usingBlocks.on());
        boolean place = stack.getItem() instanceof BlockItem && player.mayBuild() && (dart == null || dart.building.on());
        if (!opens && !place) return false;
        FwipNetwork.INSTANCE.sendToServer(new PlanetActionPayload(planet.getId(),
                PlanetActionPayload.USE, planet.grid().keyOf(hit.cell()),
                hit.face().get3DDataValue(), hand == InteractionHand.OFF_HAND ? 1 : 0));
        return true;
    }

    /**
     * Whether the block's entity would offer a menu — probed once per block with a
     * throwaway block entity and cached.
     */
    private static final Map<Block, Boolean> CONTAINERS = new IdentityHashMap<>();

    private static boolean isContainer(PlanetBlock b) {
        // The cache is keyed by Block identity, so every state of a block shares the answer probed
        // with whichever state came first.
        if (!b.state.hasBlockEntity() || !(b.state.getBlock() instanceof EntityBlock eb)) return false;
        return CONTAINERS.computeIfAbsent(b.state.getBlock(),
                k -> eb.newBlockEntity(BlockPos.ZERO, b.state) instanceof MenuProvider);
    }
}
