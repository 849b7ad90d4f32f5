// Stand-in for Minecraft's SuggestionProviders: only what this mod calls.
package net.minecraft.commands.synchronization;

public class SuggestionProviders {
}
