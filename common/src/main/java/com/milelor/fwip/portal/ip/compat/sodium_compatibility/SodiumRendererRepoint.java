package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

import com.milelor.fwip.portal.ip.ClientWorldLoader;
import com.milelor.fwip.portal.ip.ducks.IEMinecraftClient;
import com.milelor.fwip.portal.sp.compat.SodiumCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * When Sodium is loaded and this is called on the client thread,
 * {@link #runWithRendererRepointed(ResourceKey, Runnable)} temporarily swaps the dimension's {@code LevelRenderer} into the client
 * for the duration of {@code action}, then restores the previous renderer. Otherwise {@code action} just runs.
 */
public final class SodiumRendererRepoint {
	private SodiumRendererRepoint() {
	}

	public static void runWithRendererRepointed(ResourceKey<Level> dim, Runnable action) {
		Minecraft mc = Minecraft.getInstance();
		// Without Sodium, or off the client thread, the client renderer is left alone and action
		// runs directly.
		if (!(SodiumCompat.isSodiumLoaded() && mc.isSameThread())) {
			action.run();
			return;
		}
		LevelRenderer ipRenderer = ClientWorldLoader.WORLD_RENDERER_MAP.get(dim);
		// If there is no renderer for dim or it is already current, there is nothing to swap or
		// restore.
		if (ipRenderer == null || ipRenderer == mc.levelRenderer) {
			action.run();
			return;
		}
		LevelRenderer vanillaRenderer = mc.levelRenderer;
		((IEMinecraftClient) mc).ip_setWorldRenderer(ipRenderer);
		// The finally block restores the previous renderer even if action throws, so an exception
		// cannot leave the swap in place.
		try {
			action.run();
		} finally {
			((IEMinecraftClient) mc).ip_setWorldRenderer(vanillaRenderer);
		}
	}
}
