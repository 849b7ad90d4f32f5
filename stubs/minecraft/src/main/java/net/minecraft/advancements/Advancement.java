// Stand-in for Minecraft's Advancement: only what this mod calls.
package net.minecraft.advancements;

import java.util.Optional;

/** An advancement; one without a display is hidden. */
public record Advancement(Optional<DisplayInfo> display) {
}
