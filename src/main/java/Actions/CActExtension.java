package Actions;

import Expressions.CValue;

import RunLoop.CRun;

/** The parameters of one action call, as the event hands them to the object's action. */
public class CActExtension {

	private final CValue[] params;

	public CActExtension(CValue... params)
	{
		// The array is kept as given, not copied; num in the getters is a zero-based index into
		// it, and an index past its end throws.
		this.params = params;
	}

	public String getParamExpString(CRun rh, int num)
	{
		return params[num].getString();
	}

	public int getParamExpression(CRun rh, int num)
	{
		return params[num].getInt();
	}

	public float getParamExpFloat(CRun rh, int num)
	{
		return (float) params[num].getDouble();
	}
}
