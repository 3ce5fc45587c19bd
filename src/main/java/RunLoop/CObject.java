package RunLoop;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunViewExtension;

import android.app.Activity;
import android.util.Log;

/**
 * A frame object's header, ho: its place, size and flags, and its run header. It runs the events that
 * the object pushes and hands the object's expressions their parameters.
 */
public class CObject {

	public int hoX;
	public int hoY;
	public int hoImgWidth;
	public int hoImgHeight;
	public int hoIdentifier;
	/** Bit 2 marks a pushed, true event while the object's condition is asked. */
	public int hoFlags;
	public final CRun hoAdRunHeader;

	private final CRunViewExtension extension;
	private CValue[] expParams = new CValue[0];
	private int expParamIndex;

	/** Joins the object to its header and to the frame's run header. */
	public CObject(CRun rh, CRunViewExtension extension)
	{
		// These links must be made before createRunView, because setView reads ho and rh.
		hoAdRunHeader = rh;
		this.extension = extension;
		extension.ho = this;
		extension.rh = rh;
	}

	public Activity getControlsContext()
	{
		return hoAdRunHeader.rhApp;
	}

	public int getEventCount()
	{
		return hoAdRunHeader.rh4EventCount;
	}

	/** Hands the expression that is evaluated next its parameters, which getExpParam() reads in order. */
	public void setExpParams(CValue... params)
	{
		// The array is kept as given, and the index starts over, so each expression reads from its
		// first parameter.
		expParams = params;
		expParamIndex = 0;
	}

	/** The next parameter of the expression being evaluated. */
	public CValue getExpParam()
	{
		// Reading more parameters than were set throws ArrayIndexOutOfBoundsException.
		return expParams[expParamIndex++];
	}

	/**
	 * A pushed, true event: the object's condition is asked at once with bit 2 of hoFlags set. No event
	 * list is loaded to run on it, so an event that holds is logged.
	 */
	public synchronized void pushEvent(int code, int param)
	{
		// The method is synchronized, so two pushes on this object never overlap between setting
		// bit 2 and clearing it.
		hoFlags |= 2;
		if (extension.condition(code, new CCndExtension()))
			Log.i("MMFRuntime", "Event " + code + " of object " + hoIdentifier);
		hoFlags &= ~2;
	}
}
