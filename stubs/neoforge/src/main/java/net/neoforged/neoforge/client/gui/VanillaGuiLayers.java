// Stand-in for NeoForge's VanillaGuiLayers: only what this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

/** Ids of the vanilla HUD layers, usable as anchors in RegisterGuiLayersEvent. */
public final class VanillaGuiLayers {
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");

    private VanillaGuiLayers() {}
}
