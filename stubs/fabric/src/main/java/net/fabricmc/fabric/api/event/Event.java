// Stand-in for Fabric API's Event: only what this mod calls.
package net.fabricmc.fabric.api.event;

public class Event {
}
