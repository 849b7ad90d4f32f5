// Stand-in for REI's DisplayRegistry: only what this mod calls.
package me.shedaniel.rei.api.client.registry.display;

public class DisplayRegistry {
}
