// Stand-in for Forge's CapabilityToken: only what this mod calls.
package net.minecraftforge.common.capabilities;

public class CapabilityToken {
}
