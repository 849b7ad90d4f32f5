// Stand-in for REI's CategoryRegistry: only what this mod calls.
package me.shedaniel.rei.api.client.registry.category;

public class CategoryRegistry {
}
