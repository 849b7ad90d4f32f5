// Stand-in for REI's Renderer: only what this mod calls.
package me.shedaniel.rei.api.client.gui;

public class Renderer {
}
