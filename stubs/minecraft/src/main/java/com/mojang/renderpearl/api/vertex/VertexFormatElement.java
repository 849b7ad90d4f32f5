// Stand-in for Mojang's VertexFormatElement: only what this mod calls.
package com.mojang.renderpearl.api.vertex;

public class VertexFormatElement {
}
