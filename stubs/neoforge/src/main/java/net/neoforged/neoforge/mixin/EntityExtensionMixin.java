// Stand-in for NeoForge's patch of Minecraft's Entity: only what this mod calls.
package net.neoforged.neoforge.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.extensions.IEntityExtension;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Makes every entity an {@link IEntityExtension}, holding its attachments in a map of its own. */
@Mixin(Entity.class)
abstract class EntityExtensionMixin implements IEntityExtension {
    @Unique
    private final Map<AttachmentType<?>, Object> neoforge$attachmentMap = new HashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> neoforge$attachments() {
        return neoforge$attachmentMap;
    }
}
