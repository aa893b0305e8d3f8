/*
 * Chooses a sequence of food bites from the given inventory stacks that maximises the health
 * potential reported by FoodMath, and turns it into a FoodPlan. plan groups candidates into
 * interchangeable FoodTypes and runs a memoised depth-first Search over per-type remaining counts.
 * It then replays the stored best choices into a list of type indices, and build binds each index
 * to a concrete slot through one Cursor per type. Search keeps its remaining counts as shared
 * mutable state: best decrements and restores them around each recursive call, while reconstruct
 * consumes them, so reconstruct must run once, after best.
 */
package evo.systems.base.food;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

/**
 * Picks which foods to eat and in what order so the player gets the most
 * health potential out of the inventory's food, judged by the outcome
 * computed by {@link FoodMath} rather than by the "best" food.
 *
 * <p>A food's gain depends on what was eaten before it, so the planner
 * searches over bite sequences. Each bite is discounted by a small penalty
 * so that plans stay minimal where further eating gains nothing.
 *
 * <p>Foods with the same nutrition, saturation and always-edible flag are
 * interchangeable, so they are grouped into types and the search runs over
 * per-type counts: the top 8 types by nutrition plus saturation enter a
 * depth- and node-capped search memoised by a packed key. The chosen
 * sequence is then bound to concrete slots, each slot of a type used up
 * before the next one.
 */
public final class FoodPlanner {
    /**
     * Only this many types, highest nutrition plus saturation first, enter the search; with
     * COUNT_BITS per type this also fixes how many bits of the packed key the counts take.
     */
    private static final int MAX_TYPES = 8;
    /**
     * Depth cap for best and length cap for reconstruct; also the numerator in usableCount.
     */
    private static final int MAX_BITES = 20;
    /** Upper bound on the copies of one type the search considers; keeps the
     *  count field of the packed key small. */
    private static final int MAX_COUNT_PER_TYPE = 20;
    /**
     * Total recursive calls best may make in one plan; once reached, every state not yet memoised
     * is valued at its own potential without being expanded.
     */
    private static final int NODE_BUDGET = 60_000;
    /**
     * Bits per type count in the packed key; a count is clamped to 31, which the per-type cap of
     * 20 never reaches.
     */
    private static final int COUNT_BITS = 5;
    /**
     * Bits for quantised saturation in the key: up to 511 quanta, i.e. saturation 25.55, stay
     * distinct, and higher saturations share the top value.
     */
    private static final int SATURATION_BITS = 9;
    /** Saturation is quantised to this step when forming memo keys. */
    private static final float SATURATION_QUANTUM = 1.0F / 20.0F;
    /** Hysteresis in health points: a bite must add more than this much
     *  potential, so plans don't chase float noise. */
    private static final float CHOICE_EPSILON = 1.0E-4F;
    /** Per-bite discount in health points, so that bites which gain
     *  nothing are left out of the plan. */
    private static final float BITE_PENALTY = 0.02F;

    /** One physical food stack available to the planner. */
    public record Candidate(int slotIndex, ItemStack stack, FoodProperties properties, int count) {
    }

    private FoodPlanner() {
    }

    /** Plans bites from {@code food}/{@code saturation} over {@code candidates}. */
    public static FoodPlan plan(int food, float saturation, List<Candidate> candidates) {
        // Null or empty input, no usable food types, and a search that picks no bite all yield
        // FoodPlan.EMPTY.
        if (candidates == null || candidates.isEmpty()) {
            return FoodPlan.EMPTY;
        }
        List<FoodType> types = groupTypes(candidates);
        if (types.isEmpty()) {
            return FoodPlan.EMPTY;
        }

        Search search = new Search(types);
        // Fills the value and choice memos for the start state and every state the recursion
        // reaches; the returned value isn't needed, because reconstruct reads the stored choices.
        search.best(food, saturation, 0);
        // Walks the stored choices from the same start state, decrementing the remaining counts as
        // it goes.
        List<Integer> order = search.reconstruct(food, saturation);
        if (order.isEmpty()) {
            return FoodPlan.EMPTY;
        }
        return build(food, saturation, types, order);
    }

