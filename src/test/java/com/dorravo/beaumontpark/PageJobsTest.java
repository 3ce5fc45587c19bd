/*
 * Drives the web view object's actions, conditions and expressions through the base test's
 * helpers, and checks what reaches Robolectric's web view: the URLs and data it loads, the scripts
 * sent as javascript: URLs, navigation through the view's client, and the view's place, settings
 * and scroll. Where the object waits on the page, answered() and loadPage() play the page's
 * replies through HTMLOUT. Further tests check the guards: script calls made before a page has
 * finished send nothing, out-of-range zoom and insert parameters are dropped, and answers that
 * don't parse as numbers give 0.
 */
package com.dorravo.beaumontpark;

import static Extensions.CRunWebView2.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

/** The web view object's page jobs, called as the game's events call them. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest extends WebViewObjectTest {

	private static final String URL = "https://example.org/";

	private static boolean logged(int event)
	{
		// True when the runtime logged a pushed event with this code that held. pushEvent logs
		// "Event <code> of object <id>", and the trailing space stops code 1 from matching 10.
		return ShadowLog.getLogsForTag("MMFRuntime").stream().anyMatch(log -> log.msg.startsWith("Event " + event + " "));
	}

	@Test
	public void loadContent()
	{
		// Loading a URL also sends two request headers, which the test checks by name.
		action(LOADURL, URL);
		assertEquals(URL, page.getLastLoadedUrl());
		assertEquals("no-cache", page.getLastAdditionalHttpHeaders().get("Cache-Control"));
		assertEquals("ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3", page.getLastAdditionalHttpHeaders().get("Accept-Charset"));

		action(BLOCKHTML, "<p>Block</p>");
		assertEquals("<p>Block</p>", page.getLastLoadData().data);

		action(LOADDOCDOCUMENT, "<p>Document</p>", "text/html", URL + "base/");
		LoadDataWithBaseURL document = page.getLastLoadDataWithBaseURL();
		assertEquals(Arrays.asList(URL + "base/", "<p>Document</p>", "text/html", "utf-8"),
				Arrays.asList(document.baseUrl, document.data, document.mimeType, document.encoding));

		// plain HTML, quoted for the script, at the named position inside the page's element 2
		action(INSERTHTML, 2, 1, "<b class=\"new\">it's</b>");
		// The script picks the element by its index among all tags, and picks the position by
		// indexing the four insertAdjacentHTML names, so 1 gives afterbegin. The HTML sits in
		// double quotes, with its own quotes and the slash of </ escaped.
		assertEquals("javascript:document.getElementsByTagName('*')[2].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][1],"
				+ "\"<b class=\\\"new\\\">it's<\\/b>\");", page.getLastLoadedUrl());

		action(REFRESHWEB);
		assertEquals("javascript:window.location.replace( location.href );", page.getLastLoadedUrl());
	}

	@Test
	public void navigate()
	{
		page.pushEntryToHistory(URL + "one");
		page.pushEntryToHistory(URL + "two");
		// Back and forward move through the shadow's pushed history. Stop, sent after forward,
		// leaves the URL at the second entry.
		action(GOBACKWEB);
		assertEquals(URL + "one", webView.getUrl());
		action(GOFORWARDWEB);
		action(STOPWEB);
		assertEquals(URL + "two", webView.getUrl());

		// navigation mode 0: the view follows the link, which raises On web click and On navigate
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, URL + "next"));
		assertTrue(condition(ONWEBCLICK));
		assertTrue(logged(ONNAVIGATE));
		assertEquals(URL + "next", expression(GETLASTCLICKED).getString());
	}

	@Test
	public void anotherNavigationModeKeepsThePageAndDialsOrMails()
	{
		// Mode 1 keeps the page: the client returns true and starts an activity for tel: and
		// mailto: links instead.
		action(SETNAVMODE, 1);
		WebViewClient client = page.getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
		// The started intent carries the send intent in its EXTRA_INTENT extra, so the mail's
		// details are read from there.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "someone@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		assertFalse(logged(ONNAVIGATE));
		assertEquals("mailto:someone@example.org", expression(GETLASTCLICKED).getString());
	}

	@Test
	public void pageEventsAndConditions() throws Exception
	{
		WebViewClient client = page.getWebViewClient();
		client.onPageStarted(webView, URL, null);
		assertTrue(condition(STARTEDLOADING));

		page.getWebChromeClient().onProgressChanged(webView, 60);
		assertTrue(condition(ONPROGRESS));
		assertEquals(60.0, expression(GETWEBPROG).getDouble(), 0);

		// onPageFinished asks the page for its width and waits, so the page's answer has to come
		// from another thread during that wait.
		withAnswer("GetPageWidth", "1024", () -> client.onPageFinished(webView, URL));
		assertTrue(condition(ONLOADCOMPLETE));
		assertTrue(logged(ONLOADCOMPLETE));

		client.onReceivedError(webView, -2, "host not found", URL);
		assertTrue(condition(ONERROR));
		assertEquals(-2, expression(GETERRORVAL).getInt());

		// on the runtime's next event count, an event that is not pushed again no longer holds
		object.rh.rh4EventCount++;
		assertFalse(condition(ONERROR));
		assertFalse(condition(ONLOADCOMPLETE));
	}

	@Test
	public void script() throws Exception
	{
		// Script calls run only once a page has finished, so a loaded page comes first; 800 is the
		// width the page answers.
		loadPage(URL, 800);

		action(EXECUTESNIPPET, "greet", "'you'");
		assertEquals("javascript:greet('you')", page.getLastLoadedUrl());

		assertEquals(42, answered("ExecuteIntValue", "42", GETCALLFUNCTIONINT, "add", "40, 2").getInt());
		// A function's value comes back by having the page pass the result to HTMLOUT's method for
		// its type, here ExecuteIntValue(add(40, 2)).
		assertEquals("javascript:window.HTMLOUT.ExecuteIntValue(add(40, 2));", page.getLastLoadedUrl());
		assertEquals(2.5, answered("ExecuteFloatValue", "2.5", GETCALLFUNCTIONFLOAT, "half", "5").getDouble(), 1e-6);
		assertEquals("hello", answered("ExecuteStrValue", "hello", GETCALLFUNCTIONSTR, "greeting", "").getString());
		assertEquals("<html><p>x</p></html>", answered("GetHTMLSource", "<html><p>x</p></html>", GETHTMLSOURCE).getString());
		assertEquals("Ann", answered("GetDOMInfo", "Ann", GETFORMITEM, "name").getString());
		// Each DOM lookup answers through GetDOMInfo and gets its answer as a string, even a
		// number such as "3".
		assertEquals("3", answered("GetDOMInfo", "3", GETTAGID, "div").getString());
		assertEquals("First", answered("GetDOMInfo", "First", GETTEXTID, "title", "h1", 1).getString());
		assertEquals("Second", answered("GetDOMInfo", "Second", GETTEXTCLS, "note", "p", 2).getString());

		assertEquals("Ready", answered("GetStatus", "Ready", GETSTATUSSTR).getString());
		assertEquals("javascript:HTMLOUT.GetStatus(window.status);", page.getLastLoadedUrl());
	}

	@Test
	public void window() throws Exception
	{
		action(HIDEWEBWINDOW);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		action(SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, webView.getVisibility());

		action(SETWEBXPOSITION, 10);
		action(SETWEBYPOSITION, 20);
		action(SETWEBWSIZE, 200);
		action(SETWEBHSIZE, 100);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 200, 100), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));

		RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
		action(RESIZETOFIT, 1);
		assertTrue(settings.getUseWideViewPort());
		action(RESIZETOFIT, 0);
		assertFalse(settings.getUseWideViewPort());

		int reloads = page.getReloadInvocations();
		action(SETZOOMWEB, 2.0);
		assertEquals(reloads + 1, page.getReloadInvocations());

		action(INLINEHTML5, 1);
		assertTrue(settings.getAppCacheEnabled());
		assertTrue(settings.getDatabaseEnabled());

		action(SCROLLWEBXY, 30, 40);
		assertEquals(Arrays.asList(30, 40), Arrays.asList(webView.getScrollX(), webView.getScrollY()));
		action(SCROLLWEBEND);
		// Scrolling to the end lands at y 1350, which is LoadedPage's content height of 900 times
		// its scale of 1.5.
		assertEquals(Arrays.asList(0, 1350), Arrays.asList(webView.getScrollX(), webView.getScrollY()));
		action(SCROLLWEBTOP);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(webView.getScrollX(), webView.getScrollY()));

		loadPage(URL, 1024);
		// Once loadPage has answered 1024, the width expression gives it back; height and zoom
		// come from LoadedPage's 900 and 1.5.
		assertEquals(1024, expression(GETWEBPAGEWIDTH).getInt());
		assertEquals(900, expression(GETWEBPAGEHEIGHT).getInt());
		assertEquals(1.5, expression(GETWEBOPTICALZOOM).getDouble(), 1e-6);
	}

	@Test
	public void userAgent()
	{
		action(SETUSERAGENT, "ParkTest/1.0");
		assertEquals("ParkTest/1.0", expression(GETUSERAGENT).getString());
	}

	@Test
	public void scriptDoesNothingBeforeAPageHasFinished()
	{
		// Nothing is sent while no page has finished: the last loaded URL stays the same, and the
		// expressions give 0 and empty strings.
		String before = page.getLastLoadedUrl();
		action(EXECUTESNIPPET, "greet", "");
		assertEquals(0, expression(GETCALLFUNCTIONINT, "add", "1, 2").getInt());
		assertEquals("", expression(GETHTMLSOURCE).getString());
		assertEquals("", expression(GETSTATUSSTR).getString());
		assertEquals(before, page.getLastLoadedUrl());
	}

	@Test
	public void zoomAndInsertOutOfRangeAreIgnored()
	{
		int reloads = page.getReloadInvocations();
		// Zoom values of 4.5 and -0.5 are both dropped, with no reload.
		action(SETZOOMWEB, 4.5);
		action(SETZOOMWEB, -0.5);
		assertEquals(reloads, page.getReloadInvocations());

		String before = page.getLastLoadedUrl();
		// An element index below 0, and a position outside 0 to 3 (the indexes of the four
		// position names), are each dropped.
		action(INSERTHTML, -1, 0, "x");
		action(INSERTHTML, 0, 4, "x");
		action(INSERTHTML, 0, -1, "x");
		assertEquals(before, page.getLastLoadedUrl());
	}

	@Test
	public void numbersThatDoNotParseLeaveZero() throws Exception
	{
		loadPage(URL, 800);
		assertEquals(0, answered("ExecuteIntValue", "many", GETCALLFUNCTIONINT, "count", "").getInt());
		assertEquals(0.0, answered("ExecuteFloatValue", "half", GETCALLFUNCTIONFLOAT, "ratio", "").getDouble(), 0);
	}
}
