/*
 * Opens the URL from the url extra in a Custom Tab as soon as the activity is created, and
 * finishes the activity when the user comes back.
 */
package com.fenvevia.android;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class PhonePayWebViewActivity extends AppCompatActivity {
    public static final String API_URL_EXTENSION = "/v130/";
    private WebView webView;

    /**
     * Absorbs the onResume that follows onCreate while the tab is still opening; the next resume
     * means the user has returned, so the activity finishes.
     */
    private boolean customTabOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_pay_web_view);
        webView = findViewById(R.id.webView);
        String url = getIntent().getStringExtra("url");

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabOpened = true;
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (customTabOpened) {
            customTabOpened = false;
        } else {
            // User returned from the Custom Tab
            finish();
        }
    }
}
