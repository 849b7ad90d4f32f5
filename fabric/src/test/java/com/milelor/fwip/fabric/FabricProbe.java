// Test helper: loaded by the game's class loader (InProcessGame.probe), it reads and sets the world's state that
// FabricJobsTest checks, between console lines (while the console waits for input).
package com.milelor.fwip.fabric;

import java.util.ArrayList;
import java.util.List;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.entity.DartEntity;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class FabricProbe {
    private static volatile MinecraftServer server;
    private static LivingEntity target;

    private FabricProbe() {}

    /** Catches the server at its next tick. */
    static void attach() {
        ServerTickEvents.END_SERVER_TICK.register(s -> server = s);
    }

    /** The console's player, as the overworld holds it. */
    private static ServerPlayer player() {
        return server.overworld().players().get(0);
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

    /** The amplifier of the effect on the player, or -1 without it. */
    static int amplifier(String effect) {
        for (MobEffectInstance e : player().getActiveEffects()) {
            if (e.getEffect().unwrapKey().map(k -> k.identifier().toString().equals(effect)).orElse(false)) {
                return e.getAmplifier();
            }
        }
        return -1;
    }

    /** Takes every effect off the player. */
    static void clearEffects() {
        player().removeAllEffects();
    }

    /** Sets the player's operator level (0: not an operator). */
    static void operator(int level) {
        server.setOperator(player().nameAndId(), level);
    }

    /** Turns the player to the yaw (level) and puts a mob of the type 3 blocks in front, facing the player. */
    static void spawnTarget(String type, float yaw) {
        ServerPlayer p = player();
        ServerLevel level = (ServerLevel) p.level();
        p.snapTo(p.getX(), p.getY(), p.getZ(), yaw, 0);
        target = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(type))
                .create(level, EntitySpawnReason.COMMAND);
        Vec3 at = p.position().add(Vec3.directionFromRotation(0, yaw).scale(3));
        target.snapTo(at.x, at.y, at.z, yaw + 180, 0);
        level.addFreshEntity(target);
    }

    /** The probe's target mob: its UUID, for selectors. */
    static String targetUuid() {
        return target.getStringUUID();
    }

    /** The middle of the probe's target mob, as "x y z" (it may have walked). */
    static String targetCenter() {
        Vec3 c = target.getBoundingBox().getCenter();
        return c.x + " " + c.y + " " + c.z;
    }

    /** Where the probe's target mob is and how it fares, for failure messages. */
    static String targetState() {
        return target.position() + " health " + target.getHealth() + (target.isRemoved() ? " removed" : "");
    }

    /** Hurts the probe's target mob to death; says whether it died. */
    static boolean killTarget() {
        ServerLevel level = (ServerLevel) target.level();
        target.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
        return target.isDeadOrDying();
    }

    /** The item stacks lying in the player's level, as "count id". */
    static List<String> droppedItems() {
        List<String> out = new ArrayList<>();
        for (Entity e : player().level().getAllEntities()) {
            if (e instanceof ItemEntity item && !item.isRemoved()) {
                out.add(item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()));
            }
        }
        return out;
    }

    /** Puts the item in the player's main hand and the ammo (count 0: nothing) in the off hand. */
    static void hold(String item, String ammo, int count) {
        ServerPlayer p = player();
        p.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item))));
        p.setItemInHand(InteractionHand.OFF_HAND, count == 0 ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(ammo)), count));
    }

    /** The stack in the player's off hand, as "count id". */
    static String offhand() {
        ItemStack stack = player().getOffhandItem();
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** Empties the player's inventory (both hands included). */
    static void clearInventory() {
        player().getInventory().clearContent();
    }

    /** The id of the block at the position in the player's level. */
    static String block(int x, int y, int z) {
        BlockState state = player().level().getBlockState(new BlockPos(x, y, z));
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /** The path of the dart type the pouch command puts in the given slot: the registered types, in order. */
    static String registeredDart(int index) {
        return List.copyOf(DartBehaviors.registeredTypes()).get(index).path();
    }

    /** The darts flying or lying in the player's level, as "type flying|in ground[ long breath]". */
    static List<String> darts() {
        List<String> out = new ArrayList<>();
        for (Entity e : player().level().getAllEntities()) {
            if (e instanceof DartEntity d) out.add(d.dartType().path() + (d.isInGroundPublic() ? " in ground" : " flying")
                    + (d.isLongBreath() ? " long breath" : ""));
        }
        return out;
    }
}
