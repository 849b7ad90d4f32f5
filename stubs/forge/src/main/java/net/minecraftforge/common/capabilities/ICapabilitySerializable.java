// Stand-in for Forge's ICapabilitySerializable: only what this mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilitySerializable<T> {
}
