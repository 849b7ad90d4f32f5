// Stand-in for Mojang's Std140Builder: only what this mod calls.
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}
