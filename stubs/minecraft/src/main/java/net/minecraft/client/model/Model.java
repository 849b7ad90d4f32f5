// Stand-in for Minecraft's Model: only what this mod calls.
package net.minecraft.client.model;

public class Model<T> {
    public static class Simple {
    }
}
