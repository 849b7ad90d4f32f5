// Stand-in for Minecraft's TicketStorage: only what this mod calls.
package net.minecraft.world.level;

public class TicketStorage {
}
