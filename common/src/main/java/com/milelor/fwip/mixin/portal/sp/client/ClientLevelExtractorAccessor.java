/*
 * Lets callers read and replace the level extractor that a client level holds.
 */
package com.milelor.fwip.mixin.portal.sp.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the {@code levelExtractor} field of {@link ClientLevel}.
 */
@Mixin(ClientLevel.class)
public interface ClientLevelExtractorAccessor {
    /**
     * Mutable makes Mixin drop the field's final modifier so that this generated setter can assign
     * it.
     */
    @Accessor("levelExtractor")
    @Mutable
    void fwip$setLevelExtractor(LevelExtractor levelExtractor);

    @Accessor("levelExtractor")
    LevelExtractor fwip$getLevelExtractor();
}
