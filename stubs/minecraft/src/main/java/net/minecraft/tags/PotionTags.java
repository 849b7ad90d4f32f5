// Stand-in for Minecraft's PotionTags: only what this mod calls.
package net.minecraft.tags;

public final class PotionTags {
    private PotionTags() {
    }
}
