// Stand-in for REI's Widgets: only what this mod calls.
package me.shedaniel.rei.api.client.gui.widgets;

public class Widgets {
}
