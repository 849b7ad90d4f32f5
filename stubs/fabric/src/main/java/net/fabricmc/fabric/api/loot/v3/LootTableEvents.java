// Stand-in for Fabric API's LootTableEvents: only what this mod calls.
package net.fabricmc.fabric.api.loot.v3;

public class LootTableEvents {
}
