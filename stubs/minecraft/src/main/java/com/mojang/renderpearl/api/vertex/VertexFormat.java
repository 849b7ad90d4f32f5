// Stand-in for Mojang's VertexFormat: only what this mod calls.
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
}
