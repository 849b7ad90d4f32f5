// Stand-in for Minecraft's IdentifierArgument: only what this mod calls.
package net.minecraft.commands.arguments;

public class IdentifierArgument {
}
