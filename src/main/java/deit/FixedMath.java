package deit;

/**
 * Fixed point math.
 */
public abstract class FixedMath
{


/**
 * Number of bits to shift for fractional part.
 * Defaults to 12 bits.
 */
private static int fracBits = 12;

/**
 * Number of decimal digits for rationalization.
 * Defaults to 4 digits.
 */
private static int decimalDigits = 4;

/**
 * Fractional bit mask.
 */
private static int fracMask = 0xFFF;

/**
 * Decimal scale.
 */
private static int decimalScale = 10000;



/**
 * Fixed point one.
 */
private static int one = 1 << 12;

/**
 * Number zero.
 */
private static int zero = 0;

/**
 * PI value.
 */
private static int pi = 12868;

public static int piValue = pi; 



private static int[] sinTable =
{
  one, 11134, 30266, 82270, 223636
};

/**
 * Convert fixed point value to signed integer with rounding.
 */
public static int toInt (int n)
{
  // Rounds half away from zero: 6144 (1.5) gives (6144 + 2048) >> 12 = 2, and -6144 gives -2.
  return n < 0 ? -(FixedMath.addHalf (-n, 0) >> FixedMath.fracBits)
              :     FixedMath.addHalf (n, 0) >> FixedMath.fracBits;
}

/**
 * Convert signed int value to fixed point value.
 */
public static int fromInt (int n)
{
  return n << FixedMath.fracBits;
}

/**
 * Parse fixed point value.
 *
 */
public static int parse (String text)
{
  int sign = 0;
  int dot  = 0;
  
  // An empty string throws StringIndexOutOfBoundsException here.
  if (text.charAt (0) == '-')
  {
    sign = 1;
  };

  // With no dot, "-1" plus the +1 below adds a fraction of exactly zero.
  String decimals = "-1";
  if ((dot = text.indexOf ('.')) >= 0)
  {
     decimals = text.substring (dot + 1, text.length ());
     while (decimals.length () < FixedMath.decimalDigits)
       decimals = decimals + "0";
     if (decimals.length () > FixedMath.decimalDigits)
       decimals = decimals.substring (0, FixedMath.decimalDigits);
  }
  else
  {  
    dot  = text.length ();
  };

  int integers = sign != dot ? Integer.parseInt (text.substring (sign, dot)) : 0;
  // The fraction is padded or cut to 4 digits, then scaled by 4096/10000. For "1.5": 4096 + (5001
  // << 12) / 10000 = 4096 + 2048 = 6144.
  int value = (integers << FixedMath.fracBits) + (((Integer.parseInt (decimals) + 1) << FixedMath.fracBits) / FixedMath.decimalScale);

  /* Embed sign.
   */
  if (sign == 1)
    value = -value;

  return (value);
}

private static int max (int a, int b)
{
  return a >= b ? a : b;
}

/**
 * Adds one half away from zero, for rounding.
 */
private static int addHalf (int a, int b)
{
  int half = FixedMath.divide (FixedMath.fromInt (5), FixedMath.fromInt (10));
  return (a + (a < 0 ? -half : half));
}

/**
 * Multiply two fixed point values.
 * Throws ArithmeticException on overflow.
 */
public static int multiply (int a, int b)
{
  boolean negAnswer = false;
  int f = fracBits;
  int m = FixedMath.fracMask;

  //look for values without fraction here as optimization
  if ( (a & m) == 0)
  {
    return ( (a >> f) * b); //int mult
  }
  if ( (b & m) == 0)
  {
    return ( (b >> f) * a);
  }
  //keep answer sign seperate, work with all positive from here since Java does not do overflows
  if ( (a < 0 && b > 0)
  ||   (a > 0 && b < 0) )
  {
    negAnswer = true;
  };
  if (a < 0)
    a = -a;
  if (b < 0)
    b = -b;

  //see if overflow will be an issue, if so shift back each variable until answer is lessthen number of bits
  while ( FixedMath.max (a, b) >= (1 << (31 - f)) )
  {
    a >>= 1;
    b >>= 1;
    --f;
    m >>= 1;
  };

  /* Sum the partial products of whole and fractional parts.
  */
  final int whole, result
             , lowLow, highLow
             , lowHigh;
  whole = (a >> f) * (b >> f);
  lowLow = ( (a & m) * (b & m) ) >> f;
  highLow =  ( ( (a & (~m) )) * (b & m) ) >> f;
  lowHigh = ( (a & m) * ( (b & (~m) ) ) ) >> f;
  result = (whole << f) + (lowLow + highLow + lowHigh) << (FixedMath.fracBits - f);

  //see if overflowed, if so throw
  if (result < 0)
    throw new ArithmeticException ("Overflow");

  //if on negative side, give sign back
  if (negAnswer)
    return -result;

  return result;
}

/**
 * Divide one fixed point value by another.
 */
public static int divide (int a, int b)
{
  boolean negAnswer = false;
  int quotient = 0;
  int f = fracBits;

  //if denom is one the value stays as it is
  if (b == one)
    return a;
  //give a "non whole" b, see if it can be treated like a whole number
  if ( (b & fracMask) == 0)
  {
    //convert back to int, and do division
    return a / (b >> f);
  }

  if ( (a < 0 && b > 0)
  ||   (a > 0 && b < 0) )
  {
    negAnswer = true;
  };

  if (a < 0)
    a = -a;
  if (b < 0)
    b = -b;

  while (FixedMath.max (a, b) >= 1 << (31 - f) )
  {
    a >>= 1;
    //shift out to make room
    b >>= 1;
    --f;
  };

  // Shifting the dividend by f keeps f fraction bits in the quotient.
  quotient = (a << f);
  quotient = quotient / b;
  quotient = (quotient << (FixedMath.fracBits - f) );

  if (negAnswer)
    return -quotient;

  return quotient;
}

/**
 * Absolute value.
 */
public static int abs (int a)
{
  return a < 0 ? -a : a;
}

/**
 * sin
 */
public static int sin (int a)
{
  int x;
  int xSquared;
  int term;

  /* Convert to degrees.
  */
  a = FixedMath.multiply (a, FixedMath.divide (FixedMath.fromInt (180), FixedMath.piValue) );

  /* Wrap to 0..360 degrees.
  */
  a = a % (FixedMath.fromInt (360) );
  if (a < 0)
    a += (FixedMath.fromInt (360) );

  /* Fold into -90..90 degrees.
  */
  if (a >= FixedMath.fromInt (90) && a < FixedMath.fromInt (270) )
  {
    a = FixedMath.fromInt (180) - a;
  }
  else
  if (a >= FixedMath.fromInt (270) && a < FixedMath.fromInt (360) )
  {
    a = -(FixedMath.fromInt (360) - a);
  }


  // 90 fixed-point degrees / 90 = 4096, so x runs from -1.0 to 1.0 across the folded quarter
  // turns.
  x = a / 90;
  xSquared = FixedMath.multiply (x, x);

  // Odd polynomial in x, evaluated in Horner form over x squared.
  term = FixedMath.multiply (FixedMath.multiply (-18, xSquared) + 326, xSquared);
  term = FixedMath.multiply (term - 2646, xSquared);

  return (FixedMath.multiply (term + 6434, x) );
}
};
