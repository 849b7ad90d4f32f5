// Stand-in launcher, shared by the three loaders: boots Mixin and the transforming class loader, then a loader's part.
package standin.launch.boot;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * {@code java -cp <class path> standin.launch.boot.Launch <loader main class> [--mixin.config NAME]...
 * [-Dname=value]... [args]}:
 * makes the class loader over the class path, starts Mixin with {@link StandInMixinService} and MixinExtras, then
 * runs the loader's main class inside that loader. The loader's part names the mixin configs ({@link #addMixinConfigs}) and ends the set-up
 * ({@link #finishMixins}) before it touches any game class.
 */
public final class Launch {
    private static volatile TransformingClassLoader loader;
    private static boolean finished;
    private static final List<String> ADDED_CONFIGS = new ArrayList<>();

    private Launch() {}

    static TransformingClassLoader loader() {
        return loader;
    }

    public static void main(String[] args) throws Throwable {
        if (args.length == 0) {
            System.err.println("usage: standin.launch.boot.Launch <loader main class> [args]");
            System.exit(2);
        }
        System.setProperty("mixin.bootstrapService", StandInMixinBootstrap.class.getName());
        System.setProperty("mixin.service", StandInMixinService.class.getName());
        // No native window is opened (its handle is 0), so LWJGL's argument checks would refuse the handle before SDL
        // sees it; without them SDL answers a call on the window itself, as it does for a window that is not there.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad class path entry " + entry, e);
            }
        }
        loader = new TransformingClassLoader(urls.toArray(URL[]::new), Launch.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        // "--mixin.config NAME" adds a config the mod files do not name, as a loader's development runs allow.
        List<String> rest = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--mixin.config") && i + 1 < args.length) {
                addMixinConfigs(List.of(args[++i]));
            } else if (args[i].startsWith("-D") && args[i].length() > 2) {
                // "-Dname=value" (or "-Dname") sets a system property, as on the java command line.
                int eq = args[i].indexOf('=');
                System.setProperty(args[i].substring(2, eq < 0 ? args[i].length() : eq),
                        eq < 0 ? "" : args[i].substring(eq + 1));
            } else {
                rest.add(args[i]);
            }
        }
        Class<?> main = Class.forName(args[0], false, loader);
        Method entry = main.getMethod("main", String[].class);
        try {
            entry.invoke(null, (Object) rest.toArray(String[]::new));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
        // The game is over: threads the mods started do not keep the process alive (when this is the process's
        // main thread; a game run on a daemon thread inside another program, as the tests do, just returns).
        if (!Thread.currentThread().isDaemon()) System.exit(0);
    }

    /** Adds mixin configs (resource names; each once); call before {@link #finishMixins}. */
    public static void addMixinConfigs(Iterable<String> configs) {
        for (String config : configs) {
            if (ADDED_CONFIGS.contains(config)) continue;
            if (loader.getResource(config) == null) {
                throw new IllegalStateException("Mixin config " + config + " is not on the class path");
            }
            Mixins.addConfiguration(config);
            ADDED_CONFIGS.add(config);
        }
    }

    /**
     * The mod ids of {@code --mods ID,ID,...}: compat mods the run makes present, each as its loader sees a mod (the
     * loader's part records them, with their stand-in's metadata where stubs/mods has one, before
     * {@link #finishMixins}).
     */
    public static List<String> requestedMods(String[] args) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (!args[i].equals("--mods")) continue;
            for (String id : args[i + 1].split(",")) {
                if (!id.isBlank() && !ids.contains(id.strip())) ids.add(id.strip());
            }
        }
        return ids;
    }

    /** Sets the side the client-only mixins check, and moves Mixin to its default phase: configs are read now. */
    public static synchronized void finishMixins(boolean client) {
        if (finished) return;
        finished = true;
        MixinEnvironment.getDefaultEnvironment()
                .setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not move Mixin to its default phase", e);
        }
    }

    /**
     * Has Mixin load every class a mixin targets (so every mixin is applied, or fails, now), then tells per config
     * how many of its mixins were applied, naming those that were not (a plugin may have left them out on purpose).
     */
    public static List<String> audit() {
        MixinEnvironment.getCurrentEnvironment().audit();
        return MixinAudit.report(ADDED_CONFIGS, loader);
    }
}
