// Stand-in for Jade's NeoForge entry: finds the @WailaPlugin classes, registers them, runs the tooltip each tick.
package snownee.jade.neoforge;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import snownee.jade.Jade;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

import standin.mods.NeoForgeScan;

/** Jade's plugins are the classes FML's scan data shows annotated {@link WailaPlugin}. */
@Mod("jade")
public final class JadeNeoForge {
    public JadeNeoForge(IEventBus modBus, Dist dist) {
        Jade.register(NeoForgeScan.instances(WailaPlugin.class, IWailaPlugin.class));
        if (!dist.isClient()) return;
        modBus.addListener(FMLClientSetupEvent.class, event -> Jade.registerClient());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> Jade.tick(Minecraft.getInstance()));
    }
}
