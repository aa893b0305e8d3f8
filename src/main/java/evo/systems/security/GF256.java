/*
 * Does arithmetic in GF(2^8) with the AES reduction polynomial 0x11B, using exp/log tables that
 * the static initializer builds once by repeated multiplication by 3. Addition is XOR, and mul,
 * div and inverse become additions or subtractions of table logarithms.
 */
package evo.systems.security;

public final class GF256 {

	private static final int FIELD_SIZE = 256;
	private static final int ORDER = FIELD_SIZE - 1;
	private static final int REDUCTION_POLYNOMIAL = 0x11B;
	private static final int GENERATOR = 0x03;
	private static final int HIGH_BIT = 0x80;
	private static final int BYTE_MASK = 0xFF;

	/**
	 * EXP has 510 entries, so LOG[a]+LOG[b] (at most 508) and LOG[a]-LOG[b]+255 (1 to 509) index
	 * it without a modulo.
	 */
	private static final int[] EXP = new int[ORDER * 2];
	private static final int[] LOG = new int[FIELD_SIZE];

	static {
		int value = 1;
		for (int power = 0; power < ORDER; power++) {
			EXP[power] = value;
			LOG[value] = power;
			value = multiplyByGenerator(value);
		}
		for (int power = ORDER; power < EXP.length; power++) {
			EXP[power] = EXP[power - ORDER];
		}
	}

	private GF256() {
	}

	public static int add(int a, int b) {
		return (a ^ b) & BYTE_MASK;
	}

	public static int mul(int a, int b) {
		if (a == 0 || b == 0) {
			return 0;
		}
		return EXP[LOG[a & BYTE_MASK] + LOG[b & BYTE_MASK]];
	}

	public static int div(int a, int b) {
		if (b == 0) {
			throw new ArithmeticException("division by zero in GF(256)"); //$NON-NLS-1$
		}
		if (a == 0) {
			return 0;
		}
		return EXP[LOG[a & BYTE_MASK] - LOG[b & BYTE_MASK] + ORDER];
	}

	public static int inverse(int a) {
		if (a == 0) {
			throw new ArithmeticException("inverse of zero in GF(256)"); //$NON-NLS-1$
		}
		// For a=1, LOG is 0, so this reads EXP[255], the wrapped copy of EXP[0], which is 1.
		return EXP[ORDER - LOG[a & BYTE_MASK]];
	}

	/**
	 * Computes value*3 as (value*2) XOR value, reducing by 0x11B when the high bit overflows. For
	 * example, 0x80 shifts to 0x100, XOR 0x11B gives 0x1B, and XOR 0x80 gives 0x9B.
	 */
	private static int multiplyByGenerator(int value) {
		int shifted = value << 1;
		if ((value & HIGH_BIT) != 0) {
			shifted ^= REDUCTION_POLYNOMIAL;
		}
		return (shifted ^ value) & BYTE_MASK;
	}
}
