// Stand-in for Mojang's InputConstants: only what this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}
