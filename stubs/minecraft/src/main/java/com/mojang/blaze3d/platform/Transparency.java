// Stand-in for Mojang's Transparency: only what this mod calls.
package com.mojang.blaze3d.platform;

/** Whether an image has fully transparent pixels and whether it has partly transparent ones. */
public record Transparency(boolean hasTransparent, boolean hasTranslucent) {
}
