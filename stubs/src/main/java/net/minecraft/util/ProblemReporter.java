// Stand-in for Minecraft's ProblemReporter: where loading and saving report data they could not handle.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {};

    void report(Problem problem);

    interface Problem {
        String description();
    }
}
