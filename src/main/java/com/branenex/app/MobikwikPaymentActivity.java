/*
 * Loads a payment page in a WebView and turns its final redirect into an activity result. The
 * launching intent supplies "url" and may supply "amount" and "purpose". When the page requests a
 * URL containing "#/dashboard/", the client builds a result intent, picks a result code from the
 * URL's failed or cancelled flags, serves a bundled closing page and finishes the activity. upi:
 * links are handed to another app. With no URL, or when the activity is recreated from saved
 * state, it finishes at once with a separate result code.
 */
package com.branenex.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.api.ApiSession;
import app.api.RequestCodes;


import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity to display MobiKwik's payment page within the app.
 */
public class MobikwikPaymentActivity extends BaseActivity {
    private String paymentUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobikwik_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        paymentUrl = getIntent().getStringExtra("url");
        // On recreation savedInstanceState is non-null, so this branch is skipped and the else
        // branch finishes the activity.
        if (savedInstanceState == null && paymentUrl != null && !paymentUrl.isEmpty()) {
            final WebView webView = (WebView) findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // upi: links cannot be loaded by the WebView, so they are handed to an app
                    // that can open them, if one is installed.
                    if (url.startsWith("upi:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No installed app can open the link; the page stays as it is.
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Intercept redirects to the result route
                    if (url.contains("#/dashboard/")) {
                        final Intent resultIntent = new Intent();
                        resultIntent.putExtra("url", url);

                        // Pass through amount from the launching intent, else parse it from the URL
                        final Intent activityIntent = getIntent();
                        final String amount = activityIntent.getStringExtra("amount");
                        if (amount != null) {
                            resultIntent.putExtra("amount", amount);
                        } else if (url.contains("amount=")) {
                            // 7 is the length of "amount=". For "…?amount=250&failed=true", idx
                            // points at "2" and end at the '&', giving "250"; with no '&' after
                            // it, the rest of the URL is taken.
                            int idx = url.indexOf("amount=") + 7;
                            int end = url.indexOf('&', idx);
                            resultIntent.putExtra("amount", end > 0 ? url.substring(idx, end) : url.substring(idx));
                        }
                        
                        // Purpose is only passed through from the launching intent, never read
                        // from the URL.
                        final String purpose = activityIntent.getStringExtra("purpose");
                        if (purpose != null) {
                            resultIntent.putExtra("purpose", purpose);
                        }

                        // failed=true is checked before cancelled=true, so a URL carrying both
                        // reports failure; a URL with neither gets the third code.
                        if (url.contains("failed=true")) {
                            setResult(RequestCodes.requestLocation, resultIntent);
                        } else if (url.contains("cancelled=true")) {
                            setResult(RequestCodes.requestCamera, resultIntent);
                        } else {
                            setResult(RequestCodes.requestFile, resultIntent);
                        }

                        // Serve a local closing page and finish the activity
                        final AssetManager assetManager = getAssets();
                        InputStream result;
                        try {
                            result = assetManager.open("payment_done.html");
                        } catch (IOException e) {
                            // If the asset cannot be opened, the result is already set but the
                            // activity stays open and the WebView loads the URL normally.
                            return null;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        return new WebResourceResponse("text/html", "UTF-8", result);
                    } else {
                        return null;
                    }
                }
            });

            // Send the session's authorization header with the payment page request when it goes to the API host
            final Map<String, String> extraHeaders = new HashMap<>();
            final ApiSession apiSession = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
            // The header is added only when scheme and host match the configured base URL, so
            // other hosts are sent no Authorization header.
            if (isApiHostUrl(paymentUrl)) {
                extraHeaders.put("Authorization", apiSession.getAuthHeader());
            }

            final WebSettings webSettings = webView.getSettings();
            // The payment page needs JavaScript to run.
            webSettings.setJavaScriptEnabled(true);
            webView.loadUrl(paymentUrl, extraHeaders);
        } else {
            final Intent intent = new Intent();
            setResult(RequestCodes.requestStorage, intent);
            finish();
        }
    }

    /**
     * Host and scheme are compared without regard to case; port and path are not compared. A URL
     * without a host never matches, since equalsIgnoreCase returns false for null.
     */
    private static boolean isApiHostUrl(final String url) {
        final Uri target = Uri.parse(url);
        final Uri base = Uri.parse(ApiConfig.getBaseUrl());
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The URL is saved under "url", while onCreate still reads it from the launching intent.
        outState.putString("url", paymentUrl);
        super.onSaveInstanceState(outState);
    }
}
