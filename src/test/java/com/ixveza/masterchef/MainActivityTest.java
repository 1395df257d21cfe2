/*
 * Drives MainActivity under Robolectric against a local HTTPS server, which the SITE class rule
 * starts as a child process, and checks what the WebView is given: the rebuilt recipe list, a
 * rebuilt recipe page, the error and Wi-Fi asset pages, and the privacy URL. Each test gets a
 * fresh activity from start, and most call nextPage first to consume the startup list before
 * acting. nextPage marks an HTML load as consumed by storing it as the WebView's tag, and a URL
 * load by loading about:blank, so each call returns only a newer page. Ad behaviour is checked
 * through the Ads log tag that the ad stubs write.
 */
package com.ixveza.masterchef;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE_URL = "https://www.delicious.com.au/recipes/";
    static final String GALLERY = SITE_URL + "group/gallery/37-recipes-masterchefs-best-chefs-ever/65b3e898-3504-4627-9d86-672d2689a0b7";

    /** The recipe-site stand-in of stubs/site, run as its own process while the tests run. */
    @ClassRule
    public static final TestRule SITE = new ExternalResource() {
        // Set in before and destroyed in after, so one server process serves every test in the
        // class.
        private Process server;

        @Override
        protected void before() throws Exception {
            // Uses the test's own Java installation in source-file mode. Error output is merged
            // into standard output, so the first line read is either the ready message or the
            // first error.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/site/SiteServer.java", "stubs/site/www").redirectErrorStream(true).start();
            // Blocks until the server prints a line. The ready message is printed only after
            // server.start(), so it means the port is bound. A process that exits silently gives
            // null, which fails the assertion.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue("site stand-in: " + line, line != null && line.startsWith("site stand-in serving"));
        }

        @Override
        protected void after() {
            server.destroy();
        }
    };

    /**
     * Rebuilt by start before every test.
     */
    private MainActivity activity;
    /**
     * Read from the shadow after setup, so it is the client the activity installed. Tests call it
     * directly to stand for link taps and finished pages.
     */
    private WebViewClient client;

    /** Waits for the next page the WebView is given: a rebuilt page's HTML, or a loaded URL. */
    static String nextPage(MainActivity activity) throws InterruptedException {
        // Polls up to 300 rounds with a 50 ms sleep (about 15 s). Each round idles the main looper
        // so that posted UI work, such as a page built on a background thread, gets applied.
        ShadowWebView web = shadowOf(activity.webView);
        // The tag holds the last LoadDataWithBaseURL this method returned. The check below
        // compares references, so only a new load object counts as a new page.
        Object seen = activity.webView.getTag();
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL data = web.getLastLoadDataWithBaseURL();
            if (data != null && data != seen) {
                activity.webView.setTag(data);
                // Every HTML page must use the asset folder as its base, so relative links such as
                // bootstrap.css resolve to bundled assets.
                assertEquals("file:///android_asset/", data.baseUrl);
                return data.data;
            }
            // HTML loads are checked before URLs, so if both are pending the HTML one is returned
            // this round and the URL on the next call.
            String url = web.getLastLoadedUrl();
            if (url != null && !url.equals("about:blank")) {
                // Making about:blank the last loaded URL means a later call returns only a URL
                // loaded after this one, even if it is the same URL again.
                activity.webView.loadUrl("about:blank");
                return url;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the WebView was given no page");
    }

    @Before
    public void start() throws Exception {
        // setup runs create, start, resume and visible, so whatever the activity starts on launch
        // is under way before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void startRebuildsTheRecipeList() throws Exception {
        String list = nextPage(activity);
        // Quotes in a link or image URL stay inside the attribute.
        assertTrue(list.contains("<a href=\"" + SITE_URL + "salmon-pea-puree?from=&quot;best&quot;\">Salmon &amp; pea puree</a>"));
        assertTrue(list.contains("<img src=\"https://www.delicious.com.au/img/salmon.jpg?w=&quot;400&quot;\" alt"));
        // The second slide has its title in an h2.
        assertTrue(list.contains("<a href=\"" + SITE_URL + "lemon-tart\">Lemon tart</a>"));
        // The relative stylesheet link relies on the asset base asserted in nextPage, and the next
        // line checks that a bundled stylesheet exists.
        assertTrue(list.contains("<link href=\"bootstrap.css\" rel=\"stylesheet\">"));
        assertNotNull(activity.getAssets().open("style-soccer-dark.css"));
        assertEquals(View.VISIBLE, activity.btnRefresh.getVisibility());
        assertEquals(View.GONE, activity.btnVoltar.getVisibility());
        // The overlay is still visible because nothing here calls the client's onPageFinished;
        // pageFinishedHidesTheOverlay covers that.
        assertEquals(View.VISIBLE, activity.flLoading.getVisibility());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.adView));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("banner loaded")));
    }

    @Test
    public void refreshRebuildsTheList() throws Exception {
        nextPage(activity);
        // A device without Wi-Fi hardware has no Wi-Fi network info.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default mobile network info stays in place, so the refresh is expected to fetch
        // again rather than treat the missing Wi-Fi entry as offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.btnRefresh.performClick();
        assertTrue(nextPage(activity).contains("Lemon tart"));
    }

    @Test
    public void openingARecipeRebuildsItSanitisedAndShowsTheInterstitial() throws Exception {
        nextPage(activity);
        // Clearing the log leaves only the ad events caused by opening the recipe, which are
        // checked in order at the end.
        ShadowLog.clear();
        // true means the app handles the link itself instead of letting the WebView navigate.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, SITE_URL + "lemon-tart"));
        String recipe = nextPage(activity);
        assertTrue(recipe.contains("<h2 class=\"post__title\">Lemon tart</h2>"));
        assertTrue(recipe.contains("<img src=\"https://www.delicious.com.au/img/tart.jpg?w=&quot;800&quot;\" alt"));
        assertTrue(recipe.contains("<p class=\"block introduction-text\">A MasterChef favourite"));
        // The raw data's link is neutralised (the sanitiser drops its "#"), and its script is dropped.
        assertTrue(recipe.contains("<a class=\".noclass\" style=\"color:#ffffff;\">the basics</a>"));
        assertFalse(recipe.contains("tracker"));
        assertEquals(View.VISIBLE, activity.btnVoltar.getVisibility());
        assertEquals(View.GONE, activity.btnRefresh.getVisibility());
        // Exactly two events in this order: the interstitial is shown, which in the stub closes it
        // at once, and then one new load follows.
        assertEquals("interstitial shown,interstitial loaded", ShadowLog.getLogsForTag("Ads").stream()
                .map(log -> log.msg).collect(Collectors.joining(",")));
    }

    @Test
    public void backReturnsToTheList() throws Exception {
        nextPage(activity);
        client.shouldOverrideUrlLoading(activity.webView, SITE_URL + "salmon-pea-puree");
        nextPage(activity);
        activity.btnVoltar.performClick();
        // The list returns as a fresh HTML load rather than a history step, since nextPage sees
        // only loads.
        assertTrue(nextPage(activity).contains("Lemon tart"));
        assertEquals(View.GONE, activity.btnVoltar.getVisibility());
    }

    @Test
    public void privacyItemLoadsThePolicy() throws Exception {
        nextPage(activity);
        // The overlay is hidden first, so the last assertion proves the menu item itself shows it
        // again.
        activity.flLoading.setVisibility(View.GONE);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.privacy));
        assertEquals("https://apps.example/privacypolicy", nextPage(activity));
        assertEquals(View.VISIBLE, activity.flLoading.getVisibility());
    }

    @Test
    public void offlineShowsWifiPageAndFetchesNothing() throws Exception {
        nextPage(activity);
        // Kept by reference so that the check at the end can tell whether any new HTML load
        // happened.
        Object list = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so the app sees no network at all.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        activity.btnRefresh.performClick();
        assertEquals("file:///android_asset/wifi.html", nextPage(activity));
        // The wait and idle give any stray fetch time to post a page. Finding the same load object
        // afterwards shows that no list was rebuilt.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(list, shadowOf(activity.webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void failedFetchOrMissingPartShowsErrorPage() throws Exception {
        nextPage(activity);
        // SiteServer answers 404 for a path with no file, so this fetch is expected to fail.
        client.shouldOverrideUrlLoading(activity.webView, SITE_URL + "missing");
        assertEquals("file:///android_asset/error.html", nextPage(activity));
        // The gallery has no article.content-recipe.
        client.shouldOverrideUrlLoading(activity.webView, GALLERY);
        assertEquals("file:///android_asset/error.html", nextPage(activity));
    }

    @Test
    public void pageFinishedHidesTheOverlay() {
        // The URL is never loaded; the callback alone must hide the overlay.
        client.onPageFinished(activity.webView, "file:///android_asset/wifi.html");
        assertEquals(View.GONE, activity.flLoading.getVisibility());
    }
}
