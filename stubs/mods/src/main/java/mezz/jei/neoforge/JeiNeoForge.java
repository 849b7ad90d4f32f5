// Stand-in for JEI's NeoForge entry: finds the @JeiPlugin classes and starts JEI when the player joins a world.
package mezz.jei.neoforge;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.Jei;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.mods.NeoForgeScan;

/** JEI is client-only: its plugins are the classes FML's scan data shows annotated {@link JeiPlugin}. */
@Mod("jei")
public final class JeiNeoForge {
    public JeiNeoForge(Dist dist) {
        if (!dist.isClient()) return;
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class,
                event -> Jei.start(NeoForgeScan.instances(JeiPlugin.class, IModPlugin.class), Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> Jei.stop());
    }
}
