/*
 * Wraps an Android WebView as a runtime extension object. createRunView reads the object's size
 * and flags, requests location permission where needed and builds the WebView hidden;
 * handleRunObject then shows it. The numbered action, condition and expression entry points
 * dispatch to private methods that drive the WebView, many of them by loading javascript: URLs.
 * Page scripts report results back through the HTMLOUT bridge object, whose methods store strings
 * into fields that the expression methods read after blocking in webHolding. WebView and download
 * callbacks record what happened in the webStatus bit set, stamp webEventCount and push an event,
 * and the condition methods test those bits against the runtime's event count.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields used here but not declared here, such as ho, rh and view, are inherited from
 * CRunViewExtension; setView in createWebView makes the WebView this object's view.
 */
public class CRunWebView2 extends CRunViewExtension{

    /* Extension implementation for Webview Object */
	public static final int GETERRORVAL=0;
	/**
	 * Expression numbers, starting from GETERRORVAL (0) and running to 18, dispatched by
	 * expression(); each value selects one Get* method.
	 */
	public static final int GETSTATUSSTR=1;
	public static final int GETCURRENTURL=2;
	public static final int GETNAVIGATETURL=3;
	public static final int GETLASTCLICKED=4;
	public static final int GETHTMLSOURCE=5;
	public static final int GETEXECUTESNIPPET=6;
	public static final int GETCALLFUNCTIONINT=7;
	public static final int GETCALLFUNCTIONFLOAT=8;
	public static final int GETCALLFUNCTIONSTR=9;
	public static final int GETWEBPAGEWIDTH=10;
	public static final int GETWEBPAGEHEIGHT=11;
	public static final int GETWEBOPTICALZOOM=12;
	public static final int GETFORMITEM=13;
	public static final int GETTAGID=14;
	public static final int GETTEXTID=15;
	public static final int GETTEXTCLS=16;
    public static final int GETWEBPROG=17;
    public static final int GETUSERAGENT=18;
	
	/**
	 * Action numbers from 0 to 26 dispatched by action(); each case calls the private method of
	 * the matching name.
	 */
	public static final int LOADURL=0;
	public static final int BLOCKHTML=1;
	public static final int GOFORWARDWEB=2;
	public static final int GOBACKWEB=3;
	public static final int STOPWEB=4;
	public static final int REFRESHWEB=5;
	public static final int EXECUTESNIPPET=6;
	public static final int PUSHARGUMENT=7;
	public static final int CALLSCRIPTFUNCTION=8;
	public static final int HIDEWEBWINDOW=9;
	public static final int SHOWWEBWINDOW=10;
	public static final int SETWEBXPOSITION=11;
	public static final int SETWEBYPOSITION=12;
	public static final int SETWEBWSIZE=13;
	public static final int SETWEBHSIZE=14;
	public static final int RESIZETOFIT=15;
	public static final int INLINEHTML5=16;
	public static final int LOADDOCDOCUMENT=17;
	public static final int SCROLLWEBTOP=18;
	public static final int SCROLLWEBEND=19;
	public static final int SCROLLWEBXY=20;
	public static final int SETZOOMWEB=21;
	public static final int GRABWEBIMAGE=22;
	public static final int INSERTHTML=23;
	public static final int SETNAVMODE=24;
	public static final int SETUSERAGENT=25;
	public static final int DOWNURLFILE=26;

	/**
	 * Condition numbers, which double as the event codes passed to ho.pushEvent;
	 * getNumberOfConditions reports CND_LAST (7) of them.
	 */
	public static final int ONLOADCOMPLETE=0;
	public static final int ONSTATUSCHANGE=1;
	public static final int STARTEDLOADING=2;
	public static final int ONNAVIGATE=3;
	public static final int ONWEBCLICK=4;
	public static final int ONERROR=5;
	public static final int ONPROGRESS=6;

	/**
	 * Static flag set to true by GetTextId and GetTextClass and set back to false by the
	 * GetDOMInfo bridge callback.
	 */
	public static boolean webWait = false;
	public static final int CND_LAST=7;
	
	private WebView myWebView=null;
	private String ImgName = null;

	/**
	 * Result slots written by the bridge callbacks and read by the expression methods after
	 * webHolding returns; the string getters reset their slot first, so a late or missing callback
	 * yields an empty result.
	 */
	private String webStatStr=null;
	private String webSource=null;
	private String webSnippet=null;
	private String webStrRes=null;
	private String webAppData=null;
	private String loadURL=null;
	public String OverideUserAgent ="Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
	private String webLastClick=null;

	private int webFlags=0;
	private int webNavMode=0;
	/**
	 * Zoom as a percentage, where 100 means 1:1; SetZoomWeb sets it and onPageFinished multiplies
	 * it by the current scale to get the initial scale.
	 */
	private int webZoom=100;
	/**
	 * Bit set of WEB* masks recording which page events have happened; each condition method tests
	 * one bit.
	 */
	private int webStatus=0;
	/**
	 * Count of page loads started but not yet finished; GetFormItem and GetTextId only query the
	 * DOM when it is 0.
	 */
	private int webCount=0;
	/**
	 * Last load phase, one of the PAGE_* values; the scripting expressions and ExecuteSnippet only
	 * run when it equals PAGE_FINISHED.
	 */
	private int webViewPreviousState=0;
	private int webIntRes=0;
	private int webWidth=0;
	private int webHeight=0;
	private double webProgress=0;
	private float webFloatRes=0;
	private float webCurrentScale;
	private boolean webRedirect=false;
	private boolean webFirstTime=true;
    /**
     * Runtime event count stamped when a status bit was last recorded; the condition methods
     * compare it with rh.rh4EventCount.
     */
    private int webEventCount;

	/**
	 * Last WebView error code, or 404 after a failed download; a finished download scan sets it
	 * back to 0.
	 */
	public int webError=0;
	public int androidapi=0;
	/**
	 * MIME type string that BlockHTML passes to loadData.
	 */
	private String mimetype="text/html; charset=UTF-8;ISO-8859-1;ANSI";

	/**
	 * Load phases stored in webViewPreviousState.
	 */
	private final int PAGE_STARTED=1;
	private final int PAGE_REDIRECTED=2;
	private final int PAGE_FINISHED=3;
	private final int PAGE_STATUS=4;
	
	/**
	 * Single-bit masks for webStatus, one per condition; as powers of two they combine, for
	 * example WEBCLICK | WEBISNAV is 17.
	 */
	private final int WEBCLICK=1;
	private final int WEBSTATS=2;
	private final int WEBLOADED=4;
	private final int WEBSTARTS=8;
	private final int WEBISNAV=16;
	private final int WEBERROR=32;
	private final int WEBPROGRESS=64;
    /**
     * Milliseconds webHolding sleeps: 5000 by default, lowered to 300 by createRunView on API 17
     * and later.
     */
    private int WEBDELAY=5000;

	private boolean mUploadFileOnLoad = false;

	public boolean webHTML=false;
	public boolean webHide=false;

	/**
	 * Reads the device API level once; later version checks compare against androidapi. expRet
	 * starts as integer 0 and is reused by every expression method.
	 */
	public CRunWebView2() //call before createRunObject
	{
		super();
		androidapi= android.os.Build.VERSION.SDK_INT;
		expRet=new CValue(0);
	}
	
	public int getNumberOfConditions()
	{
		return CND_LAST;
	}

	public MyJavaScriptInterface mJavaScriptInterface;

	/**
	 * Each bridge result setter ignores a null argument, so the slot keeps the value its getter
	 * reset it to.
	 */
	private void StrResult(String str)
	{
		if ( str != null)
		{
			webStrRes=str;
		}
	}

	/**
	 * Trims and parses the text. On non-integer input such as "3.5" the parse fails, the error is
	 * logged and webIntRes keeps its value, which GetCallFunctionInt has just set to 0.
	 */
	private void IntResult(String str)
	{
		if ( str != null)
		{
			try
			{
				webIntRes=Integer.parseInt(str.trim());
			}
			catch (NumberFormatException e)
			{
				Log.d("WebView2", "Invalid integer result: " + e.getMessage());
			}
		}
	}

