// Stand-in launcher, shared by the three loaders: names the Mixin service to boot.
package standin.launch.boot;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Mixin's bootstrap hook for {@link StandInMixinService}; nothing to prepare before it starts. */
public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Stand-in launcher";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
