// Stand-in for Minecraft's GlobalSettingsUniform: only what this mod calls.
package net.minecraft.client.renderer;

public class GlobalSettingsUniform {
}
