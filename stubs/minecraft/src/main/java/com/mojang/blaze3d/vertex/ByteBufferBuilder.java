// Stand-in for Mojang's ByteBufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
}
