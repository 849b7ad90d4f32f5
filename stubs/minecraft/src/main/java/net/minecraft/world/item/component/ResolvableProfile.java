// Stand-in for Minecraft's ResolvableProfile: only what this mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;

/** A player profile (for a head or a skin): here always already resolved. */
public abstract sealed class ResolvableProfile permits ResolvableProfile.Static {
    /**
     * This codec needs both "id" and "name" and keeps no properties, while Minecraft's profile
     * codec also reads a profile given by only a name or only an id.
     */
    public static final Codec<ResolvableProfile> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(p -> p.partialProfile().id()),
            Codec.STRING.fieldOf("name").forGetter(p -> p.partialProfile().name())
    ).apply(i, (id, name) -> createResolved(new GameProfile(id, name))));

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new Static(profile);
    }

    public abstract GameProfile partialProfile();

    /** A profile known in full. */
    public static final class Static extends ResolvableProfile {
        public static final Static EMPTY = new Static(new GameProfile(new UUID(0L, 0L), ""));

        private final GameProfile profile;

        Static(GameProfile profile) {
            this.profile = profile;
        }

        @Override
        public GameProfile partialProfile() {
            return profile;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Static s && profile.equals(s.profile);
        }

        @Override
        public int hashCode() {
            return profile.hashCode();
        }
    }
}
