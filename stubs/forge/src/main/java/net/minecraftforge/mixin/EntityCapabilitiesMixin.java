// Stand-in for Forge's patch of Minecraft's Entity: only what this mod calls.
package net.minecraftforge.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.extensions.IForgeEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Makes every entity an {@link IForgeEntity}, holding its capability providers. */
@Mixin(Entity.class)
abstract class EntityCapabilitiesMixin implements IForgeEntity {
    @Unique
    private final IForgeEntity.Capabilities forge$caps = new IForgeEntity.Capabilities();

    @Override
    public IForgeEntity.Capabilities forge$capabilities() {
        return forge$caps;
    }
}
