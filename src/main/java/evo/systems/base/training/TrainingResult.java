/*
 * Immutable outcome of one drill run, which the manager checks before recording its score.
 */
package evo.systems.base.training;

import lombok.Getter;

@Getter
public final class TrainingResult {
    private final TrainingType type;
    private final float score;
    private final int hits;
    private final int misses;
    private final long durationMillis;

    public TrainingResult(TrainingType type, float score, int hits, int misses, long durationMillis) {
        this.type = type;
        this.score = score;
        this.hits = hits;
        this.misses = misses;
        this.durationMillis = durationMillis;
    }

    public float getAccuracy() {
        int shots = this.hits + this.misses;
        return shots == 0 ? 0.0f : this.hits / (float) shots;
    }

    /**
     * A run counts only with a positive score and at least one hit, except percent drills, which
     * may count with zero hits.
     */
    public boolean isValid() {
        return this.score > 0.0f && (this.hits > 0 || this.type.getScoreKind() == TrainingType.ScoreKind.PERCENT);
    }
}
