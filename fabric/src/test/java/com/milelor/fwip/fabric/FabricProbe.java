// Test helper: loaded by the game's class loader (LaunchedGame.probe), it reads and sets the world's state that
// FabricJobsTest checks, between console lines (while the console waits for input).
package com.milelor.fwip.fabric;

import java.util.ArrayList;
import java.util.List;

import com.milelor.fwip.entity.DartEntity;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class FabricProbe {
    private static volatile MinecraftServer server;
    private static LivingEntity target;

    private FabricProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        ServerTickEvents.END_SERVER_TICK.register(s -> server = s);
    }

    private static ServerPlayer player() {
        return server.getPlayerList().getPlayers().get(0);
    }

    /** How many of the item the player's inventory holds. */
    static int count(String item) {
        return player().getInventory().countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)));
    }

    /** The effects on the player, or on the probe's target mob, as their ids. */
    static List<String> effects(boolean onTarget) {
        List<String> out = new ArrayList<>();
        for (MobEffectInstance e : (onTarget ? target : player()).getActiveEffects()) {
            out.add(e.getEffect().unwrapKey().map(k -> k.identifier().toString()).orElse("?"));
        }
        return out;
    }

    /** Sets the player's operator level (0: not an operator). */
    static void operator(int level) {
        server.setOperator(player().nameAndId(), level);
    }

    /** Puts a mob of the type 4 blocks in front of the player (who faces +Z), at the player's eye level. */
    static void spawnTarget(String type) {
        ServerPlayer p = player();
        ServerLevel level = (ServerLevel) p.level();
        target = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(type))
                .create(level, EntitySpawnReason.COMMAND);
        target.snapTo(p.getX(), p.getY(), p.getZ() + 4, 180, 0);
        level.addFreshEntity(target);
        p.snapTo(p.getX(), p.getY(), p.getZ(), 0, 0);
    }

    /** The player draws the item in the main hand, as the server does when the client uses it. */
    static String use(String item) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item))));
        return p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND).toString()
                + (p.isUsingItem() ? " using" : " idle");
    }

    /** The player lets go of the item in use. */
    static void release() {
        player().releaseUsingItem();
    }

    /** The darts flying or lying in the player's level, as "type inGround". */
    static List<String> darts() {
        List<String> out = new ArrayList<>();
        for (Entity e : player().level().getAllEntities()) {
            if (e instanceof DartEntity d) out.add(d.dartType().path() + (d.isInGroundPublic() ? " in ground" : " flying"));
        }
        return out;
    }
}
