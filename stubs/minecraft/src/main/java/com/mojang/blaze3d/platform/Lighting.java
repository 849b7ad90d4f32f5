// Stand-in for Mojang's Lighting: only what this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static class Entry {
    }
}
