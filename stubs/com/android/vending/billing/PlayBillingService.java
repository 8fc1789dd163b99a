/*
 * Answers the billing library's binder calls for product details, buy intents and owned purchases
 * from an in-memory catalog and owned map. It plays the purchase sheet by driving
 * ProxyBillingActivity directly. Unlike Google Play, no sheet reaches a user: it answers
 * USER_CANCELED unless answerNextSheet set another code, and that code is used once.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import com.android.billingclient.api.ProxyBillingActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for Google Play's billing service in the Play Store app, which is not rebuilt: the real Play
 * Billing Library binds to it under Robolectric. It answers from the subscriptions its caller adds and
 * the purchases owned, and plays the purchase sheet, which answers USER_CANCELED (not paid) unless a
 * test's own call says otherwise.
 */
public class PlayBillingService extends Binder {
    private static final String PLAY = "com.android.vending";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;

    private final Application app;
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>(); // product id -> purchase JSON
    private int nextSheetAnswer = USER_CANCELED;
    private String sheetProductId;
    private String sheetAccountId;

    private PlayBillingService(Application app) {
        this.app = app;
    }

    /** Makes the service found and bound as Play's is on a phone. */
    public static PlayBillingService install(Application app) {
        PlayBillingService service = new PlayBillingService(app);
        String action = PLAY + ".billing.InAppBillingService.BIND";
        ComponentName name = new ComponentName(PLAY, PLAY + ".billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
        Intent bind = new Intent(action).setPackage(PLAY).setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
        return service;
    }

    /** A monthly subscription; an intro price, if given, is an extra offer listed before the base offer. */
    public void addSubscription(String id, String title, String price, String introPrice) throws JSONException {
        JSONArray offers = new JSONArray();
        if (introPrice != null) offers.put(offer(id, "intro", introPrice, 2));
        offers.put(offer(id, null, price, 1));
        catalog.put(id, new JSONObject().put("productId", id).put("type", "subs").put("title", title)
                .put("subscriptionOfferDetails", offers));
    }

    /** The next purchase sheet answers this response code; OK pays. */
    public void answerNextSheet(int responseCode) {
        nextSheetAnswer = responseCode;
    }

    /** An offer of one monthly pricing phase: recurrence mode 1 repeats, 2 ends after one cycle. */
    private static JSONObject offer(String id, String offerId, String price, int recurrenceMode) throws JSONException {
        JSONObject phase = new JSONObject().put("formattedPrice", price).put("billingPeriod", "P1M")
                .put("recurrenceMode", recurrenceMode).put("billingCycleCount", recurrenceMode - 1);
        return new JSONObject().put("offerId", offerId).put("offerIdToken", id + ":" + offerId)
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray().put(phase));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(PLAY + ".billing.IInAppBillingService");
        data.readInt(); // api version
        data.readString(); // package
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", OK);
        if (code == 1) { // isBillingSupported(type)
            reply.writeNoException();
            reply.writeInt(OK);
            return true;
        } else if (code == 901) { // product details (type, {ITEM_ID_LIST}, extra)
            data.readString();
            ArrayList<String> details = new ArrayList<>();
            for (String id : bundle(data).getStringArrayList("ITEM_ID_LIST")) {
                if (catalog.containsKey(id)) details.add(catalog.get(id).toString());
            }
            out.putStringArrayList("DETAILS_LIST", details);
        } else if (code == 8) { // buy intent (productId, type, payload, extra)
            sheetProductId = data.readString();
            data.readString();
            data.readString();
            sheetAccountId = bundle(data).getString("accountId");
            if (!catalog.containsKey(sheetProductId)) out.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            out.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(PLAY), PendingIntent.FLAG_IMMUTABLE));
        } else if (code == 11) { // owned purchases (type, continuationToken, extra)
            out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
            out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
            // Every signature is an empty string, unlike Google Play, which signs each purchase
            // data string.
            out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(owned.size(), "")));
        } else {
            return false;
        }
        reply.writeNoException();
        reply.writeInt(1);
        out.writeToParcel(reply, 0);
        return true;
    }

    private static Bundle bundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }

    /** Plays the purchase sheet if the library has started ProxyBillingActivity. */
    public void playSheet() throws JSONException {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null || !new ComponentName(app, ProxyBillingActivity.class).equals(started.getComponent())) return;
        ActivityController<ProxyBillingActivity> sheet = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup();
        Intent result = new Intent().putExtra("RESPONSE_CODE", nextSheetAnswer);
        if (nextSheetAnswer == OK) {
            String purchase = new JSONObject().put("productId", sheetProductId).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("obfuscatedAccountId", sheetAccountId).toString();
            owned.put(sheetProductId, purchase);
            result.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(purchase)))
                    .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("")));
        }
        int request = shadowOf(sheet.get()).getLastIntentSenderRequest().requestCode;
        shadowOf(sheet.get()).callOnActivityResult(request, nextSheetAnswer == OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        sheet.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        nextSheetAnswer = USER_CANCELED;
    }
}
