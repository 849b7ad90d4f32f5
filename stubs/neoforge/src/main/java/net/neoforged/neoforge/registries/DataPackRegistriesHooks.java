// Stand-in for NeoForge's DataPackRegistriesHooks: only what this mod calls.
package net.neoforged.neoforge.registries;

public class DataPackRegistriesHooks {
}
