// Stand-in for REI's EntryRegistry: only what this mod calls.
package me.shedaniel.rei.api.client.registry.entry;

public class EntryRegistry {
}