	/**
	 * Float.valueOf accepts forms such as "2.5" or "1e3"; a failed parse is logged and leaves
	 * webFloatRes at the 0 set by GetCallFunctionFloat.
	 */
	private void FloatResult(String str)
	{
		if ( str != null)
		{
			try
			{
				webFloatRes= Float.valueOf(str.trim());
			}
			catch (NumberFormatException e)
			{
				Log.d("WebView2", "Invalid float result: " + e.getMessage());
			}
		}
	}

	private void SourceResult(String str)
	{
		if ( str != null)
		{
			webSource=str;
		}
	}

	private void StatusResult(String str)
	{
		if ( str != null)
		{
			webStatStr=str;
		}
	}

	/**
	 * Stores the body width reported by GetPageWidth. Unparseable input leaves webWidth unchanged,
	 * because no getter resets it.
	 */
	private void WidthResult(String str)
	{
		if ( str != null)
		{
			try
			{
				webWidth=Integer.parseInt(str.trim());
			}
			catch (NumberFormatException e)
			{
				Log.d("WebView2", "Invalid width result: " + e.getMessage());
			}
		}
	}

	private void SnippetResult(String str)
	{
		if ( str != null)
		{
			webSnippet=str;
		}
	}

	/**
	 * Builds and configures the WebView, installs the chrome and page clients, and attaches it as
	 * this object's view while still invisible. On the first build only, it loads loadURL, so
	 * callers must set loadURL first. onRequestPermissionsResult rebuilds by destroying the view,
	 * setting webFirstTime and calling this again.
	 */
	private void createWebView()
	{
		myWebView = new WebView( ho.getControlsContext() );
		
		if (myWebView != null )
		{
			// Stays invisible until handleRunObject or a permission grant makes the view visible.
			myWebView.setVisibility(View.INVISIBLE);
			// CookieSyncManager needs createInstance before getInstance can be used; cookies are
			// then accepted and expired ones removed.
			CookieSyncManager.createInstance( ho.getControlsContext() );
			CookieSyncManager.getInstance().startSync();

			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().removeExpiredCookie();

			myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
			myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			myWebView.getSettings().setSupportZoom(true);
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setDomStorageEnabled(true);
            // The cache directory path is reused later as the geolocation database path and as the
            // app cache path.
            webAppData= MMFRuntime.inst.getCacheDir().getAbsolutePath();
            myWebView.getSettings().setAllowFileAccess(true);
			// Exposed to page scripts as window.HTMLOUT; every bridge-returning javascript: URL
			// built in this class calls back through this name.
			mJavaScriptInterface= new MyJavaScriptInterface();
            myWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT");

			//Chrome Client
			myWebView.setWebChromeClient(new WebChromeClient () {

                private String getTitleFromUrl(String url) {
                    // get the main url of the origin of the request, not webview url
                    String newUrl = url;
                    try {
                        URL urlObj = new URL(url);
                        String host = urlObj.getHost();
                        if (host != null && !host.isEmpty()) {
                            newUrl = urlObj.getProtocol() + ("://") + host;
                        } else if (url.startsWith("file:")) {
                            newUrl = urlObj.getFile();
                            if (newUrl == null || newUrl.isEmpty())
                                newUrl = url;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return newUrl;
                }

				 // Records progress from 0 to 100 and raises ONPROGRESS on every change. The
				 // clear-then-set leaves WEBPROGRESS set either way; stamping webEventCount is
				 // what lets a polled condition see it in the current event cycle.
				 public void onProgressChanged(WebView view, int progress) {
                     if (webEventCount != ho.getEventCount())
                         webStatus = webStatus & ~WEBPROGRESS;
                     webStatus=webStatus | WEBPROGRESS;
                     webEventCount = ho.getEventCount();

					 webProgress=progress;
					 ho.pushEvent(ONPROGRESS, 0);
				 }

                 // Replaces the page's alert with a native dialog titled with the activity title.
                 // Returning true tells WebView the dialog is handled here, and because the dialog
                 // cannot be cancelled, the script only resumes when OK calls confirm.
                 @Override
                 public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                     new AlertDialog.Builder(ho.getControlsContext())
                             .setTitle(MMFRuntime.inst.getTitle())
                             .setMessage(message)
                             .setIcon(android.R.drawable.ic_dialog_info)
                             .setPositiveButton(android.R.string.ok,
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int which) {
                                             result.confirm();
                                         }
                                    }).setCancelable(false).create().show();
                     return true;
                 }

                 // Native confirm dialog titled with the origin from getTitleFromUrl. OK calls
                 // confirm and Cancel calls cancel, which the page sees as true or false.
                 @Override
                 public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                     String newTitle = getTitleFromUrl(url);
                     new AlertDialog.Builder(ho.getControlsContext()).setTitle(newTitle)
                             .setMessage(message)
                             .setPositiveButton(android.R.string.ok,
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int which) {
                                             result.confirm();
                                         }
                                     })
                             .setNegativeButton(android.R.string.cancel,
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int which) {
                                             result.cancel();
                                         }
                                     })
                             .setCancelable(false)
                             .create()
                             .show();

                     return true;
                 }

				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					// Sends page console output to logcat; returning true stops WebView's own
					// console logging.
					Log.d("WebView2", cm.message() + " -- From line "+ cm.lineNumber() + " of " + cm.sourceId());
					return true;
				}
				
				// Open Filechooser with a single Uri callback
				protected void openFileChooserOld(ValueCallback<Uri> uploadMsg) {
				    // Stores the single-Uri callback and clears uploadMessageOldX, so
				    // onActivityResult answers this request. The picker is limited to openable
				    // images and reports back under FILECHOOSER_RESULTCODE_OLD.
				    uploadMessageOld = uploadMsg;
					uploadMessageOldX = null;
				    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				    i.addCategory(Intent.CATEGORY_OPENABLE);
				    i.setType("image/*");
					MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
				}
				
				// Open Filechooser
				@Override
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
					// The openFileChooser and showFileChooser overloads each route their callback
					// type to the helper that stores that type and launches the picker.
					openFileChooserOld(uploadMsg);
				}

                // Open Filechooser with an untyped callback
                protected void openFileChooserOldPlus(ValueCallback uploadMsg) {
                    // Raw-typed callback variant; it clears the other two single-request fields,
                    // then launches the same picker with the same request code.
                    uploadMessageOldPlus = uploadMsg;
                    uploadMessageOldX = null;
                    uploadMessageOld = null;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
                }

                public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                    openFileChooserOldPlus(uploadMsg);
				}

                // Open Filechooser
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    openFileChooserOld(uploadMsg);
                }
				
				// Open Filechooser for API 21
				protected void openFileChooserNew(ValueCallback<Uri[]> uploadMsg) {
				    // The API 21 path keeps its callback in a separate field and uses
				    // FILECHOOSER_RESULTCODE_NEW, so onActivityResult can tell the two flows
				    // apart.
				    uploadMessageNew = uploadMsg;
				    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				    contentSelectionIntent.setType("image/*");

				    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
				    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
					MMFRuntime.inst.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_NEW);
				}
				
				 // Open Filechooser for API 21
			    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
					// Returning true commits to invoking the callback; onActivityResult does so,
					// passing an empty array when nothing is picked.
					openFileChooserNew(uploadMsg);
					return true;
			    }
			    
			 // Open Filechooser with a String[] callback
				protected void openFileChooserOldX(ValueCallback<String[]> uploadMsg) {
				    // String[]-callback variant. It clears uploadMessageOld so the result goes
				    // only to this callback.
				    uploadMessageOldX = uploadMsg;
					uploadMessageOld = null;
				    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				    i.addCategory(Intent.CATEGORY_OPENABLE);
				    i.setType("image/*");
					MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);
				}
				
				// Open Filechooser
				public void showFileChooser(ValueCallback<String[]> uploadMsg, String acceptType, boolean paramBoolean) {
					openFileChooserOldX(uploadMsg);
				}
				
				 // Open Filechooser for API 21
			    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void showFileChooser(ValueCallback<String[]> uploadMsg, FileChooserParams fileChooserParams) {
			    	openFileChooserOldX(uploadMsg);
				}
			});
		    
		
		    // Start Web Client
			myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

				    // Returns false to let the WebView load the URL itself and true to stop it
				    // loading. The URL is kept in webLastClick and ONWEBCLICK is raised for every
				    // URL before that choice is made.
				    boolean bRet = true;
                    webLastClick=url;

                    if (webEventCount != ho.getEventCount())
                        webStatus = webStatus & ~WEBCLICK;
                    webStatus=webStatus | WEBPROGRESS;
                    webEventCount = ho.getEventCount();

                    webStatus=webStatus | WEBCLICK;
				    ho.pushEvent(ONWEBCLICK, 0);

				    // A navigation request that arrives before the previous page has reported
				    // finished is treated as a redirect; onPageFinished then skips its completion
				    // work once.
				    if (webViewPreviousState != PAGE_FINISHED)
						webRedirect = true;
				    webViewPreviousState=PAGE_REDIRECTED;

					// Nav mode 0, or about:blank in any mode, lets the load go ahead and raises
					// ONNAVIGATE. Any other mode blocks the load and hands only tel: and mailto:
					// URLs to other apps; for example, "mailto:x@y" opens a send chooser addressed
					// to "x@y".
					if (webNavMode == 0 || url.equalsIgnoreCase("about:blank")){

                        if (webEventCount != ho.getEventCount())
                            webStatus = webStatus & ~WEBISNAV;
                        webStatus=webStatus | WEBISNAV;
                        webEventCount = ho.getEventCount();

                        ho.pushEvent(ONNAVIGATE, 0);
                        bRet = false;
                    }else {
                        if (url.startsWith("tel:"))
                        {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            MMFRuntime.inst.startActivity(intent);
                        }

                        if (url.startsWith("mailto:"))
                        {
                            String mail = url.replaceFirst("mailto:", "");
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mail});
                            MMFRuntime.inst.startActivity(Intent.createChooser(intent, "Send Email"));
                        }

					}return bRet;
				}

				@Override
			    public void onScaleChanged (WebView view, float oldScale, float newScale)
				{
					super.onScaleChanged (view, oldScale, newScale);
					// Kept for onPageFinished, which on API 18 and later uses this value instead
					// of view.getScale().
					webCurrentScale=newScale;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Log.v("WebView2", "page finished ...");

					if (mUploadFileOnLoad)
						view.loadUrl("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())");

				    // Both arguments must be present before the finished page is processed.
				    if (url != null && view != null)
					{
						if (url.contentEquals("about:blank"))
							webProgress=0;

						// The initial scale is webZoom times the current scale; for example,
						// webZoom 150 at scale 1.0 gives setInitialScale(150). A SetZoomWeb value
						// therefore takes effect on the next finished load.
						if (androidapi > Build.VERSION_CODES.JELLY_BEAN_MR1)
							view.setInitialScale((int)(webZoom * webCurrentScale));
						else
							view.setInitialScale((int)(webZoom * view.getScale()));

						// Only a load not flagged as a redirect is counted as finished.
						if (!webRedirect)
							webViewPreviousState=PAGE_FINISHED;

						if (webViewPreviousState == PAGE_FINISHED  && !webRedirect)
						{
							// On API 8 and later, for pages other than about:blank, asks the page
							// for document.body.clientWidth through the bridge, then waits
							// webHolding's delay before webHeight is read.
							if (androidapi > Build.VERSION_CODES.ECLAIR_MR1 && !url.contentEquals("about:blank"))
							{
								view.loadUrl("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);");
								webHolding();
							}

							webHeight=view.getContentHeight();

							webViewPreviousState=PAGE_FINISHED;

							// When the event cycle has moved on since the last stamp, the loaded
							// bit is cleared and the navigate bit set. Only a page at 100%
							// progress then reverses them and raises ONLOADCOMPLETE, so a finish
							// below 100 leaves the page counted as navigating.
							if (webEventCount != ho.getEventCount()){
                                webStatus = webStatus & ~WEBLOADED;

                                webStatus=webStatus | WEBISNAV;
                            }

							if (view.getProgress() >= 100){
                                webStatus=webStatus | WEBLOADED;
                                webStatus=webStatus & ~WEBISNAV;

                                webEventCount = ho.getEventCount();

						        ho.pushEvent(ONLOADCOMPLETE, 0);
                            }
							// A real finish resets the pending-load count, whatever number of
							// starts preceded it.
							webCount=0;

							if (androidapi > Build.VERSION_CODES.HONEYCOMB)
								view.getSettings().setPluginState(WebSettings.PluginState.ON);

						}else {
							// A redirect's finish consumes the flag and undoes the webCount
							// increment from its onPageStarted.
							webRedirect=false;
							webCount--;
							view.invalidate();
						}
					}
				}
					
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Every start, including a redirect's, raises webCount and STARTEDLOADING and
					// sets the phase back to PAGE_STARTED.
					webCount++;

					webViewPreviousState=PAGE_STARTED;

                    if (webEventCount != ho.getEventCount())
                        webStatus = webStatus & ~WEBSTARTS;
                    webEventCount = ho.getEventCount();

                    webStatus=webStatus | WEBSTARTS;
			        ho.pushEvent(STARTEDLOADING, 0);
						
					}
					
				@Override
				public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
					// Stores the WebView error code, one of WebViewClient's negative ERROR_*
					// values, for GetErrorVal, then raises ONERROR.
					webError=errorCode;

                    if (webEventCount != ho.getEventCount())
                        webStatus = webStatus & ~WEBERROR;
                    webEventCount = ho.getEventCount();

                    webStatus=webStatus | WEBERROR;
					ho.pushEvent(ONERROR, 0);

				}
					
				@Override
				public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
					// The default handling cancels loads with certificate errors
					super.onReceivedSslError(view, handler, error);
				}
			});

            // Below API 14, touches are watched: down and up give the view focus if it lacks it,
            // other actions call performClick, and returning false lets the WebView still handle
            // the touch.
            if (androidapi < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                myWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                                if (!v.hasFocus()) {
                                    v.requestFocus();
                                }
                                break;

                            default:
                                v.performClick();
                        }
                        return false;
                    }
                });

            // Render priority is only set below API 18.
            if (MMFRuntime.deviceApi < Build.VERSION_CODES.JELLY_BEAN_MR2)
				myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

			// Starts at 100% scale, with webCurrentScale at 1.0 to match, until onScaleChanged
			// reports otherwise.
			myWebView.setInitialScale(100);
			myWebView.getSettings().setNeedInitialFocus(true);

			webCurrentScale=1.0f;

			setView(myWebView);

			if ( view != null)
				view.setVisibility(View.INVISIBLE);

			
			// Only the first build loads loadURL. It sends the charset and no-cache headers,
			// blocks for two webHolding delays, then reloads and sets webProgress back to 0.
			if (webFirstTime)
			{
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
				extraHeaders.put("Cache-Control","no-cache");
				myWebView.loadUrl(loadURL, extraHeaders);
				webHolding();
			    webHolding();
			    myWebView.reload();
				webFirstTime=false;
				webProgress=0;
			}
		}
	}

	@SuppressLint("NewApi")
	private void destroyWebView()
	{
		// Detaches the WebView from the runtime's control view, then clears its history, form data
		// and cache and destroys it. The field is set to null either way, so later calls see no
		// WebView until createWebView runs again.
		if  ( myWebView != null){
			myWebView.stopLoading();
			ho.hoAdRunHeader.rhApp.controlView.removeView(myWebView);
			myWebView.clearHistory();
			myWebView.clearFormData();
			// removeJavascriptInterface exists from API 11, hence the check against
			// GINGERBREAD_MR1 (10).
			if (androidapi > Build.VERSION_CODES.GINGERBREAD_MR1)
				myWebView.removeJavascriptInterface("HTMLOUT");
			myWebView.clearCache(true);
			myWebView.destroyDrawingCache();
			myWebView.destroy();
		}
		myWebView=null;
	}

    /////////////WEBVIEW REDIRECTS JAVASCRIPT CALLS THIS CLASS /////////////////////
	final class MyJavaScriptInterface 
	{

		@JavascriptInterface
		public void GetStatus(String htmlStatus)
		{
			StatusResult(htmlStatus);
		}

		@JavascriptInterface
	    public void GetHTMLSource(String htmlResult)
	    {
	    	SourceResult(htmlResult);
	    }

		@JavascriptInterface
	    public void Execute(String htmlResult)
	    {
	    	SnippetResult(htmlResult);
	    }
	    
		@JavascriptInterface
	    public void ExecuteStrValue(String htmlResult)
	    {
	    	StrResult(htmlResult);
	    }
	    
		@JavascriptInterface
	    public void ExecuteIntValue(String htmlResult)
	    {
	    	IntResult(htmlResult);
	    }
	    
		@JavascriptInterface
	    public void ExecuteFloatValue(String htmlResult)
	    {
	    	FloatResult(htmlResult);
	    }
	    
		/**
		 * Shared callback for GetFormItem, GetTagId, GetTextId and GetTextClass; it also clears
		 * webWait.
		 */
		@JavascriptInterface
	    public void GetDOMInfo(String htmlResult)
	    {
	    	StrResult(htmlResult);
	    	webWait=false;
	    }
	    
		@JavascriptInterface
	    public void GetPageWidth(String htmlResult)
	    {
	    	WidthResult(htmlResult);
	    }
	}

	// Web Object Item Loading...
	@Override
	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) 
	{
		// Reads the object's stored data in a fixed order: width, height, then a flags int.
		ho.hoImgWidth=file.readShort();
		ho.hoImgHeight=file.readShort();
		webFlags=file.readInt();
		// On API 17 and later, the bridge wait drops from 5000 ms to 300 ms.
		if (MMFRuntime.deviceApi > Build.VERSION_CODES.JELLY_BEAN)  WEBDELAY=300;

		enabled_perms = false;
		int hoIdentifier = ho.hoIdentifier;
		// On API 23 and later, location permission must be granted at run time. If it is not yet
		// granted, the request is pushed and the answer arrives in onRequestPermissionsResult,
		// which rebuilds the WebView.
		if (MMFRuntime.deviceApi > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			permissionsApi23 = new HashMap<String, String>();
			permissionsApi23.put("android.permission.ACCESS_FINE_LOCATION", "Fine Location");
			permissionsApi23.put("android.permission.ACCESS_COARSE_LOCATION", "Coarse Location");

			if (!MMFRuntime.inst.verifyOkPermissionsApi23(permissionsApi23))
				MMFRuntime.inst.pushForPermissions(permissionsApi23, PERMISSIONS_WEBVIEW_REQUEST);
			else
				enabled_perms = true;
		}
		else
			enabled_perms = true;

		// Starts on a blank page, which createWebView loads because webFirstTime is still true.
		loadURL = "about:blank";
		createWebView();

		// Geolocation is switched on only once permission is known to be granted; its database
		// lives in the cache directory.
		if (enabled_perms) {
			myWebView.getSettings().setGeolocationEnabled(true);
			myWebView.getSettings().setGeolocationDatabasePath(webAppData);
		}
	}

	 // Display Web Object
	@Override
	public int handleRunObject() 
	{
		// Makes the view visible on each call, undoing the invisibility set at creation.
		if ( view != null)
			view.setVisibility(View.VISIBLE);
		
		return 2;
	}

	// Destroy Web Object
	@Override
	public void destroyRunObject(boolean bFast) 
	{
		destroyWebView();
	}

	// Pause Web Object
	@Override
	public void pauseRunObject() 
	{
		// Stops any load and, on API 11 and later, pauses the view's processing.
		if  (myWebView != null)
		{
            myWebView.stopLoading();
			if (androidapi > Build.VERSION_CODES.GINGERBREAD_MR1)
				myWebView.onPause();
		}
	}

	// Resume Web Object
	@Override
	public void continueRunObject() 
	{
        // On API 11 and later, resumes the view. resumeTimers is process-wide, so it restarts
        // timers for every WebView.
        myWebView.invalidate();
		if (androidapi > Build.VERSION_CODES.GINGERBREAD_MR1)
			myWebView.onResume();
		
		myWebView.resumeTimers();
	}

	/**
	 * Pending file chooser callbacks, one field per callback shape; each is set when a picker
	 * launches and set back to null once answered.
	 */
	private ValueCallback<Uri> uploadMessageOld;
	private ValueCallback uploadMessageOldPlus;
	private ValueCallback<String[]> uploadMessageOldX;
	private ValueCallback<Uri[]> uploadMessageNew;
	
	/**
	 * Request codes that tie picker results back to these callbacks in onActivityResult.
	 */
	public static final int FILECHOOSER_RESULTCODE_OLD=10019999;
	public static final int FILECHOOSER_RESULTCODE_NEW=10029999;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		Log.v("WebView2"," # onActivityResult # requestCode="+requestCode + " # resultCode=" + resultCode);

		// Old-style results go to whichever of the three single-request callbacks is pending.
		if (requestCode == FILECHOOSER_RESULTCODE_OLD)
		{
			// With no callback pending, the result is ignored.
			if(null == uploadMessageOldX && null == uploadMessageOld && null == uploadMessageOldPlus)
				return;
			


			if (uploadMessageOld != null)
			{
				Uri result;
				// A cancelled pick or a missing intent answers the callback with null.
				if (intent != null && resultCode == Activity.RESULT_OK)
					result =intent.getData();
				else 
					result =null;
				
				Log.v("WebView2", "result: "+result);
				uploadMessageOld.onReceiveValue(result);
				uploadMessageOld = null;         
			}

			if (uploadMessageOldX != null)
			{
				String resultX;
				if (intent != null && resultCode == Activity.RESULT_OK)
					resultX =intent.getData().toString();
				else 
					resultX =null;

				Log.v("WebView2", "resultX: "+resultX);

				// For the String[] callback, an empty array rather than null reports that nothing
				// was picked.
				if (resultX != null)
					uploadMessageOldX.onReceiveValue(new String[] {resultX});
				else
					uploadMessageOldX.onReceiveValue(new String[] {});

				uploadMessageOldX = null;

			}

			if (uploadMessageOldPlus != null)
			{
				Uri resultX;
				if (intent != null && resultCode == Activity.RESULT_OK)
					resultX =intent.getData();
				else
					resultX =null;

				Log.v("WebView2", "resultX: "+resultX);
				uploadMessageOldPlus.onReceiveValue(resultX);
				uploadMessageOldPlus = null;
			}
		} else
			
		if (requestCode == FILECHOOSER_RESULTCODE_NEW)
	    {
			if (uploadMessageNew == null)
	            return;
			
			Uri result;
			if (intent != null && resultCode == Activity.RESULT_OK)
				result =intent.getData();
			else
				result =null;
			
			// The API 21 callback receives a one-element array, or an empty array when nothing was
			// picked.
			if (result != null)
	        {
	            Log.v("WebView2", " # result.getPath()=" + result.getPath());
	            uploadMessageNew.onReceiveValue(new Uri[] { result });
	        }
	        else
	        {
	        	uploadMessageNew.onReceiveValue(new Uri[] {});
	        }
			uploadMessageNew = null;
	    }
	}

    private HashMap<String, String> permissionsApi23;
    /**
     * Request code that onRequestPermissionsResult looks for among the returned codes.
     */
    private static int PERMISSIONS_WEBVIEW_REQUEST = 12377885;
    private int api23_fromAction;
    private boolean enabled_perms;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, List<Integer> permissionsReturned)
    {
        // Acts only on results for this object's location request, and only when they grant it.
        if (permissionsReturned.contains(PERMISSIONS_WEBVIEW_REQUEST))
        {

            enabled_perms = verifyResponseApi23(permissions, permissionsApi23);
            if (enabled_perms) {

                // Rebuilds the WebView with webFirstTime set, so createWebView loads loadURL again
                // with geolocation now available.
                destroyWebView();
                webFirstTime=true;
                createWebView();

                if (enabled_perms) {
                    myWebView.getSettings().setGeolocationEnabled(true);
                    myWebView.getSettings().setGeolocationDatabasePath(webAppData);
                }

                if (api23_fromAction > 0) {
                    if (api23_fromAction == 1) {

                        if (MMFRuntime.deviceApi < Build.VERSION_CODES.KITKAT)
                            myWebView.getSettings().setDefaultZoom(android.webkit.WebSettings.ZoomDensity.FAR);
                        myWebView.setInitialScale(100);
                        if (MMFRuntime.deviceApi > Build.VERSION_CODES.JELLY_BEAN)
                            myWebView.getSettings().setLoadWithOverviewMode(true);
                        myWebView.getSettings().setUseWideViewPort(true);

                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
                        extraHeaders.put("Cache-Control", "no-cache");
                        myWebView.loadUrl(loadURL, extraHeaders);
                        webHolding();
                    }
                }
                // After a grant the view is shown right away, without waiting for handleRunObject.
                if ( view != null)
                    view.setVisibility(View.VISIBLE);
            }
        }
    }

    // Conditions Interface
	@Override
	public boolean condition(int num, CCndExtension cnd) {
		// Unknown condition numbers return false.
		boolean bRet=false;
		switch (num)
		{
		case ONLOADCOMPLETE:
			bRet=OnLoadComplete(cnd);
			break;
		case ONSTATUSCHANGE:
			bRet=OnStatusChange(cnd);
			break;
		case STARTEDLOADING:
			bRet=StartedLoading(cnd);
			break;
		case ONNAVIGATE:
			bRet=OnNavigate(cnd);
			break;
		case ONWEBCLICK:
			bRet=OnWebClick(cnd);
			break;
		case ONERROR:
			bRet=OnError(cnd);
			break;
		case ONPROGRESS:
			bRet=OnProgress(cnd);
			break;
		}

		return bRet;
	}

	// Flag 2 of hoFlags marks a true (pushed) event
	private boolean OnLoadComplete(CCndExtension cnd)
	{
		// True when WEBLOADED is set. When the runtime is polling rather than delivering a pushed
		// event (hoFlags bit 2 clear), the bit must also have been stamped in the current event
		// cycle; for example, webEventCount 41 against rh4EventCount 42 reads false.
		boolean bRet= ( (webStatus & WEBLOADED )!=0) ? true:false;
		if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
			bRet=false;

		return bRet;
	}

	private boolean OnStatusChange(CCndExtension cnd)
	{
		boolean bRet= ( (webStatus & WEBSTATS )!=0) ? true:false;
        if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
            bRet=false;
		return bRet;
	}

	private boolean StartedLoading(CCndExtension cnd)
	{
		// Same rule applied to WEBSTARTS, which onPageStarted sets.
		boolean bRet= ( (webStatus & WEBSTARTS )!=0) ? true:false;
        if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
            bRet=false;
		return bRet;
	}

	private boolean OnNavigate(CCndExtension cnd)
	{
		// WEBISNAV is set by shouldOverrideUrlLoading on an allowed load and by onPageFinished
		// when progress has not reached 100.
		boolean bRet= ( (webStatus & WEBISNAV )!=0) ? true:false;
        if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
            bRet=false;
		return bRet;
	}

	private boolean OnWebClick(CCndExtension cnd)
	{
		// WEBCLICK is set for every URL the page tries to open, whether or not it is allowed.
		boolean bRet= ( (webStatus & WEBCLICK )!=0) ? true:false;
        if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
            bRet=false;
		return bRet;
	}

	private boolean OnError(CCndExtension cnd)
	{
		// WEBERROR comes from onReceivedError or from a failed download.
		boolean bRet= ( (webStatus & WEBERROR )!=0) ? true:false;
        if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
            bRet=false;
		return bRet;
	}

	private boolean OnProgress(CCndExtension cnd)
	{
		// WEBPROGRESS comes from WebView progress changes and from download progress.
		boolean bRet= ( (webStatus & WEBPROGRESS )!=0) ? true:false;
        if ((ho.hoFlags & 2) == 0 && rh.rh4EventCount != webEventCount)
            bRet=false;
		return bRet;
	}

	// Actions
	public void action(int num, CActExtension act)
	{

		// Unlisted action numbers fall through and do nothing.
		switch (num)
		{
		case LOADURL: 
			LoadUrl(act);
			break;
		case BLOCKHTML: 
			BlockHTML(act);
			break;
		case GOFORWARDWEB:
			GoForwardWeb(act);
			break;
		case GOBACKWEB: 
			GoBackWeb(act);
			break;
		case STOPWEB: 
			StopWeb(act);
			break;
		case REFRESHWEB: 
			RefreshWeb(act);
			break;
		case EXECUTESNIPPET: 
			ExecuteSnippet(act);
			break;
		case HIDEWEBWINDOW: 
			HideWebWindow(act);
			break;
		case SHOWWEBWINDOW: 
			ShowWebWindow(act);
			break;
		case SETWEBXPOSITION: 
			SetWebXPosition(act);
			break;
		case SETWEBYPOSITION: 
			SetWebYPosition(act);
			break;
		case SETWEBWSIZE: 
			SetWebWSize(act);
			break;
		case SETWEBHSIZE: 
			SetWebHSize(act);
			break;
		case RESIZETOFIT: 
			ResizeToFit(act);
			break;
		case INLINEHTML5: 
			InlineHTML5(act);
			break;
		case LOADDOCDOCUMENT: 
			LoadDocDocument(act);
			break;
		case SCROLLWEBTOP: 
			ScrollWebTop(act);
			break;
		case SCROLLWEBEND: 
			ScrollWebEnd(act);
			break;
		case SCROLLWEBXY: 
			ScrollWebXY(act);
			break;
		case SETZOOMWEB: 
			SetZoomWeb(act);
			break;
		case GRABWEBIMAGE: 
			GrabWebImage(act);
			break;
		case INSERTHTML: 
			InsertHTML(act);
			break;
		case SETNAVMODE: 
			SetNavMode(act);
			break;
		case SETUSERAGENT:
			SetUserAgent(act);
			break;
		case DOWNURLFILE:
			DownloadURL(act);
			break;
		}

	}


	private void LoadUrl(CActExtension act)
	{
		// Keeps the URL in loadURL, so a permission-triggered rebuild reloads the same page.
		// setDefaultZoom is applied only below API 19; overview mode (API 17 and later) and wide
		// viewport fit the page to the view width.
		loadURL=act.getParamExpString(rh, 0);
		if (MMFRuntime.deviceApi < Build.VERSION_CODES.KITKAT)
			myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		myWebView.setInitialScale(100);
		if (MMFRuntime.deviceApi > Build.VERSION_CODES.JELLY_BEAN)
			myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);

		// These headers go with this request only: a charset preference list and Cache-Control
		// no-cache.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
		extraHeaders.put("Cache-Control", "no-cache");
		myWebView.loadUrl(loadURL, extraHeaders);
	}

	private void BlockHTML(CActExtension act)
	{
		// Clears to about:blank, then posts loadData to the UI thread with the mimetype field and
		// a null encoding, so the given HTML string replaces the current page.
		final String html=act.getParamExpString(rh, 0);
		myWebView.loadUrl("about:blank");
		MMFRuntime.inst.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myWebView.loadData(html, mimetype, null);
            }
        });

		Log.v("MMFRuntime", "Show ..");
	}

	private void GoForwardWeb(CActExtension act)
	{
		// A load in progress is stopped only when there is forward history to move to; goForward
		// does nothing when there is none.
		if (myWebView.canGoForward())
			myWebView.stopLoading();

		myWebView.goForward();
	}

	private void GoBackWeb(CActExtension act)
	{
		// Same pattern for back history.
		if (myWebView.canGoBack())
			myWebView.stopLoading();

		myWebView.goBack();
	}

	private void StopWeb(CActExtension act)
	{
		myWebView.stopLoading();
	}

	private void RefreshWeb(CActExtension act)
	{
		if (myWebView != null)
			myWebView.stopLoading();

		// location.replace with the current href reloads the page without adding a history entry.
		myWebView.loadUrl("javascript:window.location.replace( location.href );");
	}

	private void ExecuteSnippet(CActExtension act)
	{
	    String xfunction;
	    String function = act.getParamExpString(rh, 0);
	    String arguments = act.getParamExpString(rh, 1);
	    
		// Runs only on a finished page with a non-empty name. The call is built as text: for
		// example, function "show" with arguments "1,'a'" becomes javascript:show(1,'a'), while
		// empty arguments run the first string as it is.
		if (webViewPreviousState == PAGE_FINISHED && function.length() > 0)
		{
			if (arguments.length() > 0)
				xfunction= "javascript:"+function+"("+ arguments+")";
			else
				xfunction= "javascript:"+function;
			myWebView.loadUrl(xfunction);
		}
	}

	private void HideWebWindow(CActExtension act)
	{
		myWebView.setVisibility(View.INVISIBLE);
		// webHide records the hidden state alongside the view's visibility.
		webHide=true;
	}

	private void ShowWebWindow(CActExtension act)
	{
		myWebView.setVisibility(View.VISIBLE);
		webHide=false;
	}

	private void SetWebXPosition(CActExtension act)
	{
		// The position is stored on the object first, so it is kept even when there is no view to
		// move yet.
		ho.hoX=act.getParamExpression(rh, 0);
		if (view != null)
			setViewX(ho.hoX);
	}

	private void SetWebYPosition(CActExtension act)
	{
		ho.hoY=act.getParamExpression(rh, 0);
		if (view != null)
			setViewY(ho.hoY);
	}

	private void SetWebWSize(CActExtension act)
	{
		// Width is applied only when a view exists; the invalidate redraws the WebView at its new
		// size.
		if (view != null)
			setViewWidth(act.getParamExpression(rh, 0));

		if (myWebView != null)
			myWebView.invalidate();
	}

	private void SetWebHSize(CActExtension act)
	{
		if (view != null)
			setViewHeight(act.getParamExpression(rh, 0));

		if (myWebView != null)
			myWebView.invalidate();
	}

	private void ResizeToFit(CActExtension act)
	{
		// A positive value turns on overview mode and wide viewport. Zero or less turns both off,
		// with the final setLoadWithOverviewMode(false) replacing the earlier true.
		int fit=act.getParamExpression(rh, 0);

		if (fit > 0)
		{
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(true);
		}else {
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(false);
			myWebView.getSettings().setLoadWithOverviewMode(false);
		}
	}

	private void InlineHTML5(CActExtension act)
	{
		// Only a positive value acts: it enables the app cache in the cache directory, capped at 8
		// * 1024 * 1024 = 8388608 bytes, plus database and DOM storage. Zero or less leaves the
		// settings as they are.
		int enable=act.getParamExpression(rh, 0);

		if (enable > 0)
		{
			myWebView.getSettings().setAppCacheEnabled(true);
			myWebView.getSettings().setAppCachePath(webAppData);
			myWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
			myWebView.getSettings().setDatabaseEnabled(true);
			myWebView.getSettings().setDomStorageEnabled(true);
		}
	}

	private void LoadDocDocument(CActExtension act)
	{
		// Parameters are data, a type string and an optional base URL. The second parameter fills
		// loadDataWithBaseURL's MIME type slot, the encoding is fixed to utf-8, and an empty base
		// URL is passed as null. Empty data loads nothing.
		String data=act.getParamExpString(rh, 0);
		String enc=act.getParamExpString(rh, 1);
		String url=act.getParamExpString(rh, 2);
		String type ="utf-8";
		if ( data.length() > 0)
		{
			if (url.length() > 0)
				myWebView.loadDataWithBaseURL(url, data, enc, type, null);
			else {
				myWebView.loadDataWithBaseURL(null, data, enc, type, null);
			}
		}
	}

	@SuppressLint("NewApi")
	private void ScrollWebTop(CActExtension act)
	{
		// From API 14, the scroll offsets are set directly; older versions use scrollTo.
		myWebView.setScrollContainer(true);
		if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2){
			myWebView.setScrollX(0);
			myWebView.setScrollY(0);
		}else {
			myWebView.scrollTo(0, 0);
		}
	}

	@SuppressLint("NewApi")
	private void ScrollWebEnd(CActExtension act)
	{
		myWebView.setScrollContainer(true);
		if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2){
			myWebView.setScrollX(0);
			// Content height is in page units, so multiplying by getScale gives view pixels; for
			// example, 2000 × 1.5 = 3000.
			myWebView.setScrollY((int)(myWebView.getContentHeight() * myWebView.getScale()));
			myWebView.flingScroll(1, 1);
		}else {
			myWebView.scrollTo( 0,  0);
			myWebView.flingScroll(0, (int)(myWebView.getContentHeight() *  myWebView.getScale()));
		}
	}

	@SuppressLint("NewApi")
	private void ScrollWebXY(CActExtension act)
	{
		int x=act.getParamExpression(rh, 0);
		int y=act.getParamExpression(rh, 1);

		// Negative coordinates are ignored. Below API 14, the view is reset to the top and flung
		// by the scaled offsets instead of having the offsets set.
		if (x>=0 && y>=0){
			myWebView.setScrollContainer(true);
			if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2){
				myWebView.setScrollX(x);
				myWebView.setScrollY(y);
				myWebView.flingScroll(1, 1);
			}else {
				myWebView.scrollTo(0, 0);
				myWebView.flingScroll((int)(x * myWebView.getScale()), (int)(y * myWebView.getScale()));
			}
		}
	}

	private void SetZoomWeb(CActExtension act)
	{
		float zoom=act.getParamExpFloat(rh, 0);

		// Accepts factors from 0 to just above 4, stored as a truncated percentage; for example,
		// 1.25 gives 125 and 4.009 gives 400. The reload lets onPageFinished apply the new zoom.
		if (zoom >= 0.0 && zoom < 4.01)
		{
			webZoom=(int)(100*zoom);
			myWebView.reload();
		}
	}

	@SuppressLint("NewApi")
	private void GrabWebImage(CActExtension act)
	{
		FileOutputStream fos;
		String filename=act.getParamExpString(rh, 0);

		// An empty file name does nothing. Otherwise the WebView is measured and laid out at its
		// unconstrained size and drawn into an ARGB_8888 bitmap of that size.
		if (filename.length() > 0)
		{
			ImgName= filename;

			myWebView.measure(View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

			myWebView.layout(0, 0, myWebView.getMeasuredWidth(),
                    myWebView.getMeasuredHeight());
			myWebView.setDrawingCacheEnabled(true);
			myWebView.buildDrawingCache();

			Bitmap screenshot = Bitmap.createBitmap(myWebView.getMeasuredWidth(),myWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas webCanvas = new Canvas(screenshot);
			Paint paint = new Paint();
			webCanvas.drawBitmap(screenshot, 0, screenshot.getHeight(), paint);
			myWebView.draw(webCanvas);
		    
		    if (screenshot != null){
			    String extension;

			    // The format comes from the text after the last dot, lowercased. "Shot.JPG" gives
			    // JPEG at quality 90 and "png" gives PNG, which ignores the quality value.
			    // Anything else, including a name without a dot, gives WEBP on API 14 and later
			    // and no bytes below that.
			    String[] filenameArray = ImgName.toLowerCase().split("\\."); 
			    extension = filenameArray[filenameArray.length-1]; 
			    ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
				
			    if (extension.equals("jpg")) 
			    	screenshot.compress(Bitmap.CompressFormat.JPEG, 90, mByteArrayOpStream);
			    else if (extension.equals("png"))
			    	screenshot.compress(Bitmap.CompressFormat.PNG, 0, mByteArrayOpStream);
			    else 
			    	if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) screenshot.compress(Bitmap.CompressFormat.WEBP, 0, mByteArrayOpStream);
					
			    try {
			    	File ImgFile = new File(ImgName);
					ImgFile.createNewFile();
					ImgFile.mkdir();
					// Bytes are written only if the file is writable, and the FD sync pushes them
					// to storage before close. I/O errors are printed, not raised.
					boolean canWrite=ImgFile.canWrite();
					
					if (canWrite)
					{
						fos= new FileOutputStream(ImgFile); 
						fos.write(mByteArrayOpStream.toByteArray());
						fos.getFD().sync();
						fos.close();	
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void InsertHTML(CActExtension act)
	{
		int index=act.getParamExpression(rh, 0);
		int pos=act.getParamExpression(rh, 1);
		String data=act.getParamExpString(rh, 2);
		String java_s;
		
		// The index selects from every element in document order (getElementsByTagName('*')), and
		// pos 0 to 3 picks beforebegin, afterbegin, beforeend or afterend; for example, index 0
		// with pos 2 appends inside the html element. JSONObject.quote turns the data into a
		// quoted JavaScript string literal.
		if ( data.length() > 0 && index > -1  && pos > -1 && pos < 4)
		{
			java_s= "javascript:document.getElementsByTagName('*')[" + index + "].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][" + pos + "],"+ JSONObject.quote(data) + ");";
			myWebView.loadUrl(java_s);
		}
	}

	private void SetNavMode(CActExtension act)
	{
		int mode=act.getParamExpression(rh, 0);
		// Mode 0 lets the WebView follow links itself; any other value makes
		// shouldOverrideUrlLoading block them.
		webNavMode=mode;
	}

	private void SetUserAgent(CActExtension act)
	{
		String agent=act.getParamExpString(rh, 0);

		// Replaces the user agent string for later requests; GetUserAgent reads it back.
		myWebView.getSettings().setUserAgentString(agent);
	}

	private void DownloadURL(CActExtension act)
	{
		String url=act.getParamExpString(rh, 0);
		String path=act.getParamExpString(rh, 1);
		String file=act.getParamExpString(rh, 2);
		// The target is path, separator and file name joined; with both names empty it is just the
		// separator (length 1) and nothing starts. The download runs on an AsyncTask taking the
		// URL and the target path as its two parameters.
		final String PATH = path + File.separator + file;

		if (PATH.length() > 2 && url.length() > 0)
		{
			DownloadFile downloadFile= new DownloadFile();
			downloadFile.execute
			(
					url,
					PATH
			);
		}
	}

	/**
	 * Copies a URL's body to a file off the UI thread, raising ONPROGRESS as bytes arrive and
	 * ONERROR on any exception. On success, it has the media scanner index the file before raising
	 * ONLOADCOMPLETE.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String>
	{
		MediaScannerConnection conn;

		public int getFileSizeAtURL(URL url)
		{
			// Opens a separate connection just to read Content-Length; -1 means the server sent no
			// length or the request failed, and the exception is only logged.
			int filesize = -1;

			try
			{
				HttpURLConnection http = (HttpURLConnection)url.openConnection();
				filesize = http.getContentLength();
				http.disconnect();
			} catch (Exception e)
			{
				Log.d("WebView2", e.toString());
			}

			return filesize;
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				URL url = new URL(params[0]);
				int fileLength = getFileSizeAtURL(url);
				URLConnection connection = url.openConnection();
				connection.connect();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(params[1]);

				// Copies in 4096-byte chunks. Progress is total * 100 / fileLength; for example,
				// 2048 of 8192 bytes gives 25.
				byte data[] = new byte[4096];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1)
				{
					total += count;
					publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);

					if (count > 0 && fileLength > 0)
					{
						webProgress = (int) (total * 100 / (float)fileLength);
						ho.pushEvent(ONPROGRESS, 0);
						webStatus = webStatus | WEBPROGRESS; //Progress Mark
					}
				}

				output.flush();
				output.close();
				input.close();

				// Counts the download as complete when it is at most 4 bytes short of the
				// announced size; for example, 8192 expected and 8192 read gives 0. A size of -1
				// also passes, since the difference is then negative. Returning the path lets
				// onPostExecute scan the file; returning null skips the scan.
				if ((fileLength - total) < 5)
				{
					webProgress = 100;
					ho.pushEvent(ONPROGRESS, 0);
					webStatus = webStatus | WEBPROGRESS; //Progress Mark
					return params[1];
				}
			}
			catch (Exception e)
			{e.printStackTrace();
				// Any failure, whether a bad URL, a connection error or a write error, is reported
				// as error 404.
				webError = 404;
				webEventCount = ho.getEventCount();
				webStatus = webStatus | WEBERROR;
				ho.pushEvent(ONERROR, 0);
			}
			return null;
		}

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. The loaded event is raised from the scan-completion callback,
            // once the media store has indexed the file.
            if (result != null){
	    		MediaScannerConnection.scanFile(ho.getControlsContext().getApplicationContext(), new String[] {result}, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					    Log.i("TAG", "Finished scanning " + path);
	                    webStatus = webStatus | WEBLOADED; //Loaded Mark
	                    webError = 0;
	                    ho.pushEvent(ONLOADCOMPLETE, 0);
					}
	    		});
			}
        }
	}

	// Expressions
	public CValue expression(int num)
	{

		// Unknown numbers return null. GETWEBPROG returns a new CValue; every other case returns
		// the shared expRet.
		switch (num)
		{
		case GETERRORVAL:
			return GetErrorVal();
		case GETSTATUSSTR:
			return GetStatusStr();
		case GETCURRENTURL:
			return GetCurrentURL();
		case GETNAVIGATETURL:
			return GetNavigatetURL();
		case GETLASTCLICKED:
			return GetLastClicked();
		case GETHTMLSOURCE:
			return GetHTMLSource();
		case GETEXECUTESNIPPET:
			return GetExecuteSnippet();
		case GETCALLFUNCTIONINT:
			return GetCallFunctionInt();
		case GETCALLFUNCTIONFLOAT:
			return GetCallFunctionFloat();
		case GETCALLFUNCTIONSTR:
			return GetCallFunctionStr();
		case GETWEBPAGEWIDTH:
			return GetWebPageWidth();
		case GETWEBPAGEHEIGHT:
			return GetWebPageHeight();
		case GETWEBOPTICALZOOM:
			return GetWebOpticalZoom();
		case GETFORMITEM:
			return GetFormItem();
		case GETTAGID:
			return GetTagId();
		case GETTEXTID:
			return GetTextId();
		case GETTEXTCLS:
			return GetTextClass();
        case GETWEBPROG:
            return new CValue(webProgress);
        case GETUSERAGENT:
            return GetUserAgent();
		}
		return null;
	}

	/**
	 * One CValue reused by every Get* method, so its content holds only until the next expression
	 * call.
	 */
	private CValue expRet;

    /**
     * Expressions
     */

	private CValue GetErrorVal()
	{
		expRet.forceInt(webError);

		return expRet;
	}
	
	private CValue GetStatusStr()
	{
        // Cleared first, then filled from window.status through the bridge during webHolding's
        // wait. Without a finished page, or if the callback arrives late, the result is empty.
        webStatStr = "";
		if (webViewPreviousState == PAGE_FINISHED)
		{
			myWebView.loadUrl("javascript:HTMLOUT.GetStatus(window.status);");
			webHolding();
		}
		
		expRet.forceString(webStatStr);
		
		return expRet;
	}
	
	private CValue GetCurrentURL()
	{
		// getOriginalUrl gives the URL first requested for the current page, before any redirect;
		// GetNavigatetURL uses getUrl for the current one.
		expRet.forceString("");
		if (myWebView != null)
			if ( myWebView.getOriginalUrl() != null)
				expRet.forceString(myWebView.getOriginalUrl());
		
		return expRet;
	}
	
	private CValue GetNavigatetURL()
	{
		expRet.forceString("");
		if (myWebView != null)
			if ( myWebView.getUrl() != null)
				expRet.forceString(myWebView.getUrl());
		
		return expRet;
	}
	
	private CValue GetLastClicked()
	{
		expRet.forceString("");
		if (webLastClick != null)
			expRet.forceString(webLastClick);
		
		return expRet;
	}
	
	private CValue GetHTMLSource()
	{
        webSource = "";
		if (webViewPreviousState == PAGE_FINISHED)
		{
			// Wraps the html element's innerHTML in <html> tags, so the doctype and the html
			// element's own attributes are not included.
			myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			webHolding();
		}
		
		expRet.forceString(webSource);
		
		return expRet;
	}
		
	private CValue GetExecuteSnippet()
	{
		// Always returns integer 0.
		expRet.forceInt(0);
		
		return expRet;
	}
	
	private CValue GetCallFunctionInt()
	{
		String xfunction;
	    // Reads the function name, then the arguments, from the expression's parameters in that
	    // order. For example, "add" with "2,3" loads
	    // javascript:window.HTMLOUT.ExecuteIntValue(add(2,3)); and the stored value is returned
	    // after webHolding. webIntRes is reset, so a missing callback yields 0.
	    String function=ho.getExpParam().getString();
	    String arguments = ho.getExpParam().getString();
		webIntRes=0;
		
		if (webViewPreviousState == PAGE_FINISHED && function.length() > 0)
		{
			if (arguments.length() > 0)
				xfunction= "javascript:window.HTMLOUT.ExecuteIntValue("+function+"("+ arguments+"));";
			else
				xfunction= "javascript:window.HTMLOUT.ExecuteIntValue("+function+");";
				
			myWebView.loadUrl(xfunction);
			webHolding();
		}
	
		expRet.forceInt(webIntRes);
		
		return expRet;
	}
	
	private CValue GetCallFunctionFloat()
	{
		String xfunction;
	    // Same flow as GetCallFunctionInt, routed through ExecuteFloatValue and returned as a
	    // double; 0 when no value arrives.
	    String function=ho.getExpParam().getString();
	    String arguments = ho.getExpParam().getString();
		webFloatRes=0;
		
		if (webViewPreviousState == PAGE_FINISHED && function.length() > 0)
		{
			if (arguments.length() > 0)
				xfunction= "javascript:window.HTMLOUT.ExecuteFloatValue("+function+"("+ arguments+"));";
			else
				xfunction= "javascript:window.HTMLOUT.ExecuteFloatValue("+function+");";

			myWebView.loadUrl(xfunction);
			webHolding();
		}
		
		expRet.forceDouble(webFloatRes);
		
		return expRet;
	}
	
	private CValue GetCallFunctionStr()
	{
		// Same flow, routed through ExecuteStrValue; the result is an empty string when no value
		// arrives.
		webStrRes="";
	    String xfunction;
	    String function=ho.getExpParam().getString();
	    String arguments = ho.getExpParam().getString();
		
		if (webViewPreviousState == PAGE_FINISHED && function.length() > 0)
		{
			if (arguments.length() > 0)
				xfunction= "javascript:window.HTMLOUT.ExecuteStrValue("+function+"("+ arguments+"));";
			else
				xfunction= "javascript:window.HTMLOUT.ExecuteStrValue("+function+");";
			
			myWebView.loadUrl(xfunction);
			webHolding();
		}
		
		expRet.forceString(webStrRes);
		
		return expRet;
	}
	
	private CValue GetWebPageWidth()
	{
		// Returns the width last reported by onPageFinished's query; it is not refreshed here.
		expRet.forceInt(webWidth);
		
		return expRet;
	}
	
	private CValue GetWebPageHeight()
	{
		// Content height captured in onPageFinished from getContentHeight.
		expRet.forceInt(webHeight);
		
		return expRet;
	}
	
	private CValue GetWebOpticalZoom()
	{
		// Current scale from getScale, or 0 when there is no WebView.
		float webRes=0;
		if (myWebView != null)
			webRes=myWebView.getScale();
		
		expRet.forceDouble(webRes);	
		
		return expRet;
	}
	
	private CValue GetFormItem()
	{
		String xfunction="";
	    // Returns the value of the first element whose name attribute matches. It needs no pending
	    // loads (webCount 0) and a finished page; otherwise the result is empty.
	    String name=ho.getExpParam().getString();
		webStrRes="";
		
		if (myWebView != null && webCount == 0)
			if (webViewPreviousState == PAGE_FINISHED && name.length() > 0)
			{
				xfunction= "javascript:HTMLOUT.GetDOMInfo(document.getElementsByName('"+name+"')[0].value);";
				myWebView.loadUrl(xfunction);
				webHolding();
			}
		
		expRet.forceString(webStrRes);	
		
		return expRet;
	}
	
	private CValue GetTagId()
	{
		String xfunction;
	    String name=ho.getExpParam().getString();
		webStrRes="";
		
		if (myWebView != null && webCount == 0)
			if (webViewPreviousState == PAGE_FINISHED && name.length() > 0)
			{
				// Reports the sourceIndex property of the first element with the given tag name
				// through GetDOMInfo.
				xfunction= "javascript:HTMLOUT.GetDOMInfo(document.getElementsByTagName('"+name+"')[0].sourceIndex);";
				myWebView.loadUrl(xfunction);
				webHolding();
			}
		
		expRet.forceString(webStrRes);
		
		return expRet;
	}
	
	private CValue GetTextId()
	{
		String xfunction;
	    String id=ho.getExpParam().getString();
	    String type=ho.getExpParam().getString();
		// The third parameter is a 1-based occurrence, clamped so that 0 and 1 both select the
		// first match and 3 selects the third.
		int index = Math.max(0, ho.getExpParam().getInt()-1);
		webStrRes="";
		webWait=true;
		
		if (myWebView != null && webCount == 0)
			if (webViewPreviousState == PAGE_FINISHED && id.length() > 0 && type.length() > 0)
			{
				// The script counts elements of the given tag whose id attribute equals id and
				// returns the textContent of the index-th one to GetDOMInfo; with no such match
				// the function returns undefined.
				xfunction = "javascript:function getInfoID() {";
				xfunction+= "var inputs = document.getElementsByTagName(\""+type+"\");var count = 0;";
				xfunction+= "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"id\") == \""+id+"\"){if(count == " + index + ")return inputs[i].textContent;";
				xfunction+= "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoID())";
				
				myWebView.loadUrl(xfunction);
				webHolding();
			}

		expRet.forceString(webStrRes);
		
		return expRet;
	}
	
	private CValue GetTextClass()
	{
		String xfunction;
	    String cls=ho.getExpParam().getString();
	    String type=ho.getExpParam().getString();
		// Same flow as GetTextId but compares the whole class attribute, so "a b" matches only an
		// element whose class is exactly "a b". This method does not check webCount.
		int index = Math.max(0, ho.getExpParam().getInt()-1);
		webStrRes="";
		webWait=true;
		
		if (myWebView != null)
			if (webViewPreviousState == PAGE_FINISHED && cls.length() > 0 && type.length() > 0)
			{
				xfunction = "javascript:function getInfoClass() {";
				xfunction+= "var inputs = document.getElementsByTagName(\""+type+"\");var count = 0;";
				xfunction+= "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"class\") == \""+cls+"\"){if(count == " + index + ")return inputs[i].textContent;";
				xfunction+= "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoClass())";

				myWebView.loadUrl(xfunction);
				webHolding();
			}

		expRet.forceString(webStrRes);
		
		return expRet;
	}

    private CValue GetUserAgent()
    {
        // Returns the WebView's current user agent, or an empty string when there is no WebView.
        webStrRes = "";

        if (myWebView != null)
            if ( myWebView.getSettings().getUserAgentString() != null)
                webStrRes=myWebView.getSettings().getUserAgentString();

        expRet.forceString(webStrRes);
        return expRet;
    }

    /**
     * Support
     */
	// WebView Holding
	public void webHolding()
	{
		// Blocks the calling thread for WEBDELAY ms so bridge callbacks have time to store their
		// results. If interrupted, it sleeps the full delay again with SystemClock.sleep, which
		// ignores interrupts, so the total wait can exceed WEBDELAY.
		try{Log.d("WebView2","About to pause ...");
			Thread.sleep(WEBDELAY);
		}catch(InterruptedException e){Log.d("WebView2","using system delay ...");SystemClock.sleep(WEBDELAY);}
	}
}
