/*
 * Starts Main through Robolectric. start() builds the text that the window shows and compares it
 * whole. objectLife() walks the activity from create to destroy, checking the web view's settings,
 * its location request, and which lifecycle calls reach the view.
 */
package com.dorravo.beaumontpark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/** Main as Android starts it, and the web view object's life. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Start: prints what the window shows (the README's start command); Robolectric's web view measures 0 x 0, so its size is the frame's. */
	@Test
	public void start()
	{
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The test expects the object's view to be the frame's first child.
		WebView webView = (WebView) main.controlView.getChildAt(0);

		String shown = "title: " + main.getTitle() + "; web view: " + webView.getLayoutParams().width + " x " + webView.getLayoutParams().height
				+ ", " + (webView.isShown() ? "visible" : "hidden") + ", on " + webView.getUrl();
		System.out.println(shown);
		assertEquals("title: Park Game; web view: 320 x 240, visible, on about:blank", shown);
	}

	@Test
	public void objectLife()
	{
		// Only create() runs here, so the checks before resume see the view before any onResume
		// has reached it.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
		Main main = controller.get();
		WebView webView = (WebView) main.controlView.getChildAt(0);
		ShadowWebView page = shadowOf(webView);

		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		assertNotNull(page.getJavascriptInterface("HTMLOUT"));
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// This is the request code the test expects the object to ask for location with, both fine
		// and coarse, in that order.
		assertEquals(12377885, asked.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
				Arrays.asList(asked.requestedPermissions));
		assertEquals(View.VISIBLE, webView.getVisibility());

		assertFalse(page.wasOnResumeCalled());
		// Resume, pause and destroy reach the object through the activity's callbacks, which hand
		// each of them on to the frame's objects.
		controller.start().resume();
		assertTrue(page.wasOnResumeCalled());
		controller.pause();
		assertTrue(page.wasOnPauseCalled());
		controller.stop().destroy();
		// After destroy the frame holds no views, so the object removes its view as well as
		// destroying it.
		assertEquals(0, main.controlView.getChildCount());
		assertTrue(page.wasDestroyCalled());
	}
}