    /**
     * One kind of food: same nutrition, saturation and always-edible
     * behaviour. Candidates without food properties are skipped.
     */
    private record TypeKey(int nutrition, float saturation, boolean canAlwaysEat) {
    }

    private record Source(int slotIndex, ItemStack stack, int count) {
    }

    private static final class FoodType {
        private final TypeKey key;
        private final List<Source> sources = new ArrayList<>();
        /**
         * Total items over all sources; groupTypes later caps it, so it can be smaller than the
         * sum of source counts, and Cursor stops handing out items at this cap.
         */
        private int count;

        private FoodType(TypeKey key) {
            this.key = key;
        }

        /**
         * Ranking key for keeping the richest types; e.g. nutrition 4 with saturation 2.4 weighs
         * 6.4.
         */
        private double weight() {
            return key.nutrition() + key.saturation();
        }
    }

    /** Consumes a type's sources slot by slot when binding the plan. */
    private static final class Cursor {
        private final FoodType type;
        private int sourceIndex;
        private int consumedFromSource;
        private int consumedTotal;

        private Cursor(FoodType type) {
            this.type = type;
        }

        /**
         * Returns the next slot to bite from, draining one source before moving to the next in
         * candidate order; null once the capped count is used up or the sources run out.
         */
        private Source take() {
            if (consumedTotal >= type.count) {
                return null;
            }
            while (sourceIndex < type.sources.size()) {
                Source source = type.sources.get(sourceIndex);
                if (consumedFromSource < source.count()) {
                    consumedFromSource++;
                    consumedTotal++;
                    return source;
                }
                sourceIndex++;
                consumedFromSource = 0;
            }
            return null;
        }
    }

    private static List<FoodType> groupTypes(List<Candidate> candidates) {
        // LinkedHashMap keeps types in first-seen candidate order, and the stable sort below keeps
        // that order among equal weights.
        Map<TypeKey, FoodType> byKey = new LinkedHashMap<>();
        for (Candidate candidate : candidates) {
            FoodProperties properties = candidate.properties();
            // Stacks without food properties or with no items are not food the planner can use.
            if (properties == null || candidate.count() <= 0) {
                continue;
            }
            TypeKey key = new TypeKey(properties.nutrition(), properties.saturation(), properties.canAlwaysEat());
            FoodType type = byKey.computeIfAbsent(key, FoodType::new);
            type.sources.add(new Source(candidate.slotIndex(), candidate.stack(), candidate.count()));
            type.count += candidate.count();
        }

        List<FoodType> types = new ArrayList<>(byKey.values());
        // The search can't cover everything; only the richest types are kept.
        types.sort(Comparator.comparingDouble(FoodType::weight).reversed());
        if (types.size() > MAX_TYPES) {
            types = new ArrayList<>(types.subList(0, MAX_TYPES));
        }
        // Cap each type at the copies that can matter for a full hunger bar,
        // which bounds the search and the packed key.
        for (FoodType type : types) {
            type.count = Math.min(type.count, usableCount(type.key.nutrition()));
        }
        return types;
    }

    /**
     * Copies of one type worth searching: enough to cover MAX_BITES of hunger plus one spare, at
     * least 1 and at most MAX_COUNT_PER_TYPE. E.g. nutrition 4 gives 20 / 4 + 1 = 6, nutrition 1
     * gives 21 capped to 20, and nutrition 0 or less gives 1.
     */
    private static int usableCount(int nutrition) {
        if (nutrition <= 0) {
            return 1;
        }
        return Math.min(MAX_COUNT_PER_TYPE, Math.max(1, MAX_BITES / nutrition + 1));
    }

