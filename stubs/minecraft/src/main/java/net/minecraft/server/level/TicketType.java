// Stand-in for Minecraft's TicketType: only what this mod calls.
package net.minecraft.server.level;

public class TicketType {
}
