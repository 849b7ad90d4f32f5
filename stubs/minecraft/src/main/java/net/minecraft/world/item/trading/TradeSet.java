// Stand-in for Minecraft's TradeSet: only what this mod calls.
package net.minecraft.world.item.trading;

public class TradeSet {
}
