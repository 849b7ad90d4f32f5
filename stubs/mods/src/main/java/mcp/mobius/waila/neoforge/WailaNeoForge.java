// Stand-in for WTHIT's NeoForge entry: registers the plugins wthit_plugins.json names, runs the tooltip each tick.
package mcp.mobius.waila.neoforge;

import mcp.mobius.waila.Waila;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** WTHIT on NeoForge: common plugins when constructed, client plugins at client setup. */
@Mod("wthit")
public final class WailaNeoForge {
    public WailaNeoForge(IEventBus modBus, Dist dist) {
        Waila.registerCommon();
        if (!dist.isClient()) return;
        modBus.addListener(FMLClientSetupEvent.class, event -> Waila.registerClient());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> Waila.tick(Minecraft.getInstance()));
    }
}
