// Stand-in for Architectury's EventResult: only what this mod calls.
package dev.architectury.event;

public class EventResult {
}
