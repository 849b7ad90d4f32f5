// Stand-in for Minecraft's Foods: only the vanilla foods this mod's tests and tags name.
package net.minecraft.world.food;

/** What eating each vanilla food gives: its nutrition and saturation. */
public class Foods {
    public static final FoodProperties APPLE = food(4, 0.3F);
    public static final FoodProperties BEEF = food(3, 0.3F);
    public static final FoodProperties BREAD = food(5, 0.6F);
    public static final FoodProperties CARROT = food(3, 0.6F);
    public static final FoodProperties CHICKEN = food(2, 0.3F);
    public static final FoodProperties COD = food(2, 0.1F);
    public static final FoodProperties COOKED_BEEF = food(8, 0.8F);
    public static final FoodProperties COOKED_CHICKEN = food(6, 0.6F);
    public static final FoodProperties COOKED_MUTTON = food(6, 0.8F);
    public static final FoodProperties COOKED_PORKCHOP = food(8, 0.8F);
    public static final FoodProperties COOKED_RABBIT = food(5, 0.6F);
    public static final FoodProperties COOKIE = food(2, 0.1F);
    public static final FoodProperties GLOW_BERRIES = food(2, 0.1F);
    public static final FoodProperties MUTTON = food(2, 0.3F);
    public static final FoodProperties PORKCHOP = food(3, 0.3F);
    public static final FoodProperties POTATO = food(1, 0.3F);
    public static final FoodProperties RABBIT = food(3, 0.3F);
    public static final FoodProperties SWEET_BERRIES = food(2, 0.1F);

    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }
}
