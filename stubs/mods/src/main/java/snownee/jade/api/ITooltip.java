// Stand-in for Jade's ITooltip: only what this mod calls.
package snownee.jade.api;

public class ITooltip {
}
