// Stand-in for REI's Renderer: only what this mod calls.
package me.shedaniel.rei.api.client.gui;

/** Something the viewer can draw, such as a category icon. */
public interface Renderer {
}
