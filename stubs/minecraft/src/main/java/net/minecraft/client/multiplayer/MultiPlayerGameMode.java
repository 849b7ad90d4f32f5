// Stand-in for Minecraft's MultiPlayerGameMode: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The client's side of the player's actions: the game mode, and the actions themselves, sent to the server and
 * run on the local player as the client predicts them (both noted in the list of what was sent).
 */
public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private final List<String> sent = new ArrayList<>();
    private GameType localPlayerMode;
    /** The hotbar slot the server was last told the player holds. */
    private int carriedIndex;

    public MultiPlayerGameMode(ClientPacketListener connection, GameType mode) {
        this.connection = connection;
        this.localPlayerMode = mode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public GameType getPlayerMode() {
        return this.localPlayerMode;
    }

    public boolean canHurtPlayer() {
        return this.localPlayerMode.isSurvival();
    }

    /** Each client tick the server is told the selected hotbar slot, if it changed. */
    public void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) ensureHasSentCarriedItem(player);
    }

    /** Tells the server the selected hotbar slot when it changed since it was last told (each tick, before each action). */
    public void ensureHasSentCarriedItem(LocalPlayer player) {
        int slot = player.getInventory().getSelectedSlot();
        if (slot != this.carriedIndex) {
            this.carriedIndex = slot;
            this.connection.send(new ServerboundSetCarriedItemPacket(slot));
        }
    }

    /** Sends the use; the client predicts it unless the item cools down. */
    public InteractionResult useItem(LocalPlayer player, InteractionHand hand) {
        ensureHasSentCarriedItem(player);
        this.sent.add("use_item " + hand);
        this.connection.send(new ServerboundUseItemPacket(hand, player.getYRot(), player.getXRot()));
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.getItem().use(player.level(), player, hand);
    }

    /** Uses the block first; when the block passes, the held item is used on it. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ensureHasSentCarriedItem(player);
        this.sent.add("use_item_on " + hand + " " + hit.getBlockPos());
        this.connection.send(new ServerboundUseItemOnPacket(hand, hit));
        InteractionResult result = player.level().getBlockState(hit.getBlockPos())
                .useWithoutItem(player.level(), player, hit);
        if (result.consumesAction()) return result;
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult interact(LocalPlayer player, Entity target, EntityHitResult hit, InteractionHand hand) {
        ensureHasSentCarriedItem(player);
        this.sent.add("interact " + target.getId() + " " + hand);
        this.connection.send(ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand,
                hit.getLocation().subtract(target.position())));
        return target.interact(player, hand, hit.getLocation().subtract(target.position()));
    }

    public void releaseUsingItem(LocalPlayer player) {
        ensureHasSentCarriedItem(player);
        this.sent.add("release_using_item");
        this.connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM,
                BlockPos.ZERO, Direction.DOWN));
        player.releaseUsingItem();
    }

    /** Sends the hit; the client's player attacks too, as the client predicts it. */
    public void attack(LocalPlayer player, Entity target) {
        ensureHasSentCarriedItem(player);
        this.sent.add("attack " + target.getId());
        this.connection.send(ServerboundInteractPacket.createAttackPacket(target, player.isShiftKeyDown()));
        if (this.localPlayerMode != GameType.SPECTATOR) {
            player.attack(target);
            player.resetAttackStrengthTicker();
        }
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, LocalPlayer player) {
        this.sent.add("container_click " + containerId + " " + slot + " " + button + " " + input);
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slot, button, input, player);
        }
    }
}
