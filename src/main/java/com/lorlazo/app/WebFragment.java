/*
 * Shows one page in a WebView. newInstance stores the url in the arguments; onInitialize
 * configures the view and loads that url with an extra app-id header. From then on
 * NavigationClient routes every navigation: payment pages, store links, PDFs, tel:, mailto: and
 * non-http schemes open outside the WebView, and other urls are reloaded in it with the same
 * header. Downloads go to DownloadManager, waiting behind a storage permission request when that
 * permission is missing. The finished page's title drives the fragment title and whether the menu
 * offers share, or logout on the account page. When the logout page finishes, cache and cookies
 * are cleared and the fragment goes back.
 */
package com.lorlazo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenrirex.app.state.FragmentState;
import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.net.Request;
import com.zenrirex.util.BaseAsyncTask;
import com.zenrirex.util.IntentUtil;
import com.zenrirex.util.Logger;
import com.zenrirex.util.Utils;
import com.lorlazo.app.api.ApiModels;
import com.lorlazo.app.api.SessionApi;
import com.lorlazo.app1389.R;

import java.util.HashMap;

public class WebFragment extends BaseFragment
{
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Set from the WebView on each finished page. While it is null, getTitle defers to the base
     * class and onCreateOptionsMenu adds no items.
     */
    private String pageTitle;

    /**
     * Set once in onInitialize when the starting url contains my-account.php; it selects the
     * logout menu instead of share.
     */
    private boolean accountPage;

    /**
     * Set by logout and consumed by the next onPageFinished, which then clears web data and leaves
     * the fragment.
     */
    private boolean loggingOut;

    /**
     * Set in onInitialize when the starting url contains vendor-host.example; read only by
     * onReceivedSslError.
     */
    private boolean trustedHost;

    /**
     * Holds the previous user agent while it is replaced for an accounts.google.com load. It is
     * restored and cleared at the start of the next handled navigation.
     */
    private String savedUserAgent;

    /**
     * Sent with every load that goes through loadUrl. Stays null until onInitialize gets past its
     * url check.
     */
    private HashMap<String, String> extraHeaders;

	/**
	 * A download waiting on the storage permission. A second download started before the answer
	 * replaces it, so only the latest one resumes.
	 */
	private PendingDownload pendingDownload;

	private String currentUrl;

    public static WebFragment newInstance(String url)
	{
		WebFragment fragment = new WebFragment();

        final Bundle args = new Bundle();
        args.putString("ARG_KEY_URL", url);

        fragment.setArguments(args);

		return fragment;
    }

	private void initViews()
    {
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

	@Override
	public String getTitle(Context context)
	{
		if (pageTitle == null)
			return super.getTitle(context);
		else
			return pageTitle;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onInitialize(Bundle args, FragmentState result)
    {
        super.onInitialize(args, result);

        initViews();

        webView.getSettings().setJavaScriptEnabled(true);

        // Appends " SCAPP" to the default user agent. handleUrl later swaps the whole string for
        // just "SCAPP" on Google account pages and restores this value afterwards.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " SCAPP");
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new NavigationClient());

		currentUrl = getArguments().getString("ARG_KEY_URL");

		// With no url, nothing is loaded and neither the download listener nor the headers are
		// set.
		if (currentUrl == null)
			return;

        // Allow our SSL domain if we end up in a jam
        if (currentUrl.contains("vendor-host.example"))
            trustedHost = true;

		// If this is the accounts page, add a logout option
        if (currentUrl.contains("my-account.php"))
            accountPage = true;

        {
			// Every loadUrl call from here on sends this header.
			extraHeaders = new HashMap<>();
            extraHeaders.put("X-SC-APP-ID", "YOUR_APP_ID");

			webView.setDownloadListener(new DownloadListener()
			{
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			});

			loadUrl(currentUrl);
        }
    }

	private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		// Without WRITE_EXTERNAL_STORAGE, the arguments are stored and the permission is requested
		// with code 2. Once it is granted, onRequestPermissionsResult calls this method again with
		// the same arguments.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			pendingDownload = new PendingDownload(url, userAgent, contentDisposition, mimetype, contentLength);

			requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);

