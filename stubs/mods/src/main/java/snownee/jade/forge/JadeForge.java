// Stand-in for Jade's Forge entry: finds the @WailaPlugin classes, registers them, runs the tooltip each tick.
package snownee.jade.forge;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import snownee.jade.Jade;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

import standin.mods.ForgeScan;

/** Jade's plugins are the classes FML's scan data shows annotated {@link WailaPlugin}. */
@Mod("jade")
public final class JadeForge {
    public JadeForge(FMLJavaModLoadingContext context) {
        Jade.register(ForgeScan.instances(WailaPlugin.class, IWailaPlugin.class));
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(event -> Jade.registerClient());
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> Jade.tick(Minecraft.getInstance()));
    }
}
