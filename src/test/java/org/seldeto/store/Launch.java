package org.seldeto.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher does (README: the start command).
 * The system property launch.params goes into the launch intent's package, where onCreate reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A missing or empty launch.params leaves the package unset, as in a plain launcher start.
        String params = System.getProperty("launch.params", "");
        if (!params.isEmpty()) {
            intent.setPackage(params);
        }
        SeldetoActivity activity = AppHost.launch(intent);
        // These values are printed, not asserted: this test is a start command rather than a
        // check.
        System.out.println("Loaded URL: " + shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
        System.out.println("Plugin: " + AppHost.plugin(activity));
    }
}
