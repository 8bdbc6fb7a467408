/*
 * Builds a WebView screen in onCreate, turning on JavaScript and loading the string form of the
 * starting intent's data, then serves the two action-bar items of its menu resource from that same
 * view. The webView field is set only in onCreate, which Android runs before any menu item can be
 * chosen, so the menu handler can rely on it.
 */
package org.seldeto.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the url of its intent's data in a web view, with back and forward in the action bar.
 */
public class InAppBrowserActivity extends Activity
{
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        webView = findViewById(R.id.in_app_browser);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps navigation inside the view
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getDataString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_in_app_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_backward:
                // Both items return true even when there is no history in that direction, so the
                // press is consumed and does nothing; any other item goes to the default handler.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return true;
            case R.id.action_forward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
