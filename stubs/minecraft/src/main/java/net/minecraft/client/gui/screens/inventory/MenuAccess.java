// Stand-in for Minecraft's MenuAccess: only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class MenuAccess<T> {
}
