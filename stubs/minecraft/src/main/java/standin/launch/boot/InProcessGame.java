// Stand-in launcher, shared by the three loaders: the console started in this JVM (for tests), fed and read in-process.
package standin.launch.boot;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Starts a loader as {@code java standin.launch.boot.Launch <loader launch class> [args]} does, on a thread of this
 * JVM whose standard input is a pipe, and reads what its console prints. Lives in the boot package, so the caller's
 * class loader and the game's share it; game classes are reached with {@link #gameClass} or {@link #probe}. Once per
 * JVM (Mixin starts once); the game is left waiting for input at the end, since {@link Launch#main} ends the JVM
 * once its console has read the last line. When the working directory is a scratch directory named {@code test-run},
 * it is emptied first, so every run starts with a new world and config.
 */
public final class InProcessGame {
    private static final long TIMEOUT_MS = 180_000;

    private final List<String> printed = new ArrayList<>();
    private final PipedOutputStream stdin;
    private final PipedInputStream stdinReader;
    private final Thread thread;
    private volatile Throwable failure;
    private int marks;
    private int startLines;

    /** Boots the loader through the launcher and waits for the console's "ready" line. */
    public InProcessGame(String loaderLaunch, String... args) throws IOException {
        freshRunDirectory();
        PipedInputStream in = new PipedInputStream(1 << 16);
        stdinReader = in;
        stdin = new PipedOutputStream(in);
        PrintStream out = System.out;
        System.setIn(in);
        System.setOut(new PrintStream(new Lines(out), true, StandardCharsets.UTF_8));
        String[] all = new String[args.length + 1];
        all[0] = loaderLaunch;
        System.arraycopy(args, 0, all, 1, args.length);
        thread = new Thread(() -> {
            try {
                Launch.main(all);
            } catch (Throwable t) {
                failure = t;
            } finally {
                synchronized (printed) {
                    printed.notifyAll();
                }
            }
        }, "game");
        thread.setDaemon(true);
        thread.start();
        try {
            startLines = await(0, line -> line.startsWith("[launcher] ") && line.contains(" ready: "));
            awaitIdle();
        } finally {
            System.setOut(out);
        }
    }

    /** The tests run in a scratch directory (Surefire's workingDirectory): what an earlier run saved there goes. */
    private static void freshRunDirectory() throws IOException {
        Path run = Path.of("").toAbsolutePath();
        if (!run.getFileName().toString().equals("test-run")) return;
        try (Stream<Path> all = Files.walk(run)) {
            for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
                if (!p.equals(run)) Files.delete(p);
            }
        }
    }

    /** What the start printed, up to the console's "ready" line (what the loader and the mods said as they started). */
    public List<String> started() {
        synchronized (printed) {
            return new ArrayList<>(printed.subList(0, startLines));
        }
    }

    /** Types the lines into the console; returns what was printed for them (echoes, answers, server log). */
    public List<String> run(String... lines) {
        int from;
        synchronized (printed) {
            from = printed.size();
        }
        String mark = "#done-" + (++marks);
        StringBuilder typed = new StringBuilder();
        for (String line : lines) typed.append(line).append('\n');
        typed.append(mark).append('\n');
        try {
            stdin.write(typed.toString().getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (IOException e) {
            throw new IllegalStateException("The console stopped reading", failure != null ? failure : e);
        }
        await(from, line -> line.equals("  [server] <Player> " + mark));
        awaitIdle();
        synchronized (printed) {
            List<String> out = new ArrayList<>(printed.subList(from, printed.size()));
            out.removeIf(line -> line.contains(mark));
            return out;
        }
    }

    /**
     * Types the lines and waits for the game to end by itself (its client stopped, as a finished client harness
     * stops it); returns what was printed for them.
     */
    public List<String> runToEnd(String... lines) {
        int from;
        synchronized (printed) {
            from = printed.size();
        }
        StringBuilder typed = new StringBuilder();
        for (String line : lines) typed.append(line).append('\n');
        try {
            stdin.write(typed.toString().getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (IOException e) {
            throw new IllegalStateException("The console stopped reading", failure != null ? failure : e);
        }
        try {
            thread.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (printed) {
            if (thread.isAlive()) throw new IllegalStateException("The game did not end; it printed: " + printed);
            return new ArrayList<>(printed.subList(from, printed.size()));
        }
    }

    /** Lets the world tick: each empty line is one round of ticks. */
    public List<String> ticks(int rounds) {
        String[] empty = new String[rounds];
        Arrays.fill(empty, "");
        return run(empty);
    }

    /** A class as the game's class loader has it (after its mixins). */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, thread.getContextClassLoader());
    }

    /** Calls a static method of a class the game's class loader loads (so it sees the game's classes, mixed). */
    public Object probe(String className, String method, Object... args) {
        try {
            Class<?> owner = Class.forName(className, true, thread.getContextClassLoader());
            for (Method m : owner.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + method);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the console has read all that was typed and waits for more (so its ticks are done). */
    private void awaitIdle() {
        long until = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < until && thread.isAlive()) {
            Thread.State state = thread.getState();
            if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals(PipedInputStream.class.getName())) {
                        try {
                            if (stdinReader.available() == 0) return;
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private int await(int from, Predicate<String> done) {
        long until = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (printed) {
            while (true) {
                for (int i = from; i < printed.size(); i++) {
                    if (done.test(printed.get(i))) return i + 1;
                }
                from = printed.size();
                long left = until - System.currentTimeMillis();
                if (!thread.isAlive() || left <= 0) {
                    throw new IllegalStateException("The console did not answer; it printed: " + printed, failure);
                }
                try {
                    printed.wait(Math.min(left, 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Splits what the console prints into lines, and passes it on to the test's output. */
    private final class Lines extends OutputStream {
        private final PrintStream echo;
        private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

        Lines(PrintStream echo) {
            this.echo = echo;
        }

        @Override
        public void write(int b) {
            echo.write(b);
            if (b != '\n') {
                line.write(b);
                return;
            }
            synchronized (printed) {
                printed.add(line.toString(StandardCharsets.UTF_8));
                printed.notifyAll();
            }
            line.reset();
        }
    }
}
