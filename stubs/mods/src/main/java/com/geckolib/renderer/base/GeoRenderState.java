// Stand-in for GeckoLib's GeoRenderState: only what this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The state one render of a GeckoLib object is drawn from, with data kept by ticket. */
public class GeoRenderState {
    private final Map<DataTicket<?>, Object> data = new HashMap<>();

    public <D> void addGeckolibData(DataTicket<D> ticket, @Nullable D value) {
        data.put(ticket, value);
    }

    @SuppressWarnings("unchecked")
    public <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return (D) data.get(ticket);
    }
}
