/*
 * Running best, score sum and run count for one drill type; callers pass the direction of "better"
 * on every call.
 */
package evo.systems.base.training;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class TrainingStats {
    private float best;
    private float scoreSum;
    private int runs;

    public void record(float score, boolean lowerIsBetter) {
        this.scoreSum += score;
        this.runs++;
        // The first run always sets best, because the starting best of 0 would otherwise beat
        // every lower-is-better score.
        if (this.runs == 1 || (lowerIsBetter ? score < this.best : score > this.best)) {
            this.best = score;
        }
    }

    public boolean wouldBeRecord(float score, boolean lowerIsBetter) {
        return this.runs == 0 || (lowerIsBetter ? score < this.best : score > this.best);
    }

    public float getAverage() {
        return this.runs == 0 ? 0.0f : this.scoreSum / this.runs;
    }

    public boolean isEmpty() {
        return this.runs == 0;
    }

    public void reset() {
        this.best = 0.0f;
        this.scoreSum = 0.0f;
        this.runs = 0;
    }
}