    /**
     * Replays the chosen type order from the start state, taking a concrete slot for each bite and
     * merging consecutive bites from the same slot into one FoodPlan.Step, numbered in eating
     * order.
     */
    private static FoodPlan build(int food, float saturation, List<FoodType> types, List<Integer> order) {
        List<Cursor> cursors = new ArrayList<>(types.size());
        for (FoodType type : types) {
            cursors.add(new Cursor(type));
        }

        List<Accumulator> accumulators = new ArrayList<>();
        int currentFood = food;
        float currentSaturation = saturation;
        int stepOrder = 0;
        for (int typeIndex : order) {
            Source source = cursors.get(typeIndex).take();
            // Stops early if a type has no items left to hand out; the plan then covers only the
            // bites bound so far.
            if (source == null) {
                break;
            }
            FoodType type = types.get(typeIndex);
            int nextFood = FoodMath.foodAfterEating(currentFood, type.key.nutrition());
            float nextSaturation = FoodMath.saturationAfterEating(nextFood, currentSaturation, type.key.saturation());
            // Saturation the food offered that did not stick; e.g. a food with saturation 2.0 that
            // raised saturation by only 1.5 wastes 0.5, and a rise beyond the food's value counts
            // as zero.
            float wasted = Math.max(0.0F, type.key.saturation() - (nextSaturation - currentSaturation));
            float healthGain = FoodMath.healthPotential(nextFood, nextSaturation)
                    - FoodMath.healthPotential(currentFood, currentSaturation);

            Accumulator tail = accumulators.isEmpty() ? null : accumulators.get(accumulators.size() - 1);
            // Only back-to-back bites from the same slot merge; a slot eaten again after another
            // slot gets a new step with the next order number.
            if (tail != null && tail.slotIndex == source.slotIndex) {
                tail.add(nextFood - currentFood, nextSaturation - currentSaturation, healthGain, wasted);
            } else {
                stepOrder++;
                Accumulator accumulator = new Accumulator(source.slotIndex, source.stack, stepOrder);
                accumulator.add(nextFood - currentFood, nextSaturation - currentSaturation, healthGain, wasted);
                accumulators.add(accumulator);
            }
            currentFood = nextFood;
            currentSaturation = nextSaturation;
        }

        if (accumulators.isEmpty()) {
            return FoodPlan.EMPTY;
        }
        List<FoodPlan.Step> steps = new ArrayList<>(accumulators.size());
        for (Accumulator accumulator : accumulators) {
            steps.add(accumulator.toStep());
        }
        // Taken from the start and end states; it equals the sum of the steps' health gains up to
        // float rounding, since each bite's gain is the difference of consecutive potentials.
        float totalGain = FoodMath.healthPotential(currentFood, currentSaturation)
                - FoodMath.healthPotential(food, saturation);
        return new FoodPlan(List.copyOf(steps), totalGain, currentFood, currentSaturation);
    }

    private static final class Accumulator {
        private final int slotIndex;
        private final ItemStack stack;
        private final int order;
        private int bites;
        private int foodGain;
        private float saturationGain;
        private float healthGain;
        private float wastedSaturation;

        private Accumulator(int slotIndex, ItemStack stack, int order) {
            this.slotIndex = slotIndex;
            this.stack = stack;
            this.order = order;
        }

        private void add(int foodDelta, float saturationDelta, float healthDelta, float wasted) {
            bites++;
            foodGain += foodDelta;
            saturationGain += saturationDelta;
            healthGain += healthDelta;
            wastedSaturation += wasted;
        }

        private FoodPlan.Step toStep() {
            return new FoodPlan.Step(slotIndex, stack, order, bites, foodGain, saturationGain, healthGain, wastedSaturation);
        }
    }

    /**
     * DFS maximising health potential, depth-capped and node-capped,
     * memoised on {@code (food, saturation, counts)} packed into one key.
     */
    private static final class Search {
        /**
         * Parallel arrays indexed by a type's position in the list given to the constructor;
         * choices and reconstruct use these same indices.
         */
        private final int[] nutrition;
        private final float[] saturation;
        private final boolean[] canAlwaysEat;
        /**
         * Copies left per type on the current search path; best changes it in place and restores
         * it, and it is part of every memo key.
         */
        private final int[] remaining;
        /**
         * Best reachable potential per packed state; choices holds the type to eat next, only
         * where eating beats stopping.
         */
        private final Map<Long, Float> values = new HashMap<>();
        private final Map<Long, Integer> choices = new HashMap<>();
        private int nodes;

        private Search(List<FoodType> types) {
            int count = types.size();
            this.nutrition = new int[count];
            this.saturation = new float[count];
            this.canAlwaysEat = new boolean[count];
            this.remaining = new int[count];
            for (int t = 0; t < count; t++) {
                FoodType type = types.get(t);
                nutrition[t] = type.key.nutrition();
                saturation[t] = type.key.saturation();
                canAlwaysEat[t] = type.key.canAlwaysEat();
                remaining[t] = type.count;
            }
        }

