/*
 * Holds one TargetingState per thread in a static ThreadLocal, and get returns null on a thread
 * until set runs there.
 */
package com.talvovia.cms7.targeting;

/**
 * Holds the {@link TargetingState} for the current thread.
 */
public class TargetingStateProvider {

    private static ThreadLocal<TargetingState> holder = new ThreadLocal<TargetingState>();

    private TargetingStateProvider() {
    }

    public static TargetingState get() {
        return holder.get();
    }

    public static void set(TargetingState profile) {
        holder.set(profile);
    }

    public static void clear() {
        // Removing the entry leaves a reused thread with no state.
        holder.remove();
    }

}