			return;
		}

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		// URLUtil's guess is only the fallback; a filename= part of Content-Disposition overrides
		// it.
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

		// Splits on ';' and then on '='. For example, attachment; filename="a/b.pdf" gives b.pdf
		// once the quotes are stripped and lastPathSegment drops the directory. A part with a
		// second '=' fails the length check and is ignored, and a later filename part wins over an
		// earlier one.
		for (String part : (contentDisposition == null ? "" : contentDisposition).split(";"))
		{
			String[] keyval = part.split("=");

			if (keyval.length == 2 && keyval[0].trim().equals("filename"))
			{
				String name = lastPathSegment(keyval[1].replace("\"", "").trim());

				// Empty names, '.' and '..' keep the guessed name instead.
				if (!name.isEmpty() && !name.equals(".") && !name.equals(".."))
					filename = name;
			}
		}

		request.allowScanningByMediaScanner();

		request.setTitle(filename);

		request.setMimeType(mimetype);

		//------------------------COOKIE!!------------------------
		String cookies = CookieManager.getInstance().getCookie(url);
		// Copies the WebView's cookies for this url onto the request, because DownloadManager
		// fetches the file outside the WebView.
		request.addRequestHeader("Cookie", cookies);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// Saves into the public Downloads directory under the chosen name.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(request);
		Toast.makeText(activity.getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
	}

	private static String lastPathSegment(String name)
	{
		// Takes the text after the last forward or back slash, whichever comes later. With
		// neither, separator is -1 and the whole name is kept; for example, x/y\z.txt gives z.txt.
		int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));

		return name.substring(separator + 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only request code 2, the one startDownload uses, is handled. A denial leaves
		// pendingDownload in place until another download replaces it.
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			if (pendingDownload != null)
			{
				startDownload(pendingDownload.url, pendingDownload.userAgent, pendingDownload.contentDisposition, pendingDownload.mimeType, pendingDownload.contentLength);
				pendingDownload = null;
			}
		}
	}

	private void loadUrl(String url)
	{
		// A null url is ignored.
		if (url != null)
			webView.loadUrl(url, extraHeaders);
	}

    /**
     * Shows loading, sets the flag and loads the site's logout page; onPageFinished completes the
     * logout.
     */
    public void logout()
    {
        activity.showLoading();

        loggingOut = true;

        loadUrl(MyApplication.getAppConfig(activity).site.baseUrl + "logout.php");
    }

	public void shareUrl()
	{
		String title = pageTitle;
		String url = webView.getUrl();

		// Shares the last finished page's title and the WebView's current url, joined by one
		// space.
		IntentUtil.share(activity, null, title + " " + url);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

		// No items are added until a page has finished and set the title. On the account page,
		// logout appears only once the activity reports its data ready; every other page gets
		// share.
		if (pageTitle == null)
			return;

        if (accountPage && activity.isDataReady())
            inflater.inflate(R.menu.menu_with_logout, menu);
        else if (!accountPage)
            inflater.inflate(R.menu.menu_with_share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		final int itemId = item.getItemId();

		switch (itemId)
		{
            case R.id.action_logout:
                logout();
                return true;
			case R.id.action_share:
				shareUrl();
				return true;
		}

		return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Hides the loading indicator, then steps back through WebView history, leaving the
        // fragment only when there is no history left.
        activity.hideLoading();

        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        // webView is null until onInitialize runs initViews, hence the null checks in both
        // lifecycle methods.
        if (webView != null)
            webView.onPause();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (webView != null)
            webView.onResume();
    }

	private class ProgressChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);

			// The bar is visible while progress is below 100 and hidden at 100.
			if (newProgress < 100)
				progressBar.setVisibility(View.VISIBLE);
			else
				progressBar.setVisibility(View.GONE);
		}

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Clears all cookies. clearWebDataAndFlush runs it directly on the caller's thread rather than
     * through the task. Below Lollipop a CookieSyncManager is created and wraps the removals. From
     * Lollipop on, syncManager stays null and CookieManager.flush persists the changes instead.
     */
    private static class CookieFlushTask extends BaseAsyncTask
    {
        private CookieSyncManager syncManager;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return flushCookies((Void[]) params);
        }

        public static void clearWebDataAndFlush(Context context)
		{
			try
			{
				// A temporary WebView on the application context clears the shared cache,
				// including files on disk, and is destroyed straight away.
				WebView webView = new WebView(context.getApplicationContext());
				webView.clearCache(true);
				webView.destroy();

				CookieSyncManager syncManager = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? CookieSyncManager.createInstance(context) : null;

				new CookieFlushTask(syncManager).flushCookies((Void) null);
			}
			catch (Exception e)
			{
				Logger.error("FragmentWebView", e);
			}
        }

        CookieFlushTask(CookieSyncManager syncManager)
        {
            this.syncManager = syncManager;
        }

        protected Void flushCookies(Void... voids)
        {
            try
            {
                CookieManager cookieManager = CookieManager.getInstance();

                // Nothing is removed when there are no cookies, so the debug line is logged only
                // when cookies existed.
                if (cookieManager != null && cookieManager.hasCookies())
                {
                    cookieManager.setAcceptCookie(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        cookieManager.removeAllCookies(null);
                        cookieManager.removeSessionCookies(null);
                        cookieManager.flush();
                    }
                    else
                    {
                        syncManager.startSync();

                        //noinspection deprecation
                        cookieManager.removeAllCookie();
                        //noinspection deprecation
                        cookieManager.removeSessionCookie();
                        syncManager.stopSync();
                        syncManager.sync();
                    }

                    Logger.debug("FragmentWebView", "cookies flushed");
                }
            }
            catch (Exception e)
            {
                Logger.error("FragmentWebView", e);
            }

            return null;
        }
    }

    private class NavigationClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return handleUrl(Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(request.getUrl());
        }

        /**
         * Every branch returns true, so the WebView never loads a url by itself. In-app loads go
         * through loadUrl, which keeps the extra header on each request.
         */
        private boolean handleUrl(Uri uri)
        {
            String url = uri.toString();

            // disable google login mobile page

            if (savedUserAgent != null)
            {
                // A user agent swapped for a Google account page is restored on the next
                // navigation, before routing decides where that navigation goes.
                webView.getSettings().setUserAgentString(savedUserAgent);
                savedUserAgent = null;
            }

            // Payment pages, Play store links and urls ending in .pdf open outside the WebView
            // through IntentUtil.openUrl.
            if (url.contains("payment.php") || url.contains("play.google") || url.endsWith(".pdf"))
            {
            	String viewerUrl = url;

            	if (url.contains("payment.php"))
				{
					if (activity.cacheData.paymentUrlTemplate != null)
					{
						// With a cached template, the payment url replaces URLREPLACE, and every
						// '?' after the first becomes '&'. For example, template v?u=URLREPLACE
						// with url p/payment.php?id=5 gives v?u=p/payment.php&id=5.
						viewerUrl = activity.cacheData.paymentUrlTemplate.replace("URLREPLACE", url);
						viewerUrl = replaceAfterFirst(viewerUrl, "?", "&");
					}
				}

                IntentUtil.openUrl(activity, viewerUrl);
            }
            else if (url.startsWith("tel:"))
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				IntentUtil.startSafely(activity, intent, "No application found to open " + url);
			}
			else if (url.startsWith("mailto:"))
			{
				IntentUtil.openUrl(activity, url);
			}
			else if (Utils.safeEquals(uri.getHost(), "accounts.google.com"))
            {
                // Google sign-in pages load with the user agent set to just "SCAPP". The previous
                // string is kept so the next navigation can restore it.
                savedUserAgent = webView.getSettings().getUserAgentString();
                webView.getSettings().setUserAgentString("SCAPP");
                loadUrl(url);
            }
			else if (!"0".equals("0") && url.contains("https://m.facebook.com/dialog/oauth") && activity.getSiddurLibModule().getFacebookModule() != null)
			{
				activity.getSiddurLibModule().getFacebookModule().login(true, false, false, true, new ActivityModuleFacebook.LoginCallback()
				{
					@Override
					public void onLoggedIn(String token)
					{
						activity.showLoading();

						SessionApi.loginWithFacebook(activity, token).execute(new Request.Callback<ApiModels.ApiResponse>()
						{
							@Override
							public void onResult(ApiModels.ApiResponse response)
							{
								activity.hideLoading();

								if (response == null || response.hasError() || response.getData() == null || !response.getData().optBoolean("login_status"))
									activity.showError(response);
								else
									loadUrl(currentUrl);
							}
						});
					}

					@Override
					public void onCancelled()
					{
					}
				});
			}
            else if (!url.startsWith("http"))
			{
				// Any other scheme that doesn't start with "http" goes to IntentUtil.openUrl; http
				// and https urls stay in the WebView.
				IntentUtil.openUrl(activity, url);
			}
            else
            {
                loadUrl(url);
            }

            return true;
        }

        private String replaceAfterFirst(String str, String key, String newKey)
        {
            // Keeps everything up to and including the first key, then replaces every later
            // occurrence. With no key, the string is returned unchanged. Because start skips
            // exactly one character, key must be a single character, as it is at the only call
            // site.
            int index = str.indexOf(key), start = index + 1;

            if (index == -1)
                return str;

            String rest = str.substring(start).replace(key, newKey);
            str = str.substring(0, start) + rest;

            return str;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            Logger.log("onReceivedSslError");

            // Proceeds past the certificate error only when trustedHost is set and the error url's
            // host is vendor-host.example or one of its subdomains. The leading dot makes
            // vendor-host.example and a.vendor-host.example match, but not xvendor-host.example.
            // Every other case gets the default handling.
            if (trustedHost && ("." + Uri.parse(error.getUrl()).getHost()).endsWith(".vendor-host.example"))
                handler.proceed();
            else
                super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);

            Logger.log("onReceivedError");
        }

        @Override
        public void onPageFinished(final WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Every finished page hides the loading indicator and records its title.
            activity.hideLoading();

            pageTitle = view.getTitle();

            // After the logout page finishes, cache and cookies are cleared synchronously and the
            // flag is reset. Once the activity's provider is ready, the base class's back
            // navigation leaves the fragment, skipping this class's history stepping.
            if (loggingOut)
            {
                CookieFlushTask.clearWebDataAndFlush(activity);

                loggingOut = false;
				activity.runWhenProviderReady(new Runnable()
				{
					@Override
					public void run()
					{
						WebFragment.super.onBackPressed();
					}
				});
            }

            // If the account page finishes while the data isn't ready, loading shows until the
            // provider is ready. If the data is ready by then, history is cleared so back can't
            // return to earlier pages, and the menu is rebuilt so it can show logout.
            if (url.contains("my-account.php") && !activity.isDataReady())
            {
                activity.showLoading();

				activity.runWhenProviderReady(new Runnable()
				{
					@Override
					public void run()
					{
						activity.hideLoading();

						if (activity.isDataReady())
						{
							view.clearHistory();

							activity.supportInvalidateOptionsMenu();
						}
					}
				});
            }

            // The menu is rebuilt on every finished page because pageTitle has just changed.
            activity.supportInvalidateOptionsMenu();
        }

    }
	
    /**
     * Holds the arguments of a download that waited for the storage permission; they are replayed
     * unchanged once it is granted.
     */
    private class PendingDownload
    {
		private final String url;
		private final String userAgent;
		private final String contentDisposition;
		private final String mimeType;
		private final long contentLength;

        public PendingDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
        {
            this.url = url;
			this.userAgent = userAgent;
			this.contentDisposition = contentDisposition;
            this.mimeType = mimetype;
            this.contentLength = contentLength;
        }
    }

	@Override
	@NonNull
	public String getScreenName()
	{
		return "FragmentWebView";
	}

	@Override
	public boolean allowsBackNavigation()
	{
		return true;
	}
}
