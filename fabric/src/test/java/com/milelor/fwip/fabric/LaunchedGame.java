// Test helper: starts the game in this JVM as `java standin.launch.boot.Launch <loader launch class>` does, and
// talks to its console (standard input in, printed lines out).
package com.milelor.fwip.fabric;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import standin.launch.boot.Launch;

final class LaunchedGame {
    private static final long TIMEOUT_MS = 180_000;

    private final List<String> printed = new ArrayList<>();
    private final PipedOutputStream stdin;
    private final Thread thread;
    private volatile Throwable failure;
    private int marks;

    /** Boots the loader through the launcher and waits for the console's "ready" line. */
    LaunchedGame(String loaderLaunch, String... args) throws IOException {
        PipedInputStream in = new PipedInputStream(1 << 16);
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
            await(0, line -> line.startsWith("[launcher] ") && line.contains(" ready: "));
        } finally {
            System.setOut(out);
        }
    }

    /** Types the lines into the console; returns what was printed for them (echoes, answers, server log). */
    List<String> run(String... lines) {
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
            throw new AssertionError("The console stopped reading", failure != null ? failure : e);
        }
        int end = await(from, line -> line.equals("  [server] <Player> " + mark));
        synchronized (printed) {
            List<String> out = new ArrayList<>(printed.subList(from, end));
            out.removeIf(line -> line.contains(mark));
            return out;
        }
    }

    /** Lets the world tick: each empty line is one round of ticks. */
    List<String> ticks(int rounds) {
        String[] empty = new String[rounds];
        Arrays.fill(empty, "");
        return run(empty);
    }

    /** Calls a static method of a test class loaded by the game's class loader (so it sees the game's classes). */
    Object probe(String className, String method, Object... args) {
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
            throw new AssertionError(method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends standard input: the console stops the server. */
    void stop() throws Exception {
        stdin.close();
        thread.join(TIMEOUT_MS);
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
                    throw new AssertionError("The console did not answer; it printed: " + printed, failure);
                }
                try {
                    printed.wait(Math.min(left, 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(e);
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
