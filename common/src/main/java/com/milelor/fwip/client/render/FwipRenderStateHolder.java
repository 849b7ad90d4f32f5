package com.milelor.fwip.client.render;

import org.jspecify.annotations.Nullable;

/**
 * Lets a render state carry the entity's {@link EntityVisual}.
 */
public interface FwipRenderStateHolder {
	@Nullable EntityVisual fwip$visual();

	void fwip$setVisual(@Nullable EntityVisual visual);

	static @Nullable EntityVisual of(Object state) {
		// A state without the interface reads as null, the same as one with no visual.
		return state instanceof FwipRenderStateHolder h ? h.fwip$visual() : null;
	}
}
