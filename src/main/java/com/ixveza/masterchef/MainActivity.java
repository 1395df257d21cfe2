/*
 * Builds a recipe reader that fetches a fixed remote gallery page, extracts its recipe cards with
 * Jsoup and shows them as locally generated HTML in a WebView. Tapping a card link is intercepted
 * and sent to getRecipes, which fetches that page and renders one recipe the same way. Every
 * generated page is initHTML, then a body built from the parsed page, then finishHTML, loaded with
 * the asset folder as base URL so the relative stylesheets resolve. The refresh and back buttons
 * swap visibility between the list and recipe views, and any parse or network failure shows a
 * bundled error page.
 */
package com.ixveza.masterchef;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class MainActivity extends AppCompatActivity {
    /**
     * Shown only while a recipe page is open; hidden again when the list reloads.
     */
    public ImageButton btnVoltar;
    public ImageButton btnRefresh;
    public FrameLayout flLoading;
    public WebView webView;
    /**
     * Stays null if ad setup throws in onCreate, which is why getRecipesHTML checks it before
     * showing.
     */
    public InterstitialAd mInterstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh simply refetches and rebuilds the whole list.
                getRecipesList();
            }
        });

        btnVoltar = findViewById(R.id.btnVoltar);
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back does not use WebView history; it refetches the list, since the
                // displayed pages are generated strings.
                getRecipesList();
            }
        });

        flLoading = findViewById(R.id.flLoading);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        // Every link tap in the generated pages comes here; returning true stops the WebView from
        // navigating itself so the target page is fetched and re-rendered as a recipe instead.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                getRecipes(url);
                return true;
            }

            public void onPageFinished(WebView view, String url)
            {
                // Hides the loading overlay that getRecipesList, getRecipes and the privacy menu
                // item show before loading.
                flLoading.setVisibility(View.GONE);
            }
        });

        // Ad setup failures are swallowed so the recipe list still loads below.
        try {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Loads a fresh interstitial after each one closes so the next recipe page has
                    // one ready.
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });

            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }catch (Exception e){
        }

        getRecipesList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.privacy:
                // This loads a remote page directly, so only onPageFinished hides the overlay
                // afterwards.
                flLoading.setVisibility(View.VISIBLE);
                webView.loadUrl("https://apps.example/privacypolicy");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only Wi-Fi and mobile networks count as connected; as a side effect, a false result also
     * loads the bundled offline page, so callers just skip their fetch.
     */
    private boolean isConected(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isWiFi = wifi != null && wifi.isConnected();
            boolean is3G = mobile != null && mobile.isConnected();

            boolean isConnected = isWiFi || is3G;

            if(!isConnected){
                webView.loadUrl("file:///android_asset/wifi.html");
            }

            return isConnected;
        }
        else
        {
            webView.loadUrl("file:///android_asset/wifi.html");
            return false;
        }
    }

    /**
     * Opens the page and leaves four divs (wrapper, content, container, row) open for finishHTML
     * to close. Random seeded with 0 returns the same int on every call, so the html id is
     * identical on each page.
     */
    private String initHTML(){
        Random r = new Random(0);
        String html = "<!DOCTYPE html>\n<html id='" + r.nextInt() + "'>\n";
        html += "<head>";
        html += "   <link href=\"https://fonts.googleapis.com/css?family=Montserrat:400,700%7CSource+Sans+Pro:400,700\" rel=\"stylesheet\">";
        html += "   <link href=\"bootstrap.css\" rel=\"stylesheet\">";
        html += "   <link href=\"style-soccer-dark.css\" rel=\"stylesheet\">";
        html += "   <style>";
        html += "a {color:#ffffff;text-decoration:none;}";
        html += "</style>";
        html += "</head>";
        html += "<body class=\"template-soccer\" style=\"display: block;\">";
        html += "   <div class=\"site-wrapper clearfix\">";
        html += "       <div class=\"site-overlay\"></div>";
        html += "       <div class=\"site-content\">";
        html += "           <div class=\"container\">";
        html += "               <div class=\"row\">";
        return html;
    }

    /**
     * Turns the gallery HTML into one card per article.slide. A missing gallery, title, link or
     * image throws a NullPointerException, which lands in the catch and shows the error page
     * instead of a partial list.
     */
    private void getRecipesListHTML(String page){
        try{
            String html = initHTML();

            Document doc = Jsoup.parse(page);
            Element recipes = doc.selectFirst("div.gallery-slides");
            Elements recipesList = recipes.select("article.slide");
            for(Element recipe : recipesList){
                Element recipeTitle = recipe.selectFirst("h1.slide-title");
                // Slide titles may be h1 or h2; with neither, recipeTitle stays null and text()
                // below throws.
                if(recipeTitle == null) {
                    recipeTitle = recipe.selectFirst("h2.slide-title");
                }

                // The first anchor's href is reused for both the image and the title links, so
                // both taps reach getRecipes with the same URL.
                String recipeLink = escapeAttribute(recipe.getElementsByTag("a").first().attr("href"));

                html += "<div class=\"post-list__item\">";
                html += "   <div class=\"posts__item posts__item--card posts__item--category-1 card card--block\">";
                html += "       <figure class=\"posts__thumb\">";
                html += "           <a href=\"" + recipeLink + "\">\n";
                html += "               <img src=\"" + escapeAttribute(recipe.getElementsByTag("img").first().attr("src")) + "\" alt=\"\">";
                html += "           </a>";
                html += "       </figure>";
                html += "       <div class=\"posts__inner\">";
                html += "           <div class=\"card__content\">";
                html += "               <h6 class=\"posts__title\">";
                // Escaping the title text keeps markup in a scraped title from becoming live HTML.
                html += "                   <a href=\"" + recipeLink + "\">" + Entities.escape(recipeTitle.text()) + "</a>";
                html += "               </h6>";
                html += "               <time class=\"posts__date\"></time>";
                html += "           </div>";
                html += "       </div>";
                html += "   </div></div>";
            }
            html += "   </div></div>";
            html += finishHTML();
            // The asset base URL makes bootstrap.css and the theme stylesheet load from the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8",null);
        }catch (Exception e){
            webView.loadUrl("file:///android_asset/error.html");
        }
    }

    /**
     * Sets the list-mode button state before the asynchronous fetch; the callback then builds the
     * page or shows the error page if the download failed.
     */
    private void getRecipesList(){
        try{
            if(isConected()) {
                flLoading.setVisibility(View.VISIBLE);
                btnRefresh.setVisibility(View.VISIBLE);
                btnVoltar.setVisibility(View.GONE);
                // The whole gallery page is read as one string and parsed later in
                // getRecipesListHTML.
                Ion.with(getApplicationContext())
                        .load("https://www.delicious.com.au/recipes/group/gallery/37-recipes-masterchefs-best-chefs-ever/65b3e898-3504-4627-9d86-672d2689a0b7")
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if(e == null){
                                    getRecipesListHTML(result);
                                }
                                else{
                                    webView.loadUrl("file:///android_asset/error.html");
                                }
                            }
                        });
            }
        }catch (Exception e){
            webView.loadUrl("file:///android_asset/error.html");
        }
    }

    /**
     * Builds a single recipe view from article.content-recipe: image from figure.row, title,
     * introduction paragraph, then each child of the raw data section. A missing element throws
     * and the catch shows the error page.
     */
    private void getRecipesHTML(String page){
        try{
            String html = initHTML();

            Document doc = Jsoup.parse(page);
            Element recipe = doc.selectFirst("article.content-recipe");
            Element recipeTitle = recipe.selectFirst("h1.content-main-title");

            html += "<div class=\"content col-md-8\">";
            html += "   <article class=\"card card--lg post post--single\">";
            html += "       <figure class=\"post__thumbnail\">";
            html += "           <img src=\"" + escapeAttribute(recipe.selectFirst("figure.row").getElementsByTag("img").first().attr("src")) + "\" alt=\"\">";
            html += "       </figure>";
            html += "       <div class=\"card__content\">";
            html += "           <header class=\"post__header\"><h2 class=\"post__title\">" + Entities.escape(recipeTitle.text()) + "</h2>";
            html += "               <ul class=\"post__meta meta\">";
            html += "                   <li class=\"meta__item meta__item--date\">";
            html += "                       <time>&nbsp;</time>";
            html += "                   </li>";
            html += "               </ul>";
            html += "           </header>";
            html += "           <div class=\"post__content\">";
            // Scraped markup passes through sanitizeFragment before being spliced in, unlike the
            // card values, which are escaped.
            html += sanitizeFragment(recipe.selectFirst("p.block.introduction-text").outerHtml());

            Element rawData = recipe.selectFirst("section.article-raw-data");
            // Neutralise links inside the recipe body
            Elements links = rawData.getElementsByTag("a");
            // Links are rewritten before sanitizing, so the new class and inline white colour are
            // still present when the whitelist keeps class and style.
            for (Element e : links){
                e.attr("href", "#");
                e.attr("class", ".noclass");
                e.attr("style", "color:#ffffff;");
            }

            // Children are sanitized one by one, so the section element itself is not emitted,
            // only its contents.
            for(Element e : rawData.children())
            {
                html += sanitizeFragment(e.outerHtml());
            }
            html += "               </div>";
            html += "           </div>";
            html += "   </article></div>";
            html += finishHTML();
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8",null);

            // The interstitial appears only after the recipe HTML is handed to the WebView, and
            // only if one finished loading.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }catch (Exception e){
            webView.loadUrl("file:///android_asset/error.html");
        }
    }

    /**
     * Recipe-mode counterpart of getRecipesList: hides refresh, shows back, fetches the tapped URL
     * and renders it with getRecipesHTML.
     */
    private void getRecipes(String url){
        try {
            if(isConected()) {
                flLoading.setVisibility(View.VISIBLE);
                btnRefresh.setVisibility(View.GONE);
                btnVoltar.setVisibility(View.VISIBLE);
                Ion.with(getApplicationContext())
                        .load(url)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (e == null) {
                                    getRecipesHTML(result);
                                } else {
                                    webView.loadUrl("file:///android_asset/error.html");
                                }
                            }
                        });
            }
        }catch (Exception e){
            webView.loadUrl("file:///android_asset/error.html");
        }
    }

    private static String sanitizeFragment(String fragment){
        // Starts from Jsoup's relaxed whitelist and also allows class and style on every tag so
        // the theme classes and inline colours survive cleaning; tags outside the whitelist are
        // stripped.
        return Jsoup.clean(fragment, Whitelist.relaxed().addAttributes(":all", "class", "style"));
    }

    /**
     * Entities.escape leaves double quotes alone, so they are escaped here too, for values spliced
     * into a double-quoted attribute.
     */
    private static String escapeAttribute(String value){
        // Example: a"b&c becomes a&quot;b&amp;c, which cannot end the href or src value early.
        return Entities.escape(value).replace("\"", "&quot;");
    }

    /**
     * Closes the row, container, content and wrapper divs opened by initHTML, with a spacer before
     * the last three, then ends body and html; it must follow initHTML on every page.
     */
    private String finishHTML(){
        String html = "                </div>";
        html += "               <div class=\"spacer\"></div>";
        html += "           </div>";
        html += "       </div>";
        html += "   </div></body></html>";
        return html;
    }
}
