/*
 * Drives one browser tab's WebView: it updates the shared BrowserTab state as pages start, load
 * resources and finish, records history, and decides which links stay in the view and which go to
 * other apps. HTTP sign-in, form resubmission and certificate errors prompt the user only in the
 * selected tab; a background tab gets a fixed answer. The dialogs report back through small
 * listener classes that read or call package-visible members here, such as pendingFormMessage_ and
 * setSslDecision. Scroll restoration loops between restoreScroll and ScrollRestorer until the
 * saved position is reached or the retries run out.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.fenmedex.BrowserActivity;
import org.fenmedex.MyWebView;
import org.fenmedex.R;

public class BrowserWebViewClient extends WebViewClient
{
	// activities that handle a plain web link, filled on first use
	private static ArrayList<String> defaultBrowserActivities_;
	/**
	 * Size of defaultBrowserActivities_, compared with each link's handler count to spot links
	 * that only plain browsers can open.
	 */
	private static int defaultBrowserCount_;
	/**
	 * Static, so one lock serialises SSL decisions across every tab's client.
	 */
	private static final Object sslLock_ = new Object();
	/**
	 * Certificate-error handlers waiting on the open dialog; setSslDecision answers them all at
	 * once and empties the list.
	 */
	private ArrayList<SslErrorHandler> pendingSslHandlers_ = new ArrayList<SslErrorHandler>();
	/**
	 * Time of the last applyPageFixes call from onScaleChanged, used to keep those calls at least
	 * 500 ms apart.
	 */
	private long lastScaleTime_;
	/**
	 * Attempts made by the current restoreScroll loop; set back to 0 when the loop ends.
	 */
	protected int scrollRetries_;
	/**
	 * Link extensions treated as pages and loaded in the WebView instead of being handed to other
	 * apps.
	 */
	private static final String[] DOWNLOAD_EXTENSIONS = { "html", "htm", "cgi", "php", "jpg", "jpeg", "gif" };

	private BrowserActivity act_;
	BrowserTab state_;

	public BrowserWebViewClient(BrowserActivity act, BrowserTab state)
	{
		act_ = act;
		state_ = state;
	}

	protected static String stripQueryAndFragment(String url)
	{
		int i = url.indexOf('?');
		
		if (i > 0)
		{
			url = url.substring(0, i);
		}

		i = url.indexOf('#');
		
		if (i > 0)
		{
			url = url.substring(0, i);
		}

		return url;
	}

	/**
	 * Non-null while the resubmit dialog is open, which stops onFormResubmission from opening a
	 * second one.
	 */
	Message pendingFormMessage_;
	Message pendingFormMessageOnOk_;
	/**
	 * Static map from host to the realm of its latest authentication request; a repeat request for
	 * the same host overwrites the realm.
	 */
	final public static HashMap<String,String> pendingHttpAuth_ = new HashMap<String,String>();
	/**
	 * Every way out of the dialog (OK, Cancel, dismissal) answers the handler through one of the
	 * three Auth listeners. master is used only for layout parameters; the view is not attached to
	 * it.
	 */
	private void showAuthDialog(final HttpAuthHandler handler, final String host, final String realm, ViewGroup master)
	{
		final View v = LayoutInflater.from(act_).inflate(R.layout.basic_authentication, master, false);
		final AlertDialog d = new AlertDialog.Builder(act_)
		.setTitle("Sign in to " + host + " - " + realm).setView(v)
		.setPositiveButton(android.R.string.ok, new AuthLoginClickListener(this, v, host, realm, handler))
		.setNegativeButton(android.R.string.cancel, new AuthCancelClickListener(this, handler))
		.setOnCancelListener(new AuthDismissListener(this, handler)).create();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		d.show();
		v.findViewById(R.id.username_edit).requestFocus();
	}

	/**
	 * Empty means no decision yet; otherwise one state character followed by the stripped URL it
	 * applies to.
	 */
	private String sslDecision_ = "";
	/**
	 * The stored decision stays in place after the dialog closes, so later errors for the same URL
	 * are settled without asking again until an error on another URL replaces it.
	 */
	final void setSslDecision(String host, boolean cancel)
	{
		synchronized (sslLock_)
		{
			// sslDecision_ = "0" + <url (without query/fragment)>: pending
			// sslDecision_ = "1" + <url (without query/fragment)>: cancel/stop/block
			// sslDecision_ = "2" + <url (without query/fragment)>: proceed
			if (cancel)
			{
				sslDecision_ = "1" + host;

				for (SslErrorHandler cur : pendingSslHandlers_)
				{
					cur.cancel();
				}
			}
			else
			{
				sslDecision_ = "2" + host;

				for (SslErrorHandler cur : pendingSslHandlers_)
				{
					cur.proceed();
				}
			}

			// Emptying the list ensures no handler is answered twice.
			pendingSslHandlers_.clear();
		}
	}

	private static boolean isYoutubeUrl(String url)
	{
		int i = url.indexOf("://");

		if (i < 0)
		{
			return false;
		}

		String rest = url.substring(i + 3);

		if (rest.startsWith("www."))
		{
			rest = rest.substring(4);
		}
		else if (rest.startsWith("m."))
		{
			rest = rest.substring(2);
		}

		return rest.startsWith("youtube.") || rest.startsWith("youtu.be");
	}

	// keeps re-applying the saved scale and scroll position until the page settles
	protected void restoreScroll(WebView wv)
	{
		// Counts 0 to 150 pass, so the loop makes at most 151 attempts about 100 ms apart. Each
		// ScrollRestorer run calls back here, and clearing restoredPicture (as a D-pad key does)
		// ends the loop early.
		if (state_.restoredPicture && (scrollRetries_++ <= 150))
		{
			((MyWebView)wv).setZoomScale(state_.scale, false);
			wv.postDelayed(new ScrollRestorer(this, wv), 100L);
		}
		else
		{
			// The saved geometry is cleared together with the flag, so nothing is applied again on
			// later page loads.
			state_.restoredPicture = false;
			scrollRetries_ = 0;
			state_.pageWidth = 0.0f;
			state_.scrollY = 0.0f;
			state_.scrollX = 0.0f;
			state_.contentHeight = 0.0f;
			state_.scale = 0.0f;
		}
	}

	/**
	 * From API 21, a URL that differs from the view's current URL is not recorded. Blank pages,
	 * and any page while history saving is off, record nothing.
	 */
	@Override
	public void doUpdateVisitedHistory(WebView wv, String url, boolean reload)
	{
		if ((Build.VERSION.SDK_INT > 20) && (!url.equals(wv.getUrl())))
		{
			return;
		}

		if (BrowserActivity.saveHistory && !BrowserActivity.isBlankUrl(url))
		{
			HistorySidebarAdapter.addVisitFlagged(url, reload);
			state_.addToHistory(url);
		}
	}

	@Override
	public void onFormResubmission(WebView wv, Message dontResend, Message resend)
	{
		// Only the selected tab with no dialog already open asks the user; in every other case the
		// don't-resend message is sent at once, so the form is never posted again without consent.
		if (state_.selected && (pendingFormMessage_ == null))
		{
			pendingFormMessage_ = dontResend;
			pendingFormMessageOnOk_ = resend;
			(new AlertDialog.Builder(act_)).setMessage("Would you like to resubmit the form?")
			.setPositiveButton(android.R.string.ok, new FormResubmitOkListener(this))
			.setNegativeButton(android.R.string.cancel, new FormResubmitRetryListener(this))
			.setOnCancelListener(new FormResubmitDismissListener(this)).show();
		}
		else
		{
			dontResend.sendToTarget();
		}
	}

	/**
	 * The first non-https resource on a secure page clears the secure flag; later resources skip
	 * this block because the flag is already false. The toast appears only when the page URL
	 * differs from lastUrl.
	 */
	@Override
	public void onLoadResource(WebView wv, String url)
	{
		if (state_.secure && !url.toLowerCase().startsWith("https"))
		{
			state_.secure = false;

			if (state_.selected)
			{
				BrowserActivity.urlField.setSecure(false);

				if (state_.url.equals(state_.lastUrl))
				{
					return;
				}

				act_.showToast("Site has insecure elements.");
			}

			state_.lastUrl = state_.url;
		}
	}

	/**
	 * Marks the load complete at progress 100 and starts scroll restoration for a restored tab. In
	 * a paused activity, the wake lock is released only when pauseTimers reports success.
	 */
	@Override
	public void onPageFinished(WebView wv, String url)
	{
		if (Build.VERSION.SDK_INT > 18)
		{
			state_.setTitle(wv.getTitle());
		}

		state_.paused = false;
		state_.setProgress(100);

		if (state_.restoredPicture)
		{
			((MyWebView)wv).setZoomScale(state_.scale, false);
			restoreScroll(wv);
		}

		if (BrowserActivity.paused && BrowserActivity.pauseTimers())
		{
			BrowserActivity.releaseWakeLock();
		}
	}

	@Override
	public void onPageStarted(WebView wv, String url, Bitmap favicon)
	{
		// Position 0 restarts the count of scale changes that onScaleChanged skips after a page
		// start.
		state_.position = 0;
		state_.paused = true;

		try
		{
			// Any failure here is ignored so the rest of the page-start setup still runs.
			android.webkit.CookieSyncManager.getInstance().resetSync();
		}
		catch (Exception e) { }

		state_.setUrl(url);
		state_.setTitle("...");

		if (Build.VERSION.SDK_INT > 18)
		{
			state_.setProgress(10);
		}

		try
		{
			if (wv.getSettings().getJavaScriptEnabled())
			{
				state_.webView.loadUrlSafe("javascript:console.log=function(){};");
			}
		}
		catch (NullPointerException e) { };

		try
		{
			// Falls back to the view passed in when the tab's webView is null.
			state_.webView.setOptionsBasedOnURL(url);
		}
		catch (NullPointerException e)
		{
			((MyWebView)wv).setOptionsBasedOnURL(url);
		}

		act_.saveTabUrls();
		
		// Resumes the timers so a page can load while the activity is paused; onPageFinished
		// pauses them again.
		if (BrowserActivity.paused)
		{
			BrowserActivity.resumeTabTimers();
		}

		if (!BrowserActivity.networkUp)
		{
			((MyWebView)wv).setNetworkAvailable(false);
		}
	}

	/**
	 * Stored credentials are reused only when the handler allows it and the lookup returns exactly
	 * two values. Otherwise the selected tab shows the sign-in dialog and a background tab
	 * cancels.
	 */
	@Override
	public void onReceivedHttpAuthRequest(final WebView wv, final HttpAuthHandler handler, final String host, final String realm)
	{
		pendingHttpAuth_.put(host, realm);

		if ((handler.useHttpAuthUsernamePassword()) && (wv != null))
		{
			String[] up = wv.getHttpAuthUsernamePassword(host, realm);

			if ((up != null) && (up.length == 2))
			{
				handler.proceed(up[0], up[1]);
				return;
			}
		}

		if (state_.selected)
		{
			showAuthDialog(handler, host, realm, (ViewGroup)wv);
		}
		else
		{
			handler.cancel();
		}
	}

	/**
	 * Every error marks the tab insecure and adds the stripped page URL to sslErrorUrls once. The
	 * securitywarningmode preference, default "2", picks the outcome: a background tab proceeds
	 * only under "1"; the selected tab blocks under "0", proceeds with a toast under "1", and asks
	 * the user for any other value.
	 */
	@Override
	public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError error)
	{
		state_.secure = false;

		String strippedUrl = stripQueryAndFragment(state_.url);

		if (!BrowserActivity.sslErrorUrls.contains(strippedUrl))
		{
			BrowserActivity.sslErrorUrls.add(strippedUrl);
		}

		String whenToWarn = BrowserActivity.prefs.getString("securitywarningmode", "2");

		if (!state_.selected)
		{
			if (whenToWarn.equals("1"))
			{
				handler.proceed();
			}
			else
			{
				handler.cancel();
			}

			return;
		}

		BrowserActivity.urlField.setSecure(false);
		
		if (whenToWarn.equals("0"))
		{
			act_.showToast("Blocked by SSL error: Invalid security certificate.");
			handler.cancel();
			return;
		}

		if (whenToWarn.equals("1"))
		{
			act_.showToast("SSL error: Invalid security certificate.");
			handler.proceed();
			return;
		}

		// One dialog per URL: a stored decision for the same stripped URL is applied directly, and
		// while it is still pending the handler joins the queue for the open dialog.
		synchronized (sslLock_)
		{
			if ((sslDecision_.length() > 1) && (sslDecision_.substring(1).equals(strippedUrl)))
			{
				// decision regarding this URL was recently made or is still pending

				if (sslDecision_.charAt(0) == '1')
				{
					handler.cancel();
				}
				else if (sslDecision_.charAt(0) == '2')
				{
					handler.proceed();
				}
				else
				{
					pendingSslHandlers_.add(handler);
				}

				return;
			}

			// Marking the URL pending before the dialog shows makes errors that arrive meanwhile
			// queue up instead of opening more dialogs.
			sslDecision_ = '0' + strippedUrl;
			pendingSslHandlers_.add(handler);
		}

		(new AlertDialog.Builder(act_)).setTitle("Security Error").setMessage("Invalid security certificate.")
		.setPositiveButton("Ignore", new SslIgnoreClickListener(this, strippedUrl))
		.setNegativeButton("STOP, do not allow", new SslStopClickListener(this, strippedUrl))
		.setOnCancelListener(new SslDismissListener(this, strippedUrl)).show();
	}

	/**
	 * After a page start the first two scale changes return early; the third sets position to -1,
	 * and from then on each change may run applyPageFixes, at most once per 500 ms. A zoomMode
	 * above 0 skips all of this.
	 */
	@Override
	public void onScaleChanged(WebView wv, float oldS, float newS)
	{
		super.onScaleChanged(wv, oldS, newS);
		
		if (MyWebView.zoomMode > 0)
		{
			return;
		}

		if (state_.position > -1)
		{
			++state_.position;
			
			if (state_.position > 2)
			{
				state_.position = -1;
			}
			else
			{
				return;
			}
		}

		long curTime = System.currentTimeMillis();

		if (curTime - lastScaleTime_ > 499)
		{
			lastScaleTime_ = curTime;
			
			try
			{
				state_.webView.applyPageFixes();
			}
			catch (NullPointerException e) { }
		}
	}

	@Override
	public void onUnhandledKeyEvent(final WebView wv, final KeyEvent event)
	{
		if (state_.selected)
		{
			act_.onWebViewKey(event);
		}
	}

	/**
	 * D-pad keys hide the toolbars and stop scroll restoration; false is always returned so the
	 * WebView still handles every key.
	 */
	@Override
	public boolean shouldOverrideKeyEvent(WebView wv, KeyEvent event)
	{
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			act_.hideToolbars();
			state_.restoredPicture = false;
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Returns false to load the link in this WebView, and true when it is handled elsewhere or
	 * dropped. File, FTP and mailto links go to MyWebView helpers first.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView wv, String url)
	{
		if ((wv == null) || (url == null))
		{
			return true;
		}

		MyWebView mwv = (MyWebView)wv;
		String lowerUrl = url.toLowerCase();

		if (MyWebView.handleFileUrl(url, lowerUrl) || MyWebView.handleFtpUrl(url, lowerUrl) || MyWebView.handleMailto(url, lowerUrl))
		{
			return true;
		}

		if (lowerUrl.startsWith("about:"))
		{
			return false;
		}

		// Web and file links stay here unless isYoutubeUrl matches them or they take one of the
		// two special forms tested below; those go on to app resolution.
		if ((lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://") || lowerUrl.startsWith("file:///")) && !isYoutubeUrl(lowerUrl)
			&& (!lowerUrl.contains("play.google.com/store/") || !lowerUrl.contains("?id="))
			&& (!lowerUrl.contains("plus.google.com/hangouts/") || !lowerUrl.contains("hip=%2b")))
		{
			String path = stripQueryAndFragment(lowerUrl);

			if ((path.indexOf('/', path.indexOf('.')) < 0) || path.endsWith("/"))
			{
				mwv.clearLoadingState();
				return false;
			}

			// Otherwise the last path segment decides: no extension, or one in
			// DOWNLOAD_EXTENSIONS, loads here. For example '.../page.php' loads here, while
			// '.../file.pdf' goes on to app resolution.
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			int dot = fileName.lastIndexOf('.');

			if ((dot <= 0) || fileName.endsWith("."))
			{
				mwv.clearLoadingState();
				return false;
			}

			// From here lowerUrl holds only the extension, so the 'intent:' test further down
			// always fails for links that passed through this branch.
			lowerUrl = fileName.substring(dot + 1);

			for (String cur : DOWNLOAD_EXTENSIONS)
			{
				if (lowerUrl.equals(cur))
				{
					mwv.clearLoadingState();
					return false;
				}
			}
		}

		Intent intent;

		try
		{
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		}
		catch (URISyntaxException e)
		{
			return false;
		}

		// Filled once and shared by every client; entry order matters, because the comparison
		// below walks both lists in step.
		if (defaultBrowserActivities_ == null)
		{
			defaultBrowserActivities_ = new ArrayList<String>();

			try
			{
				for (ResolveInfo info : act_.getPackageManager().queryIntentActivities(Intent.parseUri("http://t.co/z.htm", Intent.URI_INTENT_SCHEME), PackageManager.MATCH_DEFAULT_ONLY))
				{
					defaultBrowserActivities_.add(info.activityInfo.name);
				}
			}
			catch (URISyntaxException e) { }

			defaultBrowserCount_ = defaultBrowserActivities_.size();
		}

		List<ResolveInfo> handlers = act_.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// A name that differs sets i to -1. When both lists are empty, i stays 0 and the link goes
		// on to app resolution.
		if (handlers.size() == defaultBrowserCount_)
		{
			// only the plain web browsers can open it, so keep it here
			int i = 0;

			for (ResolveInfo info : handlers)
			{
				if (!info.activityInfo.name.equals(defaultBrowserActivities_.get(i)))
				{
					i = -1;
					break;
				}

				i++;
			}

			if (i > 0)
			{
				mwv.clearLoadingState();
				return false;
			}
		}

		// When no app accepts the intent, an 'intent:' link with a fallback_url parameter loads
		// that value, cut at the next ';' and URL-decoded. Otherwise the selected tab opens a
		// market search for the intent's package. Either way, true keeps the WebView from loading
		// the link.
		if (act_.getPackageManager().resolveActivity(intent, 0) == null)
		{
			if (lowerUrl.startsWith("intent:") && url.contains("fallback_url="))
			{
				String fallback = url.substring(url.indexOf("fallback_url=") + 13);
				int end = fallback.indexOf(';');
				String decoded = URLDecoder.decode((end > 0) ? fallback.substring(0, end) : fallback);
				// only a web address loads; any other scheme shows as a warning
				wv.loadUrl(decoded.toLowerCase().matches("https?://.*") ? decoded : "WARNING:" + decoded);
				return true;
			}

			String pkg = intent.getPackage();

			if (state_.selected && (pkg != null))
			{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + pkg));
				marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				act_.startActivity(marketIntent);
				state_.setUrlIfNotNull(state_.webView.getUrl());
			}

			return true;
		}

		// Adding BROWSABLE and clearing the component, on the intent and from API 15 on its
		// selector, keeps the link from naming a specific component and limits it to activities
		// that accept browsable links.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);

		if (Build.VERSION.SDK_INT > 14)
		{
			Intent selector = intent.getSelector();

			if (selector != null)
			{
				selector.addCategory(Intent.CATEGORY_BROWSABLE);
				selector.setComponent(null);
			}
		}

		intent.putExtra(act_.getPackageName() + "called_itself", wv.getUrl());

		try
		{
			// Only the selected tab launches other apps. If none starts, or no activity is found,
			// the link loads here.
			if (state_.selected && act_.startActivityIfNeeded(intent, -1))
			{
				state_.setUrlIfNotNull(state_.webView.getUrl());

				if (BrowserActivity.handler != null)
				{
					BrowserActivity.handler.sendMessage(BrowserActivity.handler.obtainMessage(118, ""));
					BrowserActivity.handler.sendMessage(BrowserActivity.handler.obtainMessage(118, url));
					BrowserActivity.handler.sendMessage(BrowserActivity.handler.obtainMessage(118, "about:blank"));
				}

				return true;
			}
		}
		catch (ActivityNotFoundException e) { }

		mwv.clearLoadingState();
		return false;
	}
}
