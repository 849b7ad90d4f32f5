package com.milelor.fwip.dart.behavior.absurd.planet;

import java.lang.ref.WeakReference;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;

/**
 * Container access for menus opened on a {@link PersonalPlanet}.
 *
 * <p>{@link #any} is set once any {@link Access} has been created.</p>
 */
public final class PlanetMenus {

    /** true once an {@link Access} has been created. */
    public static volatile boolean any;

    private PlanetMenus() {
    }

    /**
     * Access bound to a planet's container slot {@code index}. Holds the planet weakly and stays valid
     * only while the planet exists, isn't removed, and accepts the player for that slot.
     */
    public static final class Access implements ContainerLevelAccess {
        /**
         * Held weakly so an open menu does not keep the planet reachable.
         */
        private final WeakReference<PersonalPlanet> planet;
        private final int index;
        private final Level level;
        private final BlockPos pos;

        Access(PersonalPlanet planet, int index, BlockPos pos) {
            this.planet = new WeakReference<>(planet);
            this.index = index;
            this.level = planet.level();
            this.pos = pos;
            // This flag is set on every construction and nothing shown resets it.
            any = true;
        }

        @Override
        public <T> Optional<T> evaluate(BiFunction<Level, BlockPos, T> action) {
            // The action always runs with the level and position captured at construction, even
            // after the planet is gone. Validity is decided only in valid().
            return Optional.of(action.apply(level, pos));
        }

        @Override
        public boolean valid(Player player) {
            PersonalPlanet p = planet.get();
            // A collected or removed planet makes the menu invalid before the slot check is
            // reached.
            return p != null && !p.isRemoved() && p.containerValid(index, player);
        }
    }
}
