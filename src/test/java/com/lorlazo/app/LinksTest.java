/*
 * Robolectric tests that drive MainActivity.handleLink and the screens it opens. In-app screens
 * replace the main fragment and build a back stack that onBackPressed unwinds. External actions
 * show up as intents read from the activity's shadow, and web pages are checked through the
 * WebView shadow, its WebViewClient and its DownloadListener. Each test starts from a freshly
 * launched activity whose started-intent queue is cleared, and goOffline removes the active
 * network to reach the no-connection paths.
 */
package com.lorlazo.app;

import static com.lorlazo.app.AppTestSupport.SERVER;
import static com.lorlazo.app.AppTestSupport.launch;
import static com.lorlazo.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.lorlazo.app.model.LorlaZoData;
import com.lorlazo.app1389.R;
import com.zenrirex.siddurlib.ZmanimFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = launch().get();
        // Clearing the queue means each later started() call sees only intents fired by the test's
        // own actions, not any fired during launch.
        shadowOf(activity).clearNextStartedActivities();
    }

    private String pageUrl() {
        // Web screens carry their address in the fragment arguments under ARG_KEY_URL, so the
        // target can be checked without waiting for a page load.
        return activity.getMainFragment().getArguments().getString("ARG_KEY_URL");
    }

    private Intent started() {
        // Takes the next queued intent, so successive calls return successive intents, and null
        // once the queue is empty, as the offline assertions rely on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void goOffline() {
        // With a null active network, the app's connectivity check sees no connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void linksOpenTheirScreensAndBackReturns() {
        activity.handleLink("myaccount");
        assertEquals(SERVER + "members/my-account.php", pageUrl());
        activity.handleLink("calendar");
        assertEquals(SERVER + "cal.php?view=week", pageUrl());
        activity.handleLink("sponsor");
        assertEquals("http://localhost:8089/sponsor", pageUrl());
        activity.handleLink("zmanim");
        assertTrue(activity.getMainFragment() instanceof ZmanimFragment);

        activity.handleLink("share");
        // The share action starts a chooser that wraps the real share intent in EXTRA_INTENT, so
        // the text is read from the inner intent.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out Congregation Sample's mobile app! " + SERVER + "getapp", share.getStringExtra(Intent.EXTRA_TEXT));

        // Share starts only the chooser and pushes no screen, so the first back leaves zmanim for
        // sponsor. Three more backs walk through calendar and my account to the home fragment, and
        // the home title is restored.
        activity.onBackPressed();
        assertEquals("http://localhost:8089/sponsor", pageUrl());
        activity.onBackPressed();
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.getMainFragment() instanceof MainFragment);
        assertEquals("Maple Hill Congregation", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void zmanimScreenShowsTodaysTimesForTheCongregation() {
        activity.handleLink("zmanim");
        assertEquals("Zmanim", activity.getSupportActionBar().getTitle());
        // The zmanim view's first child holds one row per time, each row a label view followed by
        // a value view; joining them as label=value lines lets regexes check the whole list.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.getMainFragment().getView()).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            shown.append(((TextView) row.getChildAt(0)).getText()).append('=').append(((TextView) row.getChildAt(1)).getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().startsWith("Congregation Beth Sample="));
        // (?s) lets .* cross line breaks, so the pattern only requires a Sunrise line with an AM
        // time and a Nightfall line with a PM time somewhere after the first line.
        assertTrue(shown.toString(), shown.toString().matches("(?s).*\nSunrise=\\d{1,2}:\\d\\d AM\n.*\nNightfall=\\d{1,2}:\\d\\d PM\n.*"));
    }

    @Test
    public void sponsorLinkOpensNothingWithoutAnyUrl() {
        // With the default sponsor URL emptied, the sponsor link has no address to open, and the
        // home fragment stays in place.
        activity.cacheData.settings.defaultSponsorUrl = "";
        activity.handleLink("sponsor");
        assertTrue(activity.getMainFragment() instanceof MainFragment);
    }

    @Test
    public void contactScreenShowsTheShulAndActsOnTaps() {
        activity.handleLink("contact");
        assertEquals("Contact Us", activity.getSupportActionBar().getTitle());
        assertEquals("Congregation Beth Sample", text(R.id.tvName));
        assertEquals("120 Sample Street\nSuite 2\nNew York, NY 10007 US", text(R.id.tvAddress));

        activity.findViewById(R.id.tvPhone).performClick();
        assertEquals("tel:212-555-0142", started().getDataString());
        activity.findViewById(R.id.tvEmail).performClick();
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        activity.findViewById(R.id.tvDirections).performClick();
        // Directions start a geo URI that begins with the shul's coordinates; only that prefix is
        // fixed.
        assertTrue(started().getDataString().startsWith("geo:40.7128,-74.0060"));

        // A one-slot array lets the anonymous callback hand the map back to the test method.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Idling the main looper lets the pending map callback run before map[0] is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(40.7128, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Congregation Beth Sample", map[0].getMarkers().get(0).getTitle());

        // With the longitude removed, reopening the contact screen still succeeds, as the
        // unchanged title after idling shows.
        activity.cacheData.shulInfo.longitude = null;
        activity.handleLink("contact");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Contact Us", activity.getSupportActionBar().getTitle());
    }

    /**
     * Sets three address fields on the cached shul info, reopens the contact screen and returns
     * the shown address, or null when the address view is not VISIBLE.
     */
    private String address(String address1, String zip, String country) {
        LorlaZoData.ShulInfo info = activity.cacheData.shulInfo;
        info.address1 = address1;
        info.zip = zip;
        info.country = country;
        activity.handleLink("contact");
        View view = activity.findViewById(R.id.tvAddress);
        return view.getVisibility() == View.VISIBLE ? text(R.id.tvAddress) : null;
    }

    @Test
    public void addressIsComposedFromThePartsThatArePresent() {
        // Worked cases: country GBR shows as UK after the zip; a null country ends the line at the
        // zip; an empty first line with no zip leaves only a blank line and Suite 2; with address2
        // also cleared, the view is hidden.
        assertEquals("1 Main St\nSuite 2\nNew York, NY LS1 UK", address("1 Main St", "LS1", "GBR"));
        assertEquals("1 Main St\nSuite 2\nNew York, NY 10007", address("1 Main St", "10007", null));
        assertEquals("\nSuite 2", address("", null, "US"));
        activity.cacheData.shulInfo.address2 = null;
        assertNull(address(null, null, null));
    }

    @Test
    public void donateScreenOpensTheDonateUriWithTheAmount() {
        activity.handleLink("donate");
        assertEquals("$18", ((TextView) ((ViewGroup) activity.findViewById(R.id.layout18)).getChildAt(0)).getText().toString());
        assertTrue(text(R.id.tvSponsor).startsWith("Thank you for supporting our shul."));

        // A preset amount tile opens the donate URI with its value as the amount parameter, here
        // 50.
        activity.findViewById(R.id.layout50).performClick();
        assertEquals("http://localhost:8089/donate?amount=50", started().getDataString());

        // Other amount opens a dialog; entering 25 and pressing the positive button, then idling
        // the main looper, starts the URI with amount=25.
        activity.findViewById(R.id.layoutOtherAmount).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAmt)).setText("25");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8089/donate?amount=25", started().getDataString());

        // Offline, a preset tile starts nothing and shows the connection alert instead.
        goOffline();
        activity.findViewById(R.id.layout36).performClick();
        assertNull(started());
        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private WebView openPage(String url) {
        activity.handleLink(url);
        return (WebView) activity.findViewById(R.id.webView);
    }

    @Test
    public void webPageLoadsWithTheAppHeaderAndBackWalksItsHistory() {
        // handleLink also accepts full URLs, which open in the WebView screen.
        WebView webView = openPage(SERVER + "history");
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(SERVER + "history", shadow.getLastLoadedUrl());
        // The load is made with extra headers, including X-SC-APP-ID with the value YOUR_APP_ID.
        assertEquals("YOUR_APP_ID", shadow.getLastAdditionalHttpHeaders().get("X-SC-APP-ID"));

        // While the WebView reports it can go back, back steps its history once; when it cannot,
        // back leaves the page for the home fragment.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.getMainFragment() instanceof MainFragment);
    }

    @Test
    public void webPageUrlRules() {
        WebView webView = openPage(SERVER + "history");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Worked: SERVER+"payment.php?id=1&x=2" becomes the server's pay page, with the payment
        // path as target, the original query kept and app=1 appended.
        client.shouldOverrideUrlLoading(webView, SERVER + "payment.php?id=1&x=2");
        assertEquals(SERVER + "pay?target=" + SERVER + "payment.php&id=1&x=2&app=1", started().getDataString());
        // A PDF, a tel link (as a dial action), a mailto link and a market link each leave the
        // WebView through a started intent.
        client.shouldOverrideUrlLoading(webView, SERVER + "bulletin.pdf");
        assertEquals(SERVER + "bulletin.pdf", started().getDataString());
        client.shouldOverrideUrlLoading(webView, "tel:123");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        client.shouldOverrideUrlLoading(webView, "mailto:a@b.example");
        assertEquals("mailto:a@b.example", started().getDataString());
        client.shouldOverrideUrlLoading(webView, "market://details?id=x");
        assertEquals("market://details?id=x", started().getDataString());

        // The sign-in page loads inside the WebView with the user agent set to exactly SCAPP. A
        // server page then gets SCAPP appended to the agent, and neither load starts an activity.
        client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/signin");
        assertEquals("SCAPP", webView.getSettings().getUserAgentString());
        assertEquals("https://accounts.google.com/signin", shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, SERVER + "youth");
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" SCAPP"));
        assertEquals(SERVER + "youth", shadowOf(webView).getLastLoadedUrl());
        assertNull(started());

        // checkActivities(true) makes starting an intent fail when no activity resolves it, so the
        // market link reaches the no-app path and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "market://details?id=y");
        assertEquals("No application found to open market://details?id=y", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsAreNamedFromTheirContentDisposition() {
        WebView webView = openPage(SERVER + "history");
        // Storage permission is granted so that both download calls reach the DownloadManager,
        // giving the two requests checked below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // The first download takes its title from the quoted filename in the content disposition;
        // the second has none and falls back to the last path segment, a.pdf.
        listener.onDownloadStart(SERVER + "files/a.pdf", "", "attachment; filename=\"Bulletin 5787.pdf\"", "application/pdf", 1);
        listener.onDownloadStart(SERVER + "files/a.pdf", "", null, "application/pdf", 1);

        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(2, downloads.getRequestCount());
        assertEquals("Bulletin 5787.pdf", shadowOf(downloads.getRequest(0)).getTitle());
        assertEquals("a.pdf", shadowOf(downloads.getRequest(1)).getTitle());
    }

    /**
     * Passes an untrusted-certificate error for url to the page's WebViewClient and returns which
     * handler method it called, or null if it called neither.
     */
    private String sslAnswer(WebView webView, String url) {
        final String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // A self-signed certificate object used only to build the SslError.
        SslCertificate certificate = new SslCertificate("self", "self", new java.util.Date(), new java.util.Date());
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        return answer[0];
    }

    @Test
    public void certificateErrorsArePassedOnlyOnTheVendorsHost() {
        // On a page opened on the vendor host, an error for a URL on that host proceeds and one
        // for another host is cancelled; a page on the app's own server cancels even for its own
        // URL.
        WebView webView = openPage("https://shop.vendor-host.example/store");
        assertEquals("proceed", sslAnswer(webView, "https://shop.vendor-host.example/store/cart"));
        assertEquals("cancel", sslAnswer(webView, "https://www.example.org/"));
        assertEquals("cancel", sslAnswer(openPage(SERVER + "history"), SERVER + "history"));
    }

    @Test
    public void logoutLoadsTheLogoutPageReloadsTheDataAndGoesBack() throws Exception {
        // The session is captured before logout so the test can show that a fresh data load
        // replaced it.
        WebView webView = openPage("myaccount");
        String session = activity.cacheData.session;
        ((WebFragment) activity.getMainFragment()).logout();
        assertEquals(SERVER + "logout.php", shadowOf(webView).getLastLoadedUrl());

        // Finishing the logout page is what triggers the reload; the test waits for the home
        // fragment to return, and the changed session shows the data was fetched again.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SERVER + "logout.php");
        waitFor(() -> activity.getMainFragment() instanceof MainFragment);
        assertTrue(!session.equals(activity.cacheData.session));
    }

    @Test
    public void offlineScreensNeedingTheInternetStayClosedAndTheSiddurOpensBundled() {
        goOffline();
        // Offline, a server page does not open: the home fragment stays and the connection alert
        // is shown.
        activity.handleLink(SERVER + "history");
        assertTrue(activity.getMainFragment() instanceof MainFragment);
        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The siddur link still works offline because it is served as a bundled PDF: the started
        // view intent has the PDF type and points at a non-empty local file.
        activity.handleLink("http://www.school.example/siddur.html");
        Intent view = started();
        assertEquals("application/pdf", view.getType());
        assertTrue(new java.io.File(view.getData().getPath()).length() > 0);
    }
}
