// Stand-in for JEI's RecipeTypes: only what this mod calls.
package mezz.jei.api.constants;

public class RecipeTypes {
}
