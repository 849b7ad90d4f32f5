// Stand-in for JEI's IFocusGroup: only what this mod calls.
package mezz.jei.api.recipe;

public class IFocusGroup {
}
