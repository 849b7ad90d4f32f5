// Stand-in for Minecraft's SpecialModelRenderer: only what this mod calls.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<T> {
    public class BakingContext {
    }
    public interface Unbaked<T> {
    }
}
