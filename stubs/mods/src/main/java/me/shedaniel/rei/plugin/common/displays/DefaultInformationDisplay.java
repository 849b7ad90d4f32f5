// Stand-in for REI's DefaultInformationDisplay: only what this mod calls.
package me.shedaniel.rei.plugin.common.displays;

public class DefaultInformationDisplay {
}
