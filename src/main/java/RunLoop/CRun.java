package RunLoop;

import Runtime.MMFRuntime;

/** The frame's run header: the runtime's event count and the application that runs the frame. */
public class CRun {

	/** The runtime's event count. */
	public int rh4EventCount;
	/** The running application; its controlView is the frame's view. */
	public final MMFRuntime rhApp;

	public CRun(MMFRuntime app)
	{
		// Objects reach the activity through rhApp; setView adds their views to its controlView.
		rhApp = app;
	}
}
