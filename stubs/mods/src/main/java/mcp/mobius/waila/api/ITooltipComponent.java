// Stand-in for WTHIT's ITooltipComponent: only what this mod calls.
package mcp.mobius.waila.api;

/** A non-text part of a tooltip line. */
public interface ITooltipComponent {
}
