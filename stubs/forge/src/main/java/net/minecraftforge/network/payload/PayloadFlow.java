// Stand-in for Forge's PayloadFlow: only what this mod calls.
package net.minecraftforge.network.payload;

public class PayloadFlow<T, U> {
}
