// Stand-in for NeoForge's IConfigScreenFactory: only what this mod calls.
package net.neoforged.neoforge.client.gui;

public class IConfigScreenFactory {
}
