// Stand-in for Minecraft's MultiPlayerGameMode: only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.LocalPlayer;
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
 * The client's side of the player's actions: the game mode, and the actions themselves, run on the local player
 * and noted in the list of what would be sent to the server.
 */
public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private final List<String> sent = new ArrayList<>();
    private GameType localPlayerMode;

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

    public InteractionResult useItem(LocalPlayer player, InteractionHand hand) {
        this.sent.add("use_item " + hand);
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(player.level(), player, hand);
    }

    /** Uses the block first; when the block passes, the held item is used on it. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        this.sent.add("use_item_on " + hand + " " + hit.getBlockPos());
        InteractionResult result = player.level().getBlockState(hit.getBlockPos())
                .useWithoutItem(player.level(), player, hit);
        if (result.consumesAction()) return result;
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    public InteractionResult interact(LocalPlayer player, Entity target, EntityHitResult hit, InteractionHand hand) {
        this.sent.add("interact " + target.getId() + " " + hand);
        return target.interact(player, hand, hit.getLocation().subtract(target.position()));
    }

    public void releaseUsingItem(LocalPlayer player) {
        this.sent.add("release_using_item");
        player.releaseUsingItem();
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, LocalPlayer player) {
        this.sent.add("container_click " + containerId + " " + slot + " " + button + " " + input);
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slot, button, input, player);
        }
    }
}
