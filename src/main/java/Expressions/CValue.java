package Expressions;

/** A value of the runtime: a number (an int or a double) or a string. */
public class CValue {

	private boolean isString;
	private double number;
	private String string;

	public CValue(int value)
	{
		forceInt(value);
	}

	public CValue(double value)
	{
		forceDouble(value);
	}

	public CValue(String value)
	{
		forceString(value);
	}

	public void forceInt(int value)
	{
		// Every int fits exactly in a double, so getInt gives back the int that was stored.
		forceDouble(value);
	}

	public void forceDouble(double value)
	{
		isString = false;
		number = value;
	}

	public void forceString(String value)
	{
		// The old number is left in place, but getDouble ignores it while isString is set.
		isString = true;
		string = value;
	}

	/** The number, cut to an int; 0 for a string. */
	public int getInt()
	{
		// The cast cuts toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int) getDouble();
	}

	/** The number; 0 for a string. */
	public double getDouble()
	{
		return isString ? 0 : number;
	}

	/** The string; empty for a number. */
	public String getString()
	{
		return isString ? string : "";
	}
}
