// Stand-in for Forge's FMLJavaModLoadingContext: only what this mod calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/** What a Java mod's constructor is given: its container and its own group of mod buses. */
public final class FMLJavaModLoadingContext {
    private final FMLModContainer container;
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(FMLModContainer container, BusGroup modBusGroup) {
        this.container = container;
        this.modBusGroup = modBusGroup;
    }

    public FMLModContainer getContainer() {
        return container;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }
}
