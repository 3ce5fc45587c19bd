package Runtime;

import Extensions.CRunViewExtension;
import Extensions.CRunWebView2;

import RunLoop.CCreateObjectInfo;
import RunLoop.CObject;
import RunLoop.CRun;

import Services.CBinaryFile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dorravo.beaumontpark.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The program's runtime: it opens the frame, creates the frame's objects from the app's data
 * and hands them Android's callbacks.
 */
public class MMFRuntime extends Activity {

	/** The running activity. */
	public static MMFRuntime inst;
	/** The device's API level. */
	public static int deviceApi = Build.VERSION.SDK_INT;

	/** The frame's view: the content view that holds the objects' views. */
	public FrameLayout controlView;
	/** The frame's objects. */
	public final List<CRunViewExtension> objects = new ArrayList<CRunViewExtension>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		controlView = new FrameLayout(this);
		// The frame's view must be the content view before any object is created, since setView
		// adds views to it.
		setContentView(controlView);

		// The frame holds one object, the web view, whose stored data is res/raw/application
		CRunViewExtension webView = new CRunWebView2();
		// The CObject is kept only through webView.ho. It must exist before createRunView, whose
		// setView reads ho and rh.
		new CObject(new CRun(this), webView);
		// Listing the object lets the activity's callbacks below reach it.
		objects.add(webView);
		webView.createRunView(new CBinaryFile(readRaw(R.raw.application)), new CCreateObjectInfo(), 0);
		webView.handleRunObject();
	}

	private byte[] readRaw(int id)
	{
		try (InputStream input = getResources().openRawResource(id))
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream; with a non-empty buffer it never returns
			// 0.
			for (int count; (count = input.read(buffer)) > 0; )
				output.write(buffer, 0, count);
			return output.toByteArray();
		}
		catch (IOException e)
		{
			// If the resource is missing or unreadable, start-up stops with an unchecked
			// exception.
			throw new IllegalStateException("The app's data can't be read", e);
		}
	}

	/** True when every key of the map is a granted permission. */
	public boolean verifyOkPermissionsApi23(Map<String, String> permissions)
	{
		// checkSelfPermission needs API 23. An empty map gives true.
		for (String permission : permissions.keySet())
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	/** Asks Android for the map's keys; the answer reaches each object with the code that asked. */
	public void pushForPermissions(Map<String, String> permissions, int code)
	{
		// The permissions are asked for in the map's key order, and Android hands the code back in
		// onRequestPermissionsResult.
		requestPermissions(permissions.keySet().toArray(new String[0]), code);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Every object gets every answer, so each object must check the code against the one it
		// asked with.
		List<Integer> codes = Collections.singletonList(requestCode);
		for (CRunViewExtension object : objects)
			object.onRequestPermissionsResult(requestCode, permissions, grantResults, codes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The activity handles the result first, then each object sees it.
		super.onActivityResult(requestCode, resultCode, data);
		for (CRunViewExtension object : objects)
			object.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		// Android requires super.onPause; the objects are paused after it.
		super.onPause();
		for (CRunViewExtension object : objects)
			object.pauseRunObject();
	}

	@Override
	protected void onResume()
	{
		// Android requires super.onResume; the objects resume after it.
		super.onResume();
		for (CRunViewExtension object : objects)
			object.continueRunObject();
	}

	@Override
	protected void onDestroy()
	{
		// Objects are torn down before super.onDestroy, while their views are still in the frame.
		for (CRunViewExtension object : objects)
			object.destroyRunObject(false);
		super.onDestroy();
	}
}
