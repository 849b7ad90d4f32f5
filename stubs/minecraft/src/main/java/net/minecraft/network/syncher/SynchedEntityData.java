// Stand-in for Minecraft's SynchedEntityData: only what this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
    public static class DataValue<T> {
    }
}
