/*
 * Checks the web view object's trips out to Android and back. These cover the location permission
 * answer, which rebuilds the view with geolocation when granted; saving the page as an image file;
 * downloading a file from a local HTTP server off the test's thread; the file chooser's result;
 * and the page's alert and confirm dialogs. Each test starts from the Main and view that
 * WebViewObjectTest sets up, and plays Android's side through Robolectric's shadows.
 */
package com.dorravo.beaumontpark;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web view object's round trips through Android. */
@RunWith(RobolectricTestRunner.class)
public class RoundTripsTest extends WebViewObjectTest {

	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * This is the request code MainTest sees the object ask for location with; the results below
	 * come back with it.
	 */
	private static final int LOCATION_REQUEST = 12377885;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void grantedLocationBuildsTheWebViewAgainWithGeolocation()
	{
		// The permissions are granted on the application before the answer arrives, so a check of
		// the app's own permissions passes as well as the answer's codes.
		shadowOf(main.getApplication()).grantPermissions(LOCATION);
		main.onRequestPermissionsResult(LOCATION_REQUEST, LOCATION, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

		WebView rebuilt = (WebView) object.view;
		// A grant replaces the view: the old one is destroyed, and the new one, with geolocation
		// on, takes its place as the frame's only child.
		assertNotSame(webView, rebuilt);
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertTrue(((RoboWebSettings) rebuilt.getSettings()).getGeolocationEnabled());
		assertEquals(1, main.controlView.getChildCount());
		assertSame(rebuilt, main.controlView.getChildAt(0));
		assertEquals(View.VISIBLE, rebuilt.getVisibility());
	}

	@Test
	public void locationGrantedBeforeTheStartTurnsGeolocationOn()
	{
		shadowOf(main.getApplication()).grantPermissions(LOCATION);
		WebView started = (WebView) Robolectric.buildActivity(Main.class).setup().get().objects.get(0).view;

		assertTrue(((RoboWebSettings) started.getSettings()).getGeolocationEnabled());
	}

	@Test
	public void refusedLocationLeavesGeolocationOff()
	{
		main.onRequestPermissionsResult(LOCATION_REQUEST, LOCATION, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });

		assertSame(webView, object.view);
		assertFalse(((RoboWebSettings) webView.getSettings()).getGeolocationEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics write every format as PNG
	public void grabWebImage() throws Exception
	{
		// Robolectric's view measures 0 x 0, so the minimum sizes give the grabbed image some
		// pixels to write.
		webView.setMinimumWidth(40);
		webView.setMinimumHeight(30);
		// These are the first bytes expected of each file, paired by index with the names; the
		// test expects the format to follow the file's extension.
		byte[][] starts = { { (byte) 0x89, 'P', 'N', 'G' }, { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, { 'R', 'I', 'F', 'F' } };
		String[] names = { "page.png", "page.jpg", "page.webp" };
		for (int i = 0; i < names.length; i++)
		{
			File image = new File(folder.getRoot(), names[i]);
			action(GRABWEBIMAGE, image.getPath());
			assertArrayEquals(names[i], starts[i], Arrays.copyOf(Files.readAllBytes(image.toPath()), starts[i].length));
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 20 ms for at most 10 seconds, then returns either way; the assertions after
		// it report a timeout.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
	}

	@Test
	public void downloadUrlFile() throws Exception
	{
		byte[] content = new byte[10000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 7);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/park.bin");
			// Only /park.bin is found. Any other path gets 404, with -1 meaning no response body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? content.length : -1);
			if (found)
				exchange.getResponseBody().write(content);
			exchange.close();
		});
		server.start();
		try
		{
			String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			action(DOWNURLFILE, site + "park.bin", folder.getRoot().getPath(), "park.bin");
			// The download runs off this thread, so the test waits for progress to read 100 before
			// reading the file.
			waitFor(() -> expression(GETWEBPROG).getDouble() == 100);
			assertEquals(100.0, expression(GETWEBPROG).getDouble(), 0);
			assertArrayEquals(content, Files.readAllBytes(new File(folder.getRoot(), "park.bin").toPath()));

			// a download that the server answers with 404
			action(DOWNURLFILE, site + "missing.bin", folder.getRoot().getPath(), "missing.bin");
			// A 404 reaches the game as the error value 404, with On error holding.
			waitFor(() -> expression(GETERRORVAL).getInt() == 404 && condition(ONERROR));
			assertEquals(404, expression(GETERRORVAL).getInt());
			assertTrue(condition(ONERROR));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void fileChooser()
	{
		Uri[][] received = new Uri[1][];
		Uri picked = Uri.parse("content://media/external/images/7");

		// Returning true tells the view that the object handles the chooser, which it does by
		// starting an ACTION_CHOOSER activity for a result.
		assertTrue(page.getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null));
		IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The picked item comes back through the activity's onActivityResult, which hands it to
		// the object and from there to the view's callback.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, received[0]);

		page.getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, null);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Uri[0], received[0]);
	}

	/** Shows the page's dialog, checks its title and message, and answers it with the button. */
	private boolean answerDialog(boolean alert, String url, String title, int button)
	{
		JsResult result = new JsResult(answered -> {});
		if (alert)
			page.getWebChromeClient().onJsAlert(webView, url, "Ready?", result);
		else
			page.getWebChromeClient().onJsConfirm(webView, url, "Ready?", result);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals("Ready?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Running the main looper's pending work lets the button's handler finish before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return result.getResult();
	}

	@Test
	public void scriptDialogs()
	{
		// An alert takes the app's title, while a confirm takes the page's scheme and host as its
		// title; the confirm's negative button gives false.
		assertTrue(answerDialog(true, "https://example.org/page.html", "Park Game", DialogInterface.BUTTON_POSITIVE));
		assertTrue(answerDialog(false, "https://example.org/page.html", "https://example.org", DialogInterface.BUTTON_POSITIVE));
		assertFalse(answerDialog(false, "https://example.org/page.html", "https://example.org", DialogInterface.BUTTON_NEGATIVE));
	}
}
