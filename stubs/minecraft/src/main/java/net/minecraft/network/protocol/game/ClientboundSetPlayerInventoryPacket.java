// Stand-in for Minecraft's ClientboundSetPlayerInventoryPacket: a slot of the player's inventory, for its client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

/** What a slot of the player's inventory (0-40) now holds. */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements ClientGamePacket {
}
