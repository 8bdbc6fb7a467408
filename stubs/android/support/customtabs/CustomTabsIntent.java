/*
 * Replacement for the support library's customtabs CustomTabsIntent, which no registry serves:
 * hands on to androidx.browser's CustomTabsIntent, which does the work.
 */
package android.support.customtabs;

import android.content.Context;
import android.net.Uri;

public final class CustomTabsIntent {

    private final androidx.browser.customtabs.CustomTabsIntent intent;

    private CustomTabsIntent(androidx.browser.customtabs.CustomTabsIntent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.launchUrl(context, url);
    }

    public static final class Builder {

        private final androidx.browser.customtabs.CustomTabsIntent.Builder builder =
                new androidx.browser.customtabs.CustomTabsIntent.Builder();

        public CustomTabsIntent build() {
            return new CustomTabsIntent(builder.build());
        }
    }
}
