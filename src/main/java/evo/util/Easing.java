/*
 * Maps a progress value x, normally from 0 to 1, to an eased value through each constant's apply.
 * Where a constant overrides inverse, it also maps an eased value back to x. Callers can check
 * hasInverse before calling inverse, and opposite pairs each in curve with its out curve.
 */
package evo.util;

/**
 * Enum-based implementation of common easing functions.
 */
public enum Easing
{

	INSTANT
	{
		@Override
		public double apply(double x)
		{
			return x;
		}
	},

	LINEAR
	{
		@Override
		public double apply(double x)
		{
			return x;
		}
	},

	EASE_IN_SINE
	{
		@Override
		public double apply(double x)
		{
			return (1 - Math.cos(x * Math.PI / 2));
		}
		
		@Override
		public double inverse(double y)
		{
			return 2 * Math.acos(-(y-1)) / Math.PI;
		}
	},

	EASE_OUT_SINE
	{
		@Override
		public double apply(double x)
		{
			return (Math.sin(x * Math.PI / 2));
		}
		
		@Override
		public double inverse(double y)
		{
			return 2 * Math.asin(y) / Math.PI;
		}
	},

	EASE_IN_OUT_SINE
	{
		@Override
		public double apply(double x)
		{
			return -(Math.cos(Math.PI * x) - 1) / 2;
		}
	},

	EASE_IN_QUAD
	{
		@Override
		public double apply(double x)
		{
			return x * x;
		}
		
		@Override
		public double inverse(double y)
		{
			return Math.sqrt(y);
		}
	},

	EASE_OUT_QUAD
	{
		@Override
		public double apply(double x)
		{
			return 1 - (1 - x) * (1 - x);
		}
		
		@Override
		public double inverse(double y)
		{
			return -(Math.sqrt(-(y-1))-1);
		}
	},

	EASE_IN_OUT_QUAD
	{
		@Override
		public double apply(double x)
		{
			// The two quadratic halves meet at x=0.5, where both branches give 0.5.
			return (x < 0.5d) ? (2 * x * x) : (1 - Math.pow(-2 * x + 2, 2) / 2);
		}
	},

	EASE_IN_CUBIC
	{
		@Override
		public double apply(double x)
		{
			return Math.pow(x, 3);
		}
		
		@Override
		public double inverse(double y)
		{
			// This is a cube root through pow with exponent 1/3, so a negative y yields NaN rather
			// than a negative root.
			return Math.pow(y, 1/3d);
		}
	},

	EASE_OUT_CUBIC
	{
		@Override
		public double apply(double x)
		{
			return 1 - Math.pow(1 - x, 3);
		}
		
		@Override
		public double inverse(double y)
		{
			return -Math.pow(-y+1, 1/3d)+1;
		}
	},

	EASE_IN_OUT_CUBIC
	{
		@Override
		public double apply(double x)
		{
			return (x < 0.5d) ? (4 * x * x * x) : (1 - Math.pow(-2 * x + 2, 3) / 2);
		}
	},

	EASE_IN_EXP
	{
		// Shifts the exponential so that 2^(10x)/1023 - 1/1023 runs exactly from 0 at x=0 to 1 at
		// x=1; for x=0.5 it gives 31/1023, about 0.03.
		private final double c_log2_1023 = Math.log(1023) / Math.log(2);

		@Override
		public double apply(double x)
		{
			// The exact endpoint returns keep pow rounding error out of the results at 0 and 1.
			if (x == 0)
				return 0;
			if (x == 1)
				return 1;

			return Math.pow(2, (10 * x) - c_log2_1023) - 1d / 1023d;
		}
		
		@Override
		public double inverse(double y)
		{
			if (y == 0)
				return 0;
			if (y == 1)
				return 1;
			
			// Solves y = (2^(10x) - 1)/1023 for x, so y=1 gives ln(1024)/(10 ln 2) = 1.
			return Math.log1p(1023*y)/(10*Math.log(2));
		}
	},

	EASE_OUT_EXP
	{
		private final double c_log2_1023 = Math.log(1023) / Math.log(2);
		private final double c_10_ln2 = 10 * Math.log(2);
		private final double c_ln_1023 = Math.log(1023);
		
		@Override
		public double apply(double x)
		{
			if (x == 0)
				return 0;
			if (x == 1)
				return 1;

			// Mirrors the in curve, so x=0 gives 1 - 1024/1023 + 1/1023 = 0.
			return 1 - Math.pow(2, 10 - c_log2_1023 - 10 * x) + 1d / 1023d;
		}
		
		@Override
		public double inverse(double y)
		{
			if (y == 0)
				return 0;
			if (y == 1)
				return 1;

			return -(Math.log(-((1023 * y - 1024) / 1023)) - c_10_ln2 + c_ln_1023) / c_10_ln2;
		}
	},

	EASE_IN_OUT_EXP
	{
		private final double c_log2_1023 = Math.log(1023) / Math.log(2);

		@Override
		public double apply(double x)
		{
			if (x == 0)
				return 0;
			if (x == 1)
				return 1;

			if (x < 0.5d) // first half
				return (Math.pow(2, (20 * x) - c_log2_1023) - 1d / 1023d) / 2;
			
			return 1 - (Math.pow(2, 20 - c_log2_1023 - 20 * x) - 1d / 1023d) / 2;
		}
	};

	public abstract double apply(double x);
	
	/**
	 * Constants that do not override this method throw, and hasInverse relies on that.
	 */
	public double inverse(double y)
	{
		throw new UnsupportedOperationException();
	}
	
	public boolean hasInverse()
	{
		// Probes with 0 and treats only UnsupportedOperationException as having no inverse, so any
		// normal return counts as invertible.
		try{inverse(0);}
		catch(UnsupportedOperationException e) {
			return false;
		}
		return true;
	}
	
	public Easing opposite()
	{
		// In and out variants of a family swap, while the in-out curves, LINEAR and INSTANT map to
		// themselves.
		switch (this) {
			case INSTANT: return INSTANT;
			case LINEAR: return LINEAR;
			
			case EASE_IN_SINE: return EASE_OUT_SINE;
			case EASE_OUT_SINE: return EASE_IN_SINE;
			case EASE_IN_OUT_SINE: return EASE_IN_OUT_SINE;
			
			case EASE_IN_QUAD: return EASE_OUT_QUAD;
			case EASE_OUT_QUAD: return EASE_IN_QUAD;
			case EASE_IN_OUT_QUAD: return EASE_IN_OUT_QUAD;
			
			case EASE_IN_CUBIC: return EASE_OUT_CUBIC;
			case EASE_OUT_CUBIC: return EASE_IN_CUBIC;
			case EASE_IN_OUT_CUBIC: return EASE_IN_OUT_CUBIC;
			
			case EASE_IN_EXP: return EASE_OUT_EXP;
			case EASE_OUT_EXP: return EASE_IN_EXP;
			case EASE_IN_OUT_EXP: return EASE_IN_OUT_EXP;
		}
		// Reached only if a constant is missing from the switch.
		return INSTANT;
	}
}
