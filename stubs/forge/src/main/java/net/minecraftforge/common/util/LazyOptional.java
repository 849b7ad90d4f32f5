// Stand-in for Forge's LazyOptional: only what this mod calls.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