        /**
         * Packs food above the quantised saturation, then appends each type's remaining count in 5
         * bits. E.g. food 14, saturation 3.0 and counts {2, 5} give ((14 << 9 | 60) << 5 | 2) << 5
         * | 5. With at most 8 types the counts use 40 bits and saturation 9, leaving the top bits
         * for food.
         */
        private long key(int food, float saturation) {
            long key = ((long) food << SATURATION_BITS) | quantize(saturation);
            for (int left : remaining) {
                key = (key << COUNT_BITS) | Math.min(left, (1 << COUNT_BITS) - 1);
            }
            return key;
        }

        /**
         * Negative saturation counts as 0; e.g. 3.14 becomes round(62.8) = 63, so saturations
         * within one quantum share a key.
         */
        private static long quantize(float saturation) {
            float clamped = Math.max(0.0F, saturation);
            return Math.min(Math.round(clamped / SATURATION_QUANTUM), (1 << SATURATION_BITS) - 1);
        }

        /**
         * Returns the highest potential reachable from this state, minus BITE_PENALTY per bite,
         * with stopping now as the baseline; results are memoised by state alone, so a repeated
         * state returns its stored value at once.
         */
        private float best(int food, float saturation, int depth) {
            long key = key(food, saturation);
            Float memo = values.get(key);
            if (memo != null) {
                return memo;
            }
            float overall = FoodMath.healthPotential(food, saturation);
            int chosen = -1;
            // Past the depth cap or the node budget the state is a leaf, valued at its own
            // potential.
            if (depth < MAX_BITES && nodes < NODE_BUDGET) {
                for (int t = 0; t < remaining.length; t++) {
                    // At a full bar of 20 only always-edible types can be eaten; types with no
                    // copies left are skipped.
                    if (remaining[t] <= 0 || food >= 20 && !canAlwaysEat[t]) {
                        continue;
                    }
                    int nextFood = FoodMath.foodAfterEating(food, nutrition[t]);
                    float nextSaturation = FoodMath.saturationAfterEating(nextFood, saturation, this.saturation[t]);
                    if (nextFood == food && nextSaturation <= saturation + CHOICE_EPSILON) {
                        continue; // bite changes neither food nor saturation
                    }
                    // The count drops before recursing so the child's key and options see one
                    // fewer copy, and is restored after so sibling branches start from the same
                    // counts.
                    remaining[t]--;
                    nodes++;
                    // A bite must raise the reachable potential by more than 0.02 to be worth
                    // taking; e.g. a bite gaining 0.01 loses to stopping.
                    float value = best(nextFood, nextSaturation, depth + 1) - BITE_PENALTY;
                    remaining[t]++;
                    // Must beat the current best by CHOICE_EPSILON, so on near ties stopping wins
                    // over eating and an earlier type index wins over later ones.
                    if (value > overall + CHOICE_EPSILON) {
                        overall = value;
                        chosen = t;
                    }
                }
            }
            // Stored even when the node budget cut the search short, so later visits of this state
            // reuse that value.
            values.put(key, overall);
            if (chosen >= 0) {
                choices.put(key, chosen);
            }
            return overall;
        }

        /**
         * Follows the stored choices from the start state, recomputing each next state with the
         * same FoodMath calls as best so the keys match; ends where no choice was stored, the
         * chosen type is used up, or MAX_BITES is reached.
         */
        private List<Integer> reconstruct(int food, float saturation) {
            List<Integer> order = new ArrayList<>();
            int currentFood = food;
            float currentSaturation = saturation;
            while (order.size() < MAX_BITES) {
                Integer chosen = choices.get(key(currentFood, currentSaturation));
                if (chosen == null || remaining[chosen] <= 0) {
                    break;
                }
                // Decrementing keeps the key in step with the counts best saw after that bite, and
                // leaves the counts consumed once the walk ends.
                remaining[chosen]--;
                order.add(chosen);
                int nextFood = FoodMath.foodAfterEating(currentFood, nutrition[chosen]);
                currentSaturation = FoodMath.saturationAfterEating(nextFood, currentSaturation, this.saturation[chosen]);
                currentFood = nextFood;
            }
            return order;
        }
    }
}
