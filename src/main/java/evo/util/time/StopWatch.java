/*
 * Measures wall-clock milliseconds since reset(), which the constructor calls, so timing starts at
 * construction.
 */
package evo.util.time;

import lombok.Getter;
import lombok.Setter;

public class StopWatch {

    @Getter
    @Setter
    private long millis;

    public StopWatch() {
        reset();
    }

    public boolean finished(float millis) {
        // Equivalent to now minus start being at least the given span; e.g. start 1000, now 1300
        // makes finished(300) true.
        return (System.currentTimeMillis() - this.millis) >= millis;
    }

    public boolean finished(long millis) {
        return (System.currentTimeMillis() - millis) >= this.millis;
    }

    public void reset() {
        this.millis = System.currentTimeMillis();
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - millis;
    }

}
