// Stand-in for Forge's BusGroup: only what this mod calls.
package net.minecraftforge.eventbus.api.bus;

public class BusGroup {
}
