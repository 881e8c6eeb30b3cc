package deit;

/**
 * Fixed point arithmetics on longs with 24 fractional bits.
 */
public abstract class FixedMath2 {
    /** The number to left-shift an integer to make it fixed point. */
    private static int fracBits=24;
    
    /** The fixed point representation of 1. */
    private static long FP_ONE = 1<<fracBits;
    
    /**
     * At most this many fractional digits are printed; DECIMAL_SCALE must stay equal to 10 to this
     * power.
     */
    private static int decimalDigits=8;
    private static long FP_FRAC_MASK= FP_ONE-1;
    private static long DECIMAL_SCALE=100000000;
    private static long FPC_PI=52707178; // pi
    private static long    FPC_EXP_POWERS[] = { FP_ONE,45605201,123967790,336979391,916004956}; // e^0 .. e^4
    public static long toFixed (long x) {
        return x << fracBits;
    }

    /**
     * Rounds half away from zero to the requested digits, capped at 8; digits 0 also drops the
     * decimal point.
     */
    public static String toDecimalString(long fp, int digits) {
	if (digits > decimalDigits) digits = decimalDigits;
	long value=fp,
	decScale = 10;
	for (int i=0;i<digits;i++) {
	    decScale*=10;
	}
	long fpc_half = FP_ONE * 5;
	// Half a unit of the last printed digit, e.g. digits=2 gives 5/1000 = 0.005, negated for
	// negative input.
	long decimalRoundoffCorrection = divide(fpc_half, FP_ONE * decScale);
	if (fp < 0) decimalRoundoffCorrection =- decimalRoundoffCorrection;
	value+=decimalRoundoffCorrection;
	
	boolean isNeg = false;
	if (value < 0) {
	    isNeg = true;
	    value = -value;
	}
	long intPart = value >> fracBits;
	long  fracPart = FixedMath2.DECIMAL_SCALE*(value & FP_FRAC_MASK) >> fracBits;
	String decimalPart =  Long.toString(fracPart);
	while (decimalPart.length() < decimalDigits) {
	    decimalPart = "0" + decimalPart;
	}
	String result=(isNeg ? "-" : "") + Long.toString(intPart) + "." + decimalPart;
	result=result.substring(0,result.length()-decimalDigits+digits-(digits == 0 ? 1 : 0));
	return result;
    }
    
     /**
	 * Divides two fixed point numbers.
	 */
	public static long divide(long a, long b) {
		// A whole-number divisor takes plain integer division, and zero throws
		// ArithmeticException; otherwise signs are removed and low bits dropped until a << q fits.
		long k;
		int q = fracBits;
		boolean sign = false;
		// divide by 1 ?
		if (b == FP_ONE)
		{ return a;}
		// divide by a whole number
		if ((b & FP_FRAC_MASK) == 0) {
			return a / (b >> q);
		} else {
			if (((a < 0) && (b > 0)) || ((a > 0) && (b < 0))) sign = true;
			if (a < 0) a = -a;
			if (b < 0) b = -b; // remove sign
			long dividend = a;
			long divisor = b;
			// scale down so that shifting the dividend cannot overflow
			while ((( dividend >= divisor ? dividend : divisor) >= (1l<<(63-q))))
			{
				dividend >>= 1;
				divisor >>= 1;
				q--;
			}
			dividend <<= q;
			long divided = dividend / divisor;
			// Restores the scale given up in the loop above.
			divided <<= (fracBits-q);
			k=divided;
			if (sign) {
				return -k;
			} else {
				return k;
			}
		}
	}	
}
