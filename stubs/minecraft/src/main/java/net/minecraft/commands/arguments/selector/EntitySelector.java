// Stand-in for Minecraft's EntitySelector: only what this mod calls.
package net.minecraft.commands.arguments.selector;

public class EntitySelector {
}
