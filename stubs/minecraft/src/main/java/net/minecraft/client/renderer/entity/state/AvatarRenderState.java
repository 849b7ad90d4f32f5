// Stand-in for Minecraft's AvatarRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;
import org.jspecify.annotations.Nullable;

public class AvatarRenderState extends HumanoidRenderState {
    public @Nullable PlayerSkin skin;
    public int id;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public boolean isSpectator;
    /**
     * In the game these hold a parrot variant, not Object.
     */
    public @Nullable Object parrotOnLeftShoulder;
    public @Nullable Object parrotOnRightShoulder;
}
