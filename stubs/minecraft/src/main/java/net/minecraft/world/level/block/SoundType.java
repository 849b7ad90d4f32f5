// Stand-in for Minecraft's SoundType: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes when broken, stepped on, placed, hit and fallen on. */
public class SoundType {
    public static final SoundType AMETHYST = of("amethyst", 1.0F, 1.0F);
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster", 1.0F, 1.0F);
    public static final SoundType ANVIL = of("anvil", 0.3F, 1.0F);
    public static final SoundType AZALEA = of("azalea", 1.0F, 1.0F);
    public static final SoundType AZALEA_LEAVES = of("azalea_leaves", 1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD = of("bamboo_wood", 1.0F, 1.0F);
    public static final SoundType BASALT = of("basalt", 1.0F, 1.0F);
    public static final SoundType BONE_BLOCK = of("bone_block", 1.0F, 1.0F);
    public static final SoundType CHAIN = of("chain", 1.0F, 1.0F);
    public static final SoundType CHERRY_WOOD = of("cherry_wood", 1.0F, 1.0F);
    public static final SoundType COPPER = of("copper", 1.0F, 1.0F);
    public static final SoundType COPPER_BULB = of("copper_bulb", 1.0F, 1.0F);
    public static final SoundType CROP = of("crop", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = of("deepslate", 1.0F, 1.0F);
    public static final SoundType FUNGUS = of("fungus", 1.0F, 1.0F);
    public static final SoundType GLASS = of("glass", 1.0F, 1.0F);
    public static final SoundType GRASS = of("grass", 1.0F, 1.0F);
    public static final SoundType GRAVEL = of("gravel", 1.0F, 1.0F);
    public static final SoundType HEAVY_CORE = of("heavy_core", 1.0F, 1.0F);
    public static final SoundType HONEY_BLOCK = of("honey_block", 1.0F, 1.0F);
    public static final SoundType IRON = of("iron", 1.0F, 1.0F);
    public static final SoundType LANTERN = of("lantern", 1.0F, 1.0F);
    public static final SoundType LILY_PAD = of("lily_pad", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.0F);
    public static final SoundType MOSS = of("moss", 1.0F, 1.0F);
    public static final SoundType MOSS_CARPET = of("moss_carpet", 1.0F, 1.0F);
    public static final SoundType MUD = of("mud", 1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = of("netherite_block", 1.0F, 1.0F);
    public static final SoundType NETHERRACK = of("netherrack", 1.0F, 1.0F);
    public static final SoundType NETHER_WOOD = of("nether_wood", 1.0F, 1.0F);
    public static final SoundType PACKED_MUD = of("packed_mud", 1.0F, 1.0F);
    public static final SoundType POWDER_SNOW = of("powder_snow", 1.0F, 1.0F);
    public static final SoundType ROOTED_DIRT = of("rooted_dirt", 1.0F, 1.0F);
    public static final SoundType SAND = of("sand", 1.0F, 1.0F);
    public static final SoundType SLIME_BLOCK = of("slime_block", 1.0F, 1.0F);
    public static final SoundType SNOW = of("snow", 1.0F, 1.0F);
    public static final SoundType SOUL_SAND = of("soul_sand", 1.0F, 1.0F);
    public static final SoundType SOUL_SOIL = of("soul_soil", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType TUFF = of("tuff", 1.0F, 1.0F);
    public static final SoundType VINE = of("vine", 1.0F, 1.0F);
    public static final SoundType WET_SPONGE = of("wet_sponge", 1.0F, 1.0F);
    public static final SoundType WOOD = of("wood", 1.0F, 1.0F);
    public static final SoundType WOOL = of("wool", 1.0F, 1.0F);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /**
     * Builds each event here from the pattern block.<name>.<kind>, making a new unregistered event
     * on every call, while Minecraft's constants instead reference registered events from
     * SoundEvents.
     */
    private static SoundType of(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + "." + what));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
