/*
 * Shows a web page in a WebView under a toolbar title, with both the URL and the title taken from
 * the launching intent, and finishes at once when no URL is supplied. Leaving by the back key or
 * by the toolbar up arrow sets result code 6, with the small-card type and tag copied back from
 * the intent, so the caller can tell which card opened the page.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.zzplay.R;

public class ActivityWebPage extends AppCompatActivity {

    private String url;
    private String smallCardTag;
    private String title;
    private int smallCardItemType;
    private WebView webView;

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        webView = (WebView) findViewById(R.id.webPage_WebView);
        // Every navigation is loaded in this same WebView and reported as handled, so links never
        // leave the screen for an outside browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        if (!TextUtils.isEmpty(url)) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResultData();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        // A missing or empty URL ends the activity before initViews runs, so webView stays null in
        // that case.
        url = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SURVEY_URL");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        title = getIntent().getStringExtra("com.bradedex.zzplay.VAL_TOOLBAR_TITLE");
        smallCardTag = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SMALL_CARD_TAG");
        // Without this extra the type defaults to 0, and that 0 is what setResultData sends back.
        smallCardItemType = getIntent().getIntExtra("com.bradedex.zzplay.VAL_SMALL_CARD_ITEM_TYPE", 0);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResultData();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void setResultData() {
        Intent data = new Intent();
        data.putExtra("com.bradedex.zzplay.VAL_SMALL_CARD_ITEM_TYPE", smallCardItemType);
        data.putExtra("com.bradedex.zzplay.VAL_SMALL_CARD_TAG", smallCardTag);
        setResult(6, data);
    }
}
