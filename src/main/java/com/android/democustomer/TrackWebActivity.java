package com.android.democustomer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the tracking or payment page in TRACK_URL. The back button closes it; HIDE_BACK hides
 * it. A payment page ends it: a URL with "success" gives RESULT_OK, one with "fail"
 * RESULT_CANCELED, which MainActivity reads for request 3133.
 */
public class TrackWebActivity extends AppCompatActivity {

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_web);
        ImageView backView = findViewById(R.id.ivBack);
        backView.setOnClickListener(v -> finish());
        if (getIntent().getBooleanExtra("HIDE_BACK", false)) {
            backView.setVisibility(View.GONE);
        }
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("success")) {
                    setResult(RESULT_OK);
                } else if (url.contains("fail")) {
                    setResult(RESULT_CANCELED);
                } else {
                    return false;
                }
                finish();
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("TRACK_URL"));
    }
}
