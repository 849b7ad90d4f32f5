// Stand-in for JEI's IRecipeExtrasBuilder: only what this mod calls.
package mezz.jei.api.gui.widgets;

public class IRecipeExtrasBuilder {
}
