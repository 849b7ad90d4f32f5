// Stand-in for JEI's IRecipeSlotBuilder: only what this mod calls.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.List;

/** One slot of a recipe layout: its role, position, background and the ingredients shown in it. */
public final class IRecipeSlotBuilder {
    public enum Role { INPUT, OUTPUT }

    private final Role role;
    private final int x;
    private final int y;
    private String background = "";
    private final List<Object> ingredients = new ArrayList<>();

    IRecipeSlotBuilder(Role role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    public IRecipeSlotBuilder setStandardSlotBackground() {
        background = "standard";
        return this;
    }

    public IRecipeSlotBuilder setOutputSlotBackground() {
        background = "output";
        return this;
    }

    /** Adds one shown ingredient (an item stack or a slot display). */
    public IRecipeSlotBuilder add(Object ingredient) {
        ingredients.add(ingredient);
        return this;
    }

    public Role getRole() {
        return role;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getBackground() {
        return background;
    }

    public List<Object> getIngredients() {
        return ingredients;
    }
}
