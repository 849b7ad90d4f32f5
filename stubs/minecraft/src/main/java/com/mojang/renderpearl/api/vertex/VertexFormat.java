// Stand-in for Mojang's VertexFormat: only what this mod calls.
package com.mojang.renderpearl.api.vertex;

import java.util.ArrayList;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** The attributes of a vertex, laid out one after another. */
public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, int vertexSize) {
        this.elements = elements;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public @Nullable VertexFormatElement getElement(String name) {
        for (VertexFormatElement e : this.elements) {
            if (e.name().equals(name)) return e;
        }
        return null;
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + this.elements.stream().map(VertexFormatElement::name).toList();
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int offset;

        public Builder add(String name, int byteSize) {
            this.elements.add(new VertexFormatElement(name, this.offset, byteSize));
            this.offset += byteSize;
            return this;
        }

        public Builder padding(int bytes) {
            this.offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(List.copyOf(this.elements), this.offset);
        }
    }
}
