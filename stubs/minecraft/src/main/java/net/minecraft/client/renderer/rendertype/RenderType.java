// Stand-in for Minecraft's RenderType: only what this mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** How geometry is drawn: a named pipeline setup, with the texture it samples if any. */
public record RenderType(String name, @Nullable Identifier texture, boolean translucent) {
}
