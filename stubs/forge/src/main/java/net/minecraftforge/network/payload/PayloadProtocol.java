// Stand-in for Forge's PayloadProtocol: only what this mod calls.
package net.minecraftforge.network.payload;

public class PayloadProtocol<T, U> {
}
