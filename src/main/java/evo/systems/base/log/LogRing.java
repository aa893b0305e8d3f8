/*
 * Fixed-size circular buffer of recent LogEntry values: once full, add overwrites the oldest
 * entry, snapshot returns the newest entries oldest first, and total counts every add ever made.
 */
package evo.systems.base.log;

import java.util.ArrayList;
import java.util.List;

/*
 * A fixed capacity ring of recent entries.
 */
final class LogRing {

    private final LogEntry[] slots;

    /**
     * Index of the next slot to write, which is one past the newest entry.
     */
    private int cursor;

    private int size;

    private long total;

    LogRing(int capacity) {
        this.slots = new LogEntry[capacity];
    }

    synchronized void add(LogEntry entry) {
        slots[cursor] = entry;
        cursor = cursor + 1 == slots.length ? 0 : cursor + 1;
        if (size < slots.length) {
            size++;
        }
        total++;
    }

    synchronized List<LogEntry> snapshot(int max) {
        int take = Math.min(max, size);
        List<LogEntry> out = new ArrayList<>(take);
        // For example, with capacity 4, cursor 1 and take 3, start is (1-3+4)%4 = 2, giving slots
        // 2, 3 and 0 from oldest to newest; adding slots.length keeps the value non-negative
        // before the modulo.
        int start = (cursor - take + slots.length) % slots.length;
        for (int i = 0; i < take; i++) {
            out.add(slots[(start + i) % slots.length]);
        }
        return out;
    }

    synchronized int size() {
        return size;
    }

    synchronized long total() {
        return total;
    }
}
