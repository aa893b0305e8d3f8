/*
 * Rebuilds a secret from Shamir shares by computing each share's Lagrange weight at x = 0 once,
 * then summing weight times share byte in GF(2^8) for every byte position. validate runs first, so
 * the arithmetic only sees a non-empty set of equal-length shares with distinct non-zero
 * abscissas.
 */
package evo.systems.security;

/**
 * Shamir secret reconstruction over {@link GF256}. Shares are {@code (x, y-bytes)}
 * where {@code x} is the share's abscissa (must be non-zero, 0 is the secret) and
 * {@code y} is that share's per-byte values. Because {@code f(0) = secret},
 * interpolating at 0 recovers each secret byte exactly.
 */
public final class Shamir {

    // Bounds
    private static final int MIN_ABSCISSA = 1;
    private static final int MAX_ABSCISSA = 255;

    // GF(2^8) arithmetic
    private static final int BYTE_MASK = 0xFF;
    /**
     * Multiplicative identity, the start value for both running products.
     */
    private static final int NEUTRAL = 1;

    private Shamir() {
    }

    /**
     * Reconstructs the secret from {@code t} or more share points by Lagrange
     * interpolation at {@code x = 0}. {@code xs[i]} is the {@code i}-th share's
     * abscissa and {@code ys[i]} its byte vector; all share vectors are the same
     * length L and every abscissa is distinct and non-zero. The returned secret is
     * L bytes and equals the original secret given that all shares lie on one
     * degree-(t-1) polynomial.
     */
    public static byte[] combine(int[] xs, byte[][] ys) {
        validate(xs, ys);
        int shareCount = xs.length;
        int secretLength = ys[0].length;
        // The weights depend only on the abscissas, so they are computed once and reused for every
        // byte position.
        int[] basis = lagrangeBasisAtZero(xs);

        byte[] secret = new byte[secretLength];
        for (int position = 0; position < secretLength; position++) {
            int accumulator = 0;
            for (int share = 0; share < shareCount; share++) {
                int coefficient = basis[share];
                // Addition in GF(2^8) is XOR, hence ^=; the mask turns the signed byte into 0 to
                // 255 first.
                accumulator ^= GF256.mul(ys[share][position] & BYTE_MASK, coefficient);
            }
            secret[position] = (byte) accumulator;
        }
        return secret;
    }

    private static int[] lagrangeBasisAtZero(int[] xs) {
        int shareCount = xs.length;
        int[] basis = new int[shareCount];
        for (int target = 0; target < shareCount; target++) {
            int numerator = NEUTRAL;
            int denominator = NEUTRAL;
            for (int other = 0; other < shareCount; other++) {
                if (other == target) {
                    continue;
                }
                // At x = 0 the Lagrange factor (0 - x_other) is just x_other, since negation is
                // the identity in characteristic 2.
                numerator = GF256.mul(numerator, xs[other]);
                // x_target - x_other equals x_target + x_other here, and distinct abscissas keep
                // every factor non-zero so the division is defined. With abscissas 1 and 2:
                // basis[0] = div(2, 1 XOR 2 = 3) and basis[1] = div(1, 3).
                denominator = GF256.mul(denominator, GF256.add(xs[target], xs[other]));
            }
            basis[target] = GF256.div(numerator, denominator);
        }
        return basis;
    }

    private static void validate(int[] xs, byte[][] ys) {
        if (xs == null
                || ys == null
                || xs.length == 0
                || xs.length != ys.length) {
            throw new IllegalArgumentException("share vectors mismatched or empty");
        }
        int secretLength = ys[0].length;
        if (secretLength == 0) {
            throw new IllegalArgumentException("empty share");
        }
        for (int i = 0; i < xs.length; i++) {
            // Abscissas are checked by their low byte; with the range test this rejects 0, the
            // secret's own position.
            int abscissa = xs[i] & BYTE_MASK;
            if (abscissa < MIN_ABSCISSA || abscissa > MAX_ABSCISSA) {
                throw new IllegalArgumentException("abscissa out of range");
            }
            if (ys[i] == null || ys[i].length != secretLength) {
                throw new IllegalArgumentException("share length mismatch");
            }
            // Pairwise comparison over every later share catches any repeated abscissa before the
            // divisions run.
            for (int j = i + 1; j < xs.length; j++) {
                if (abscissa == (xs[j] & BYTE_MASK)) {
                    throw new IllegalArgumentException("duplicate abscissa");
                }
            }
        }
    }
}
