// Stand-in for Minecraft's DifficultyInstance: only what this mod calls.
package net.minecraft.world;

/** How hard the game is at one place: the difficulty, raised by world age and time spent in the chunk. */
public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    private static float calculate(Difficulty base, long levelTime, long chunkTime, float moon) {
        if (base == Difficulty.PEACEFUL) {
            return 0.0F;
        }
        boolean hard = base == Difficulty.HARD;
        float scale = 0.75F;
        float age = Math.clamp((levelTime - 72000.0F) / 1440000.0F, 0.0F, 1.0F) * 0.25F;
        scale += age;
        float local = Math.clamp(chunkTime / 3600000.0F, 0.0F, 1.0F) * (hard ? 1.0F : 0.75F);
        local += Math.clamp(moon * 0.25F, 0.0F, age);
        if (base == Difficulty.EASY) {
            local *= 0.5F;
        }
        scale += local;
        return base.getId() * scale;
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHarderThan(float value) {
        return effectiveDifficulty > value;
    }

    /** 0 below 2.0, 1 above 4.0, linear between. */
    public float getSpecialMultiplier() {
        if (effectiveDifficulty < 2.0F) {
            return 0.0F;
        }
        return effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }
}
