package org.ixsadex.airforceleaders.view.common;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.ixsadex.airforceleaders.BaseCrashlyticsActivity;
import org.ixsadex.airforceleaders.R;

/**
 * Activity to display details/information
 */

public class HtmlActivity extends BaseCrashlyticsActivity {

    // Static String constants
    public static String DETAIL_TITLE = "DETAIL_TITLE";
    /**
     * Intent extra keys. DETAIL_HTML wins over DETAIL_FILE when both are present.
     */
    public static String DETAIL_HTML = "DETAIL_HTML";
    public static String DETAIL_FILE = "DETAIL_FILE";

    String title = "";
    String html = null;
    /**
     * Asset-relative page shown when neither content extra is given.
     */
    String file = "waiting_for_content.html";

    // general HTML/css wrapper for webview - inserting java string thus html will be wrapped [escaped double quotes]
    String htmlWrapTop = "<!DOCTYPE html><html><head>   <title></title>   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, shrink-to-fit=no\">\n" +
            "   <link rel=\"stylesheet\" href=\"css/style2.css\" ></head><body>";
    String htmlWrapBottom = "</body></html>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_html_detail);

        Intent intent = getIntent();
        if (intent != null) {
            // Becomes null when the extra is missing.
            title = intent.getStringExtra(DETAIL_TITLE);

            if (intent.hasExtra(DETAIL_HTML)) {
                html = intent.getStringExtra(DETAIL_HTML);
            } else {
                if (intent.hasExtra(DETAIL_FILE)) {
                    file = intent.getStringExtra(DETAIL_FILE);
                }
            }
        }
        updateView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void updateView() {
        getSupportActionBar().setTitle(title);
        WebView webView = (WebView) findViewById(R.id.webView);

        //build html - wrap user input with html wrapper
        String formatedHtml = htmlWrapTop + html + htmlWrapBottom;

        //enable javascript only for the bundled asset files; inline html is shown as static markup
        webView.getSettings().setJavaScriptEnabled(html == null);
        // Pages loaded from file URLs may not read other files or other origins. This applies to
        // both load paths below.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        //load content into webview - based on type
        if (html != null) {
            //use loadDataWithBaseUrl with the base url set to your assets folder to get it to use css for inner html tag
            webView.loadDataWithBaseURL("file:///android_asset/", formatedHtml, "text/html", "UTF-8", "");
        } else {
            // file is resolved relative to the assets folder, so it must be an asset path.
            webView.loadUrl("file:///android_asset/" + file);
        }
    }
}
