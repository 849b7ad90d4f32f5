package com.milelor.fwip.dart;

import com.milelor.fwip.dart.behavior.basic.PlainDart;
import com.milelor.fwip.dart.behavior.basic.PoisonDart;
import com.milelor.fwip.dart.behavior.basic.SleepyDart;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The behaviour registry: maps each dart type to its behaviour. */
public final class DartBehaviors {

    /**
     * A LinkedHashMap keeps registration order, which registeredTypes and all expose.
     */
    private static final Map<DartType, DartBehavior> MAP = new LinkedHashMap<>();
    /**
     * Null until init has finished; it stays null if PLAIN was never registered.
     */
    private static DartBehavior fallback;

    private DartBehaviors() { }

    public static void register(DartBehavior behavior) {
        // The first behaviour for a type is kept, and any later one for the same type throws.
        if (MAP.putIfAbsent(behavior.type(), behavior) != null) {
            throw new IllegalStateException("Duplicate behaviour for " + behavior.type().path());
        }
    }

    /** Construct and register every dart behaviour. */
    public static void init() {
        // The order of these calls sets the iteration order of registeredTypes and all. A second
        // init throws here because PLAIN is already registered.
        register(new PlainDart());
        register(new PoisonDart());
        register(new SleepyDart());
        DartBehaviorsMind.init();
        DartBehaviorsBody1.init();
        DartBehaviorsBody2.init();
        DartBehaviorsElemental.init();
        DartBehaviorsMovement.init();
        DartBehaviorsMovement2.init();
        DartBehaviorsTrap.init();
        DartBehaviorsTrap2.init();
        DartBehaviorsPlanet.init();
        DartBehaviorsWorldSeam.init();
        DartBehaviorsFightCloud.init();
        DartBehaviorsStageFright.init();
        DartBehaviorsDungeonBelly.init();
        DartBehaviorsPossessedBuilding.init();
        DartBehaviorsFishingReality.init();
        DartBehaviorsAbsurdSouls.init();
        DartBehaviorsAbsurdTerrain.init();
        DartBehaviorsAbsurdItems.init();
        DartBehaviorsAbsurdMotion.init();
        DartBehaviorsAbsurdMeta.init();
        // Set only after every group has registered, so get returns null for unknown types during
        // init.
        fallback = MAP.get(DartTypes.PLAIN);
    }

    /** Behaviour for {@code type}, or the plain dart if it has none. */
    public static DartBehavior get(DartType type) {
        DartBehavior b = MAP.get(type);
        // An unregistered type silently gets the plain dart; callers that must tell the two apart
        // use has.
        return b != null ? b : fallback;
    }

    /** True if {@code type} has a registered behaviour. */
    public static boolean has(DartType type) {
        return MAP.containsKey(type);
    }

    /** Whether a dart takes part in the game at all — its behaviour is registered AND enabled. Unregistered types are off. */
    public static boolean isEnabled(DartType type) {
        DartBehavior b = MAP.get(type);
        return b != null && b.isEnabled();
    }

    /** Every dart type with a registered behaviour, in registration order. */
    public static java.util.Collection<DartType> registeredTypes() {
        // A read-only view that still reflects later registrations.
        return java.util.Collections.unmodifiableSet(MAP.keySet());
    }

    /** Every registered behaviour. */
    public static Collection<DartBehavior> all() {
        return Collections.unmodifiableCollection(MAP.values());
    }
}
