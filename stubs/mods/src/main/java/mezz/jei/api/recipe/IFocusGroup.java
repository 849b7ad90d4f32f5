// Stand-in for JEI's IFocusGroup: only what this mod calls.
package mezz.jei.api.recipe;

/** The ingredients the viewer is focused on while a recipe is laid out. */
public final class IFocusGroup {
}
