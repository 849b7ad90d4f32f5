// Stand-in for Forge's Channel: only what this mod calls.
package net.minecraftforge.network;

public class Channel<T> {
    public static class VersionTest {
        public static class Status {
        }
    }
}
