// Stand-in for Minecraft's ParticleEngine: only what this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;
import org.jspecify.annotations.Nullable;

/** Keeps the live particles, ticks them and builds new ones from the registered providers. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final QuadParticleGroup quads = new QuadParticleGroup();
    private final RandomSource random = RandomSource.create();
    private @Nullable ClientLevel level;

    public ParticleEngine(@Nullable ClientLevel level) {
        this.level = level;
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        this.particles.clear();
        this.quads.particles.clear();
    }

    public void add(Particle particle) {
        // The particle is added at once and without a cap, whereas Minecraft's engine queues new
        // particles until its next tick and limits how many each group keeps.
        this.particles.add(particle);
        if (particle instanceof SingleQuadParticle quad) this.quads.particles.add(quad);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        this.providers.put(type, provider);
    }

    /** Builds a particle from the provider registered for the options' type and adds it; null when none is built. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> @Nullable Particle createParticle(T options, double x, double y, double z,
            double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) this.providers.get(options.getType());
        if (provider == null || this.level == null) return null;
        Particle particle = provider.createParticle(options, this.level, x, y, z, xd, yd, zd, this.random);
        if (particle != null) this.add(particle);
        return particle;
    }

    public void tick() {
        for (Iterator<Particle> it = this.particles.iterator(); it.hasNext(); ) {
            Particle p = it.next();
            p.tick();
            if (!p.isAlive()) {
                it.remove();
                this.quads.particles.remove(p);
            }
        }
    }
}
