/*
 * Creates a persistent Fabric attachment type under the mod's "entity_data" id, so each entity's
 * FwipEntityData is saved and loaded through its codec. Calling init loads the class, which runs
 * the static registration.
 */
package com.milelor.fwip.fabric.platform;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.data.FwipEntityData;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

/**
 * Persistent Fabric attachment carrying each entity's {@link FwipEntityData}, saved through
 * {@link FwipEntityData#CODEC}.
 */
public final class FabricEntityDataAttachment {
    public static final AttachmentType<FwipEntityData> TYPE = AttachmentRegistry.create(
            Fwip.id("entity_data"), builder -> builder.persistent(FwipEntityData.CODEC));

    private FabricEntityDataAttachment() {
    }

    /**
     * Only logs; the registration itself already ran when this class was initialised.
     */
    public static void init() {
        Fwip.LOGGER.debug("Registered Fabric data attachment {}", TYPE.identifier());
    }
}
