// Stand-in for Mojang's RecordCodecBuilder: only what this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
