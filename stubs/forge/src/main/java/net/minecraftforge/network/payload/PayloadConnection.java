// Stand-in for Forge's PayloadConnection: only what this mod calls.
package net.minecraftforge.network.payload;

public class PayloadConnection<T> {
}
