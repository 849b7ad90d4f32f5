// Stand-in for Minecraft's WanderingTrader: only what this mod calls.
package net.minecraft.world.entity.npc.wanderingtrader;

public class WanderingTrader {
}
