// Stand-in for Trinkets's TrinketAttachment: only what this mod calls.
package eu.pb4.trinkets.api;

public class TrinketAttachment {
}
