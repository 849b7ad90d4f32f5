// Stand-in for JEI's Forge entry: finds the @JeiPlugin classes and starts JEI when the player joins a world.
package mezz.jei.forge;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.Jei;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import standin.mods.ForgeScan;

/** JEI is client-only: its plugins are the classes FML's scan data shows annotated {@link JeiPlugin}. */
@Mod("jei")
public final class JeiForge {
    public JeiForge() {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        ClientPlayerNetworkEvent.LoggingIn.BUS.addListener(
                event -> Jei.start(ForgeScan.instances(JeiPlugin.class, IModPlugin.class), Minecraft.getInstance()));
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> Jei.stop());
    }
}
