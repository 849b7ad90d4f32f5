// Stand-in for Mojang's VertexFormatElement: only what this mod calls.
package com.mojang.renderpearl.api.vertex;

/** One attribute of a vertex: its name, its byte offset within the vertex and its size. */
public record VertexFormatElement(String name, int offset, int byteSize) {
}
