// Stand-in for Minecraft's ModelPart: only what this mod calls.
package net.minecraft.client.model.geom;

public class ModelPart {
    public static class Cube {
    }
    public static class Polygon {
    }
    public static class Vertex {
    }
}
