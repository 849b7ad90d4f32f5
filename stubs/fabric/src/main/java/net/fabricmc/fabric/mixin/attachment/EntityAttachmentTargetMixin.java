// Stand-in for Fabric API's attachment mixin on Entity: only what this mod calls.
package net.fabricmc.fabric.mixin.attachment;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Makes every entity an {@link AttachmentTarget}, holding its attachments in a map of its own. */
@Mixin(Entity.class)
abstract class EntityAttachmentTargetMixin implements AttachmentTarget {
    @Unique
    private final Map<AttachmentType<?>, Object> fabric_attachments = new HashMap<>();

    @Override
    public Map<AttachmentType<?>, Object> fabric_getAttachments() {
        return fabric_attachments;
    }
}
