/*
 * Runs the game's billing under Robolectric, with BillingServiceStandIn bound as the store, the
 * game started from its launcher intent, and native calls recorded by ShadowExigua. IabHelper
 * posts its work to the main looper, so each step is followed by idle(). The test store never
 * finishes a purchase, so tests deliver the buy screen's result themselves through
 * callOnActivityResult. Purchases are signed with an RSA key pair made once per run, and
 * trustedManager puts in a manager that accepts that key in place of the game's own.
 */
package com.dramevel.exigua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.dramevel.exigua.util.IabManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExigua.class)
public class BillingTest {
    static final String[] KEYS = { "gem", "sword" };
    /**
     * Created by the first test and reused by the rest in the same JVM, so trustedManager and sign
     * always use matching keys.
     */
    static KeyPair s_Keys;

    Application m_App;
    BillingServiceStandIn m_Store;
    ActivityController<Exigua> m_Controller;
    Exigua m_Game;

    @Before
    public void startGame() throws Exception {
        if (s_Keys == null) {
            s_Keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // ShadowExigua's lists are static and would otherwise carry calls over from the previous
        // test.
        ShadowExigua.clear();
        m_App = RuntimeEnvironment.getApplication();
        m_Store = new BillingServiceStandIn(m_App);
        // Bound before launch so that the game's bind request is answered by this test store.
        bindStore(m_Store);
        m_Controller = ExiguaTest.launch();
        m_Game = m_Controller.get();
    }

    void bindStore(BillingServiceStandIn store) {
        shadowOf(m_App).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    static void idle() {
        // Runs what is queued on the main looper, including IabHelper's posted queries and
        // purchase launches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String purchaseData(String sku, String payload) {
        return "{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t-" + sku + "\"}";
    }

    static String sign(String data) throws Exception {
        // Uses the same algorithm as IabHelper.verifyPurchase, with the standard Base64 encoding
        // that it decodes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(s_Keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    // Behind the purchase check: a manager that trusts the test's own key, set up as Exigua sets up its own.
    IabManager trustedManager() {
        IabManager manager = new IabManager(m_Game, Base64.getEncoder().encodeToString(s_Keys.getPublic().getEncoded()));
        manager.addPurchaseItemInfo("gem", "exigua_5_6", 1);
        manager.addPurchaseItemInfo("sword", "exigua_7_8_9", 1);
        // Passes the game's pl, the value the verified-purchase test later uses as the developer
        // payload.
        manager.setDPL(m_Game.pl);
        // Uses the game's own listeners, so results still reach the native side through Exigua.
        manager.setup(m_Game.m_InventorySetupListener, m_Game.m_ConsumeListener);
        m_Game.m_IabManager = manager;
        idle();
        return manager;
    }

    // Buys "gem" with request code 5 and answers the buy screen with a purchase signed by the test's key.
    void buyGem(String payload) throws Exception {
        Exigua.onClickPurchase("gem", 5);
        idle();
        assertEquals(5, shadowOf(m_Game).getLastIntentSenderRequest().requestCode);
        String data = purchaseData("exigua_5_6", payload);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
        // Plays the buy screen returning: code 0, with data signed by the test key, under request
        // code 5.
        shadowOf(m_Game).callOnActivityResult(5, Activity.RESULT_OK, result);
    }

    boolean created() {
        // Reads Exigua's m_bCreate by reflection. The tests expect it true after a normal setup
        // and false after a refused bind or a failed query.
        return ReflectionHelpers.getField(m_Game, "m_bCreate");
    }

    @Test
    public void notifyItemListSetsUpBilling() {
        Exigua.notifyItemList(KEYS);
        idle();
        assertTrue(created());
        assertEquals("exigua_7_8_9", m_Game.m_IabManager.getName("sword"));
        // The test store owns nothing yet, so neither sku is in the inventory.
        assertNull(m_Game.m_IabManager.getInventory().getPurchase("exigua_5_6"));
        assertNull(m_Game.m_IabManager.getInventory().getPurchase("exigua_7_8_9"));
        assertTrue(ShadowLog.getLogsForTag(Exigua.TAG).isEmpty());
    }

    @Test
    public void cancelledPurchaseTellsTheGame() {
        Exigua.notifyItemList(KEYS);
        idle();
        Exigua.onClickPurchase("gem", 5);
        idle();
        ShadowActivity.IntentSenderRequest request = shadowOf(m_Game).getLastIntentSenderRequest();
        assertEquals(5, request.requestCode);
        // Request code 6 is not the 5 used at launch, so the helper ignores it and keeps the
        // listener for the real result below.
        assertFalse(m_Game.m_IabManager.handleActivityResult(6, Activity.RESULT_CANCELED, null));
        shadowOf(m_Game).callOnActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("/2"), ShadowExigua.purchases);
    }

    @Test
    public void shippedKeyVerifiesNoPurchase() throws Exception {
        Exigua.notifyItemList(KEYS);
        idle();
        // Without trustedManager the game's own key checks the purchase. That key did not sign
        // this test data, so even the game's own payload is refused with state 7.
        buyGem(m_Game.pl);
        assertEquals(List.of("/7"), ShadowExigua.purchases);
        assertNull(m_Game.m_IabManager.getInventory().getPurchase("exigua_5_6"));
    }

    @Test
    public void purchaseBeforeSetupShowsAlert() {
        Exigua.onClickPurchase("gem", 5);
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("network connection is unstable"));
        assertNull(shadowOf(m_Game).getLastIntentSenderRequest());
    }

    @Test
    public void verifiedPurchaseIsOwnedAndRestoredNotBoughtAgain() throws Exception {
        IabManager manager = trustedManager();
        buyGem(m_Game.pl);
        assertEquals(List.of("gem/0"), ShadowExigua.purchases);
        assertNotNull(manager.getInventory().getPurchase("exigua_5_6"));

        ShadowActivity.IntentSenderRequest bought = shadowOf(m_Game).getLastIntentSenderRequest();
        Exigua.onClickPurchase("gem", 5);
        idle();
        // The test store still owns nothing, so no store code 7 stops this second purchase. The
        // game skips the launch and instead sends an update with gem owned and sword not.
        assertSame(bought, shadowOf(m_Game).getLastIntentSenderRequest());
        assertArrayEquals(new String[] { "gem", null }, ShadowExigua.prePurchaseUpdates.get(0));
    }

    @Test
    public void wrongPayloadIsRefused() throws Exception {
        IabManager manager = trustedManager();
        buyGem("someone else's payload");
        // The signature is valid under the trusted key, so this refusal comes from the payload not
        // matching.
        assertEquals(List.of("/7"), ShadowExigua.purchases);
        assertNull(manager.getInventory().getPurchase("exigua_5_6"));
    }

    @Test
    public void restoresOnlyVerifiedOwnedItems() throws Exception {
        String sword = purchaseData("exigua_7_8_9", "");
        m_Store.addPurchase(sword, sign(sword));
        String gem = purchaseData("exigua_5_6", "");
        // The gem gets the sword's signature, so queryPurchases drops it and only the sword is
        // restored.
        m_Store.addPurchase(gem, sign(sword));
        trustedManager();
        Exigua.onClickPrePurchaseUpdate();
        assertArrayEquals(new String[] { null, "sword" }, ShadowExigua.prePurchaseUpdates.get(0));
    }

    @Test
    public void quitUnbindsBillingService() {
        Exigua.notifyItemList(KEYS);
        idle();
        m_Controller.pause().stop().destroy();
        // Destroying the activity unbinds exactly one connection and drops the manager.
        assertEquals(1, shadowOf(m_App).getUnboundServiceConnections().size());
        assertNull(m_Game.m_IabManager);
    }

    @Test
    public void billingErrorPaths() throws Exception {
        // counts that differ are logged
        Exigua.notifyItemList(new String[] { "gem" });
        idle();
        assertEquals("Item mismatch", ShadowLog.getLogsForTag(Exigua.TAG).get(0).msg);

        // a refused bind leaves billing not created, and a purchase then fails without a crash
        shadowOf(m_App).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // A fresh launch, so the refused bind applies to a new setup.
        m_Game = ExiguaTest.launch().get();
        Exigua.notifyItemList(KEYS);
        idle();
        assertFalse(created());
        Exigua.onClickPurchase("gem", 5);
        idle();
        assertEquals(List.of("/8"), ShadowExigua.purchases);
    }

    @Test
    public void failedInventoryQueryDropsTheManager() {
        // This store answers the owned-items query with error 6. The inventory query then fails,
        // and the manager is dropped and unbound.
        bindStore(new BillingServiceStandIn(m_App) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle error = new Bundle();
                error.putInt("RESPONSE_CODE", 6);
                return error;
            }
        });
        Exigua.notifyItemList(KEYS);
        idle();
        assertFalse(created());
        assertNull(m_Game.m_IabManager);
        assertEquals(1, shadowOf(m_App).getUnboundServiceConnections().size());
    }
}
