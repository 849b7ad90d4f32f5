// Stand-in for Minecraft's SpellcasterIllager: only what this mod calls.
package net.minecraft.world.entity.monster.illager;

public class SpellcasterIllager {
    public static class IllagerSpell {
    }
    public static class SpellcasterUseSpellGoal {
    }
}
