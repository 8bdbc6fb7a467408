/*
 * Follows the inAppBrowser action from the plugin to InAppBrowserActivity. The action must start
 * that activity for a result, with the URL as intent data. An activity built from the same intent
 * must load that URL and send its two menu items to the WebView's history.
 */
package org.seldeto.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserActivityTest {

    @Test
    public void inAppBrowserActionShowsUrl() throws Exception {
        SeldetoActivity app = AppHost.launch();
        AppHost.exec(AppHost.plugin(app), "inAppBrowser", "https://help.seldeto.com/faq");

        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(InAppBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Uri.parse("https://help.seldeto.com/faq"), started.intent.getData());
        assertEquals(0x0D, started.requestCode);

        // The started intent is reused as it stands, so the test covers exactly what the plugin
        // put in it.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started.intent).setup().get();
        WebView view = browser.findViewById(R.id.in_app_browser);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://help.seldeto.com/faq", shadow.getLastLoadedUrl());

        // After two pushed entries the shadow can go back, and after going back it can go forward,
        // so each click reaches goBack or goForward exactly once.
        shadow.pushEntryToHistory("https://help.seldeto.com/faq");
        shadow.pushEntryToHistory("https://help.seldeto.com/contact");
        shadowOf(browser).clickMenuItem(R.id.action_backward);
        assertEquals(1, shadow.getGoBackInvocations());
        shadowOf(browser).clickMenuItem(R.id.action_forward);
        assertEquals(1, shadow.getGoForwardInvocations());
    }
}
