package net.ralnera.vivo_chat.activities;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ralnera.vivo_chat.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shows a web page, such as a promotion, inside the app.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity {

    @Extra
    String url;

    @ViewById
    WebView webView;

    /**
     * Links followed inside the page stay in this screen.
     */
    @AfterViews
    void loadUrl() {
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
