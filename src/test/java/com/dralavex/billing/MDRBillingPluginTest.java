/*
 * Exercises the MDRBilling plugin through the bridge against a PlayBillingService holding two
 * subscriptions. Only team has an intro price. Each test gets a fresh service and activity from
 * start(), so owned purchases never carry over between tests.
 */
package com.dralavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.vending.billing.PlayBillingService;
import com.dralavex.app.Example;
import com.dralavex.app.MainActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDRBillingPluginTest {
    private PlayBillingService play;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        play = PlayBillingService.install(RuntimeEnvironment.getApplication());
        play.addSubscription("pro", "Pro", "$4.99", null);
        play.addSubscription("team", "Team", "$9.99", "$0.99");
        activity = Example.start();
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject reply = Example.call(activity, play, method, options);
        // The whole reply is the failure message, so a failed call shows its error.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // Gives null when the reply has no data, as finishTransaction's does.
        return reply.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        return Example.call(activity, play, method, options).getJSONObject("error").getString("message");
    }

    @Test
    public void listsSubscriptionsAtTheirRecurringPrice() throws Exception {
        assertTrue(data("isAvailable", "{}").getBoolean("available"));
        // 'gone' is absent from the catalog and is dropped. team is listed at its base $9.99, not
        // its $0.99 intro offer.
        assertEquals("[{\"id\":\"pro\",\"title\":\"Pro\",\"price\":\"$4.99\"},{\"id\":\"team\",\"title\":\"Team\",\"price\":\"$9.99\"}]",
                data("listProducts", "{productIds: ['pro', 'team', 'gone']}").getJSONArray("products").toString());
        // An empty id list succeeds with an empty array.
        assertEquals(0, data("listProducts", "{productIds: []}").getJSONArray("products").length());
    }

    @Test
    public void purchaseRejectsWhatCannotBeBought() throws Exception {
        assertEquals("productId is required", error("purchase", "{accountId: 'a1'}"));
        assertEquals("accountId is required", error("purchase", "{productId: 'pro'}"));
        assertEquals("gone is not available in this store", error("purchase", "{productId: 'gone', accountId: 'a1'}"));
    }

    @Test
    public void purchaseIsCancelledUntilPaidThenRestored() throws Exception {
        // The sheet answers USER_CANCELED by default, which comes back as a successful reply with
        // cancelled true.
        assertTrue(data("purchase", "{productId: 'team', accountId: 'a1'}").getBoolean("cancelled"));
        // Applies to the next sheet only; the answer then reverts to cancelled.
        play.answerNextSheet(BillingResponseCode.OK); // paid
        JSONObject paid = data("purchase", "{productId: 'team', accountId: 'a1'}");
        assertEquals("team", paid.getString("productId"));
        assertEquals(paid.toString(), data("restore", "{}").getJSONArray("purchases").get(0).toString());
        play.answerNextSheet(BillingResponseCode.ITEM_ALREADY_OWNED);
        // An already-owned answer returns the same purchase, token included, that was paid for
        // earlier.
        assertEquals(paid.toString(), data("purchase", "{productId: 'team', accountId: 'a1'}").toString());
        assertEquals(null, data("finishTransaction", "{}"));
    }
}
