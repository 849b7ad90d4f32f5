// Stand-in for Minecraft's DisplayInfo: only what this mod calls.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/** How an advancement is shown: its title and description. */
public record DisplayInfo(Component title, Component description) {
}
