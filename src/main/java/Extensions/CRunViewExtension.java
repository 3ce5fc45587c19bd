package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;
import RunLoop.CObject;
import RunLoop.CRun;

import Services.CBinaryFile;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;

/**
 * A frame object that shows an Android view. The runtime creates it and hands it Android's callbacks;
 * the game's events call its actions, conditions and expressions.
 */
public abstract class CRunViewExtension {

	/** The object's header. */
	public CObject ho;
	/** The frame's run header. */
	public CRun rh;
	/** The object's view, once it is in the frame. */
	public View view;

	public abstract void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version);

	public abstract int handleRunObject();

	/**
	 * MMFRuntime's onDestroy calls this with bFast false, before the activity's own teardown.
	 */
	public abstract void destroyRunObject(boolean bFast);

	public abstract void pauseRunObject();

	public abstract void continueRunObject();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);

	/**
	 * MMFRuntime passes permissionsReturned as a one-element list that holds requestCode.
	 */
	public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, List<Integer> permissionsReturned);

	public abstract boolean condition(int num, CCndExtension cnd);

	public abstract void action(int num, CActExtension act);

	public abstract CValue expression(int num);

	/** Puts the view into the frame at the object's place and size. */
	public void setView(View v)
	{
		view = v;
		// The size comes from ho, so ho and rh must already be set, as the CObject constructor
		// sets them.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		// Android throws if v already has a parent, so each view is added once.
		rh.rhApp.controlView.addView(v, params);
	}

	private FrameLayout.LayoutParams viewParams()
	{
		// This holds only after setView has added the view to the FrameLayout; before that, view
		// is null.
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}

	public void setViewX(int x)
	{
		FrameLayout.LayoutParams params = viewParams();
		params.leftMargin = x;
		// Setting the params again makes the view lay itself out at the new margin.
		view.setLayoutParams(params);
	}

	public void setViewY(int y)
	{
		FrameLayout.LayoutParams params = viewParams();
		params.topMargin = y;
		view.setLayoutParams(params);
	}

	public void setViewWidth(int width)
	{
		// ho's size is changed too, so the header keeps the view's size.
		ho.hoImgWidth = width;
		FrameLayout.LayoutParams params = viewParams();
		params.width = width;
		view.setLayoutParams(params);
	}

	public void setViewHeight(int height)
	{
		ho.hoImgHeight = height;
		FrameLayout.LayoutParams params = viewParams();
		params.height = height;
		view.setLayoutParams(params);
	}

	/** True when every key of the map is granted, once Android has answered for the permissions. */
	public boolean verifyResponseApi23(String[] permissions, Map<String, String> map)
	{
		return rh.rhApp.verifyOkPermissionsApi23(map);
	}
}
