// Stand-in for WTHIT's ItemListComponent: only what this mod calls.
package mcp.mobius.waila.api.component;

public class ItemListComponent {
}
