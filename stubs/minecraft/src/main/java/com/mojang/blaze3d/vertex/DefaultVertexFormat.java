// Stand-in for Mojang's DefaultVertexFormat: only what this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

/** The vertex layouts the game draws with. */
public class DefaultVertexFormat {
    /** Position (3 floats), Color (4 bytes), UV0 (2 floats), UV1 overlay and UV2 light (2 shorts each), Normal (3 bytes + pad). */
    public static final VertexFormat ENTITY = VertexFormat.builder().add("Position", 12).add("Color", 4).add("UV0", 8)
            .add("UV1", 4).add("UV2", 4).add("Normal", 3).padding(1).build();
}
