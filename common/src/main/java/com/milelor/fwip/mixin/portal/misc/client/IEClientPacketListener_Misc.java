/*
 * Lets code replace the set of level keys that a client packet listener holds, through a setter
 * Mixin generates for that private field.
 */
package com.milelor.fwip.mixin.portal.misc.client;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientPacketListener.class)
public interface IEClientPacketListener_Misc {
    @Accessor("levels")
    void fwip$setLevels(Set<ResourceKey<Level>> levels);
}
