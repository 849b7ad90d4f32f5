// Stand-in for Trinkets's TrinketSlotAccess: only what this mod calls.
package eu.pb4.trinkets.api;

public class TrinketSlotAccess {
}
