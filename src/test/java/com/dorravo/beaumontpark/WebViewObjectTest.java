package com.dorravo.beaumontpark;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunViewExtension;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts Main as Android does and calls its web view object as an event calls it; the test plays the page's
 * part, which Robolectric's web view doesn't run.
 */
@Config(shadows = WebViewObjectTest.LoadedPage.class)
public abstract class WebViewObjectTest {

	/** A page that has loaded whole: 100% progress, 900 pixels of content, at a scale of 1.5. */
	@Implements(WebView.class)
	public static class LoadedPage extends ShadowWebView {
		/**
		 * The tests derive their expected values from these numbers: for example, 900 × 1.5 = 1350
		 * for the scroll end.
		 */
		@Implementation
		protected int getProgress() { return 100; }

		@Implementation
		protected int getContentHeight() { return 900; }

		@Implementation
		protected float getScale() { return 1.5f; }
	}

	protected Main main;
	protected CRunViewExtension object;
	protected WebView webView;
	protected ShadowWebView page;

	@Before
	public void startMain()
	{
		// setup() runs create, start and resume, so the object is fully started before each test.
		main = Robolectric.buildActivity(Main.class).setup().get();
		object = main.objects.get(0);
		webView = (WebView) object.view;
		page = shadowOf(webView);
	}

	/** The parameters of a call, as the event hands them over: strings, ints and doubles. */
	private static CValue[] values(Object... params)
	{
		CValue[] values = new CValue[params.length];
		for (int i = 0; i < params.length; i++)
			values[i] = params[i] instanceof String ? new CValue((String) params[i])
					: params[i] instanceof Integer ? new CValue((Integer) params[i]) : new CValue((Double) params[i]);
		return values;
	}

	protected void action(int num, Object... params)
	{
		object.action(num, new CActExtension(values(params)));
	}

	protected CValue expression(int num, Object... params)
	{
		// The parameters go on ho before evaluation, and getExpParam reads them in order.
		object.ho.setExpParams(values(params));
		return object.expression(num);
	}

	protected boolean condition(int num)
	{
		return object.condition(num, new CCndExtension());
	}

	/** The page calls a method of the HTMLOUT interface, by name, as a page's script does. */
	protected void pageCalls(String method, String value) throws Exception
	{
		Object htmlout = page.getJavascriptInterface("HTMLOUT");
		Method called = htmlout.getClass().getMethod(method, String.class);
		// The interface's class may not be public, so the method is made accessible first.
		called.setAccessible(true);
		called.invoke(htmlout, value);
	}

	/** Runs the call; while it waits for the page, the page answers through HTMLOUT from its own thread. */
	protected void withAnswer(String method, String answer, Runnable call) throws Exception
	{
		Thread waiting = Thread.currentThread();
		Thread pageThread = new Thread(() -> {
			// The page thread answers only once the calling thread is in a timed wait, which is
			// where the object waits for the page.
			while (waiting.getState() != Thread.State.TIMED_WAITING)
				Thread.onSpinWait();
			try {
				pageCalls(method, answer);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// As a daemon, the thread can't keep the test run alive if the call never waits, and the
		// join is capped at 5 s.
		pageThread.setDaemon(true);
		pageThread.start();
		call.run();
		pageThread.join(5000);
	}

	/** An expression evaluated while the page answers it through HTMLOUT's method. */
	protected CValue answered(String method, String answer, int num, Object... params) throws Exception
	{
		CValue[] result = new CValue[1];
		// The one-element array carries the expression's value out of the lambda.
		withAnswer(method, answer, () -> result[0] = expression(num, params));
		return result[0];
	}

	/** The page at the url starts and finishes loading, and answers the width that the object asks of it. */
	protected void loadPage(String url, int width) throws Exception
	{
		WebViewClient client = page.getWebViewClient();
		client.onPageStarted(webView, url, null);
		withAnswer("GetPageWidth", String.valueOf(width), () -> client.onPageFinished(webView, url));
	}
}
