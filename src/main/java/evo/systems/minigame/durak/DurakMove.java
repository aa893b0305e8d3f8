/*
 * Immutable move value holding a type, card and slot; unused fields hold NONE, and the type's wire
 * string is what the codec sends.
 */
package evo.systems.minigame.durak;

/** One turn action: attack with a card, defend a slot, take the bout, or pass a finished bout. */
public record DurakMove(Type type, int card, int slot) {

    public enum Type {
        ATTACK("attack"), DEFEND("defend"), TAKE("take"), PASS("pass");

        private final String wire;

        Type(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }
    }

    /**
     * TAKE and PASS carry no data, so one shared instance of each is returned.
     */
    private static final DurakMove TAKE = new DurakMove(Type.TAKE, DurakCards.NONE, DurakCards.NONE);
    private static final DurakMove PASS = new DurakMove(Type.PASS, DurakCards.NONE, DurakCards.NONE);

    public static DurakMove attack(int card) {
        return new DurakMove(Type.ATTACK, card, DurakCards.NONE);
    }

    public static DurakMove defend(int card, int slot) {
        return new DurakMove(Type.DEFEND, card, slot);
    }

    public static DurakMove take() {
        return TAKE;
    }

    public static DurakMove pass() {
        return PASS;
    }
}
