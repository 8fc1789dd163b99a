/*
 * Checks that the activity starts on its local page with the MDRBilling plugin. It also checks
 * that, with no PlayBillingService installed, billing reports itself unavailable.
 */
package com.dralavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBillingPluginOnTheAppPage() {
        MainActivity activity = Example.start();
        assertNotNull(activity.getBridge().getPlugin("MDRBilling"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("Dralavex", activity.getString(R.string.app_name));
    }

    @Test
    public void withoutPlayBillingIsUnavailable() throws Exception {
        MainActivity activity = Example.start();
        // A null play means no billing service is bound and no purchase sheet is played.
        JSONObject available = Example.call(activity, null, "isAvailable", "{}");
        assertFalse(available.getJSONObject("data").getBoolean("available"));
        JSONObject list = Example.call(activity, null, "listProducts", "{productIds: ['pro']}");
        assertFalse(list.getBoolean("success"));
        // listProducts fails as a whole, with success false, rather than returning an empty list.
        assertEquals("Google Play billing is unavailable on this device", list.getJSONObject("error").getString("message"));
    }
}
