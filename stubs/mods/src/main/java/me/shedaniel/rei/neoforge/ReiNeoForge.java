// Stand-in for REI's NeoForge entry: finds the @REIPluginCommon and @REIPluginClient classes, runs them on joining.
package me.shedaniel.rei.neoforge;

import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.common.plugins.REICommonPlugin;
import me.shedaniel.rei.forge.REIPluginClient;
import me.shedaniel.rei.forge.REIPluginCommon;
import me.shedaniel.rei.impl.Rei;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.mods.NeoForgeScan;

/** REI's plugins are the classes FML's scan data shows annotated {@link REIPluginCommon} or {@link REIPluginClient}. */
@Mod("roughlyenoughitems")
public final class ReiNeoForge {
    public ReiNeoForge(Dist dist) {
        if (!dist.isClient()) return;
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> Rei.start(
                NeoForgeScan.instances(REIPluginCommon.class, REICommonPlugin.class),
                NeoForgeScan.instances(REIPluginClient.class, REIClientPlugin.class), Minecraft.getInstance()));
    }
}
