// Stand-in for REI's Widget: only what this mod calls.
package me.shedaniel.rei.api.client.gui.widgets;

public class Widget {
}
