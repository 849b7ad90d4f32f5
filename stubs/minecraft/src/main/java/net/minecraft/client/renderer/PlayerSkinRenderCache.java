// Stand-in for Minecraft's PlayerSkinRenderCache: only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/** Skins looked up by profile; a profile not resolved yet gets the default skin. */
public class PlayerSkinRenderCache {
    private final Map<ResolvableProfile, RenderInfo> resolved = new HashMap<>();
    private final RenderInfo defaultSkin;

    public PlayerSkinRenderCache(PlayerSkin defaultSkin) {
        this.defaultSkin = new RenderInfo(defaultSkin);
    }

    public void put(ResolvableProfile profile, PlayerSkin skin) {
        this.resolved.put(profile, new RenderInfo(skin));
    }

    public RenderInfo getOrDefault(ResolvableProfile profile) {
        return this.resolved.getOrDefault(profile, this.defaultSkin);
    }

    public record RenderInfo(PlayerSkin playerSkin) {
    }
}
