// Stand-in for Fabric API's AttachmentType: only what this mod calls.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A kind of data attached to game objects; persistent when it has a codec to save it with. */
public final class AttachmentType<A> {
    private final Identifier identifier;
    private final @Nullable Codec<A> persistenceCodec;

    AttachmentType(Identifier identifier, @Nullable Codec<A> persistenceCodec) {
        this.identifier = identifier;
        this.persistenceCodec = persistenceCodec;
    }

    public Identifier identifier() {
        return identifier;
    }

    public @Nullable Codec<A> persistenceCodec() {
        return persistenceCodec;
    }
}
