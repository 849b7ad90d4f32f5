// Stand-in for Minecraft's ProblemReporter: only what this mod calls.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** Collects problems found while reading or writing data, each under a path. */
public interface ProblemReporter {
    /** Drops every problem. */
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    /** One step of a problem's path. */
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    /** A path step naming an element. */
    record ElementReferencePathElement(String name) implements PathElement {
        @Override
        public String get() {
            return name;
        }
    }

    /** A problem, described. */
    @FunctionalInterface
    interface Problem {
        String description();
    }

    /** Keeps the problems it is given, with their paths. */
    class Collector implements ProblemReporter {
        private final String path;
        private final List<String> problems;

        public Collector() {
            this("", new ArrayList<>());
        }

        private Collector(String path, List<String> problems) {
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new Collector(path.isEmpty() ? child.get() : path + "." + child.get(), problems);
        }

        @Override
        public void report(Problem problem) {
            problems.add((path.isEmpty() ? "" : path + ": ") + problem.description());
        }

        public boolean isEmpty() {
            return problems.isEmpty();
        }

        public String getReport() {
            return String.join("\n", problems);
        }
    }

    /** A collector under a root path that logs what it collected when closed. */
    class ScopedCollector extends Collector implements AutoCloseable {
        private final PathElement root;
        private final Logger logger;

        public ScopedCollector(PathElement root, Logger logger) {
            this.root = root;
            this.logger = logger;
        }

        @Override
        public void close() {
            if (!isEmpty()) logger.warn("[{}] Serialization errors:\n{}", root.get(), getReport());
        }
    }
}
