/*
 * A process-wide singleton that records the Java heap in use when init is called and, at each
 * trigger, logs the current use and the growth since then, in KB.
 */
package com.veldavan.face.log;

/**
 * Records the process's memory use at the flow's turning points.
 */
public class MemoryService {
    private static final MemoryService INSTANCE = new MemoryService();

    private long baseUsed;

    public static MemoryService getInstance() {
        return INSTANCE;
    }

    public void init() {
        // If trigger runs before init, the baseline is 0 and the reported growth equals the
        // current use.
        baseUsed = used();
    }

    public void trigger(String point) {
        long used = used();
        RecordService.getInstance().recordEvent(3, "memoryInfo", "point", point,
                "usedKB", String.valueOf(used / 1024), "growthKB", String.valueOf((used - baseUsed) / 1024));
    }

    private static long used() {
        Runtime runtime = Runtime.getRuntime();
        // Total minus free counts only the Java heap in use; the growth can be negative after a
        // garbage collection, and the division by 1024 truncates, so 1500 bytes shows as 1 KB.
        return runtime.totalMemory() - runtime.freeMemory();
    }
}
