/*
 * Starts MainActivity under Robolectric, posts Capacitor bridge messages to the MareBilling plugin
 * through the web view's androidBridge JavaScript interface, and reads each reply from the
 * JavaScript the bridge later evaluates in that web view. Every test calls start first, because
 * start sets the billing stub's static paid flag and fills the app and web fields that all helpers
 * use. post numbers calls from the per-test counter and returns at once, while answer pumps the
 * main looper until a reply with that id shows up, so an id posted early, such as a listener's,
 * can be read after later calls.
 */
package com.solvono.mare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Starts MainActivity as Android does and calls MareBilling as the app's web side does.
@RunWith(RobolectricTestRunner.class)
public class MareTest {
  /**
   * The catalog test expects only moedas_100 and mare_plus back, and buying nada is expected to
   * fail with the update-prices message.
   */
  private static final String CATALOG = "{'products':[{'id':'moedas_100','type':'inapp'},{'id':'mare_plus','type':'subs'},{'id':'nada','type':'inapp'}]}";
  /**
   * Sixty-four lowercase hex characters as the account id; callers append the product id and the
   * closing brace, while the short uppercase '0A' in the unpaid test is rejected.
   */
  private static final String ACCOUNT = "{'accountId':'" + "0a".repeat(32) + "','product':";
  /**
   * Tests mask the requested visible types with this, so 0 means both bar kinds are hidden and
   * BARS means both are shown.
   */
  private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
  private ActivityController<MainActivity> app;
  private WebView web;
  private int calls;

  // Only tests set the billing stand-in paid.
  private void start(boolean paid) throws Exception {
    var field = BillingClient.class.getDeclaredField("paid");
    field.setAccessible(true);
    field.set(null, paid);
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup drives the activity through creation to resumed, so the bridge and its web view exist
    // when the next line reads them.
    app = Robolectric.buildActivity(MainActivity.class).setup();
    web = app.get().getBridge().getWebView();
  }

  /**
   * Every apostrophe becomes a double quote, so values written through this must not contain an
   * apostrophe.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }

  private String post(String method, String options) {
    // Pre-increment gives c1, c2 and so on, unique within one test.
    String id = "c" + ++calls;
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge"))
      .postMessage(json("{'callbackId':'" + id + "','pluginId':'MareBilling','methodName':'" + method + "','options':" + options + "}"));
    return id;
  }

  // Runs the main looper until the web view is handed an answer to the call.
  private JSONObject answer(String id) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (int i = 0; i < 1000; i++) {
      if (main.isIdle()) Thread.sleep(10);
      else main.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
        // Takes the text from after the first '(' up to the final character, assuming the script
        // is one call whose only argument is the reply JSON.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
      }
    }
    throw new AssertionError("No answer to " + id);
  }

  private JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }

  private String error(String method, String options) throws Exception {
    // Throws JSONException when the reply carries no error, which fails the test.
    return call(method, options).getJSONObject("error").getString("message");
  }

  private JSONArray purchases(JSONObject answer) throws Exception {
    return answer.getJSONObject("data").getJSONArray("purchases");
  }

  private WindowInsetsController bars() {
    return app.get().getWindow().getInsetsController();
  }

  @Test
  public void startLoadsThePageWithMareBillingAndHidesTheBars() throws Exception {
    start(false);
    assertNotNull(app.get().getBridge().getPlugin("MareBilling"));
    assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
    assertEquals(0, bars().getRequestedVisibleTypes() & BARS);
  }

  @Test
  public void regainingFocusHidesTheBarsAgain() throws Exception {
    start(false);
    bars().show(BARS);
    assertEquals(BARS, bars().getRequestedVisibleTypes() & BARS);
    app.get().onWindowFocusChanged(true);
    assertEquals(0, bars().getRequestedVisibleTypes() & BARS);
  }

  @Test
  public void catalogListsWhatTheStoreSellsAtTheRegularPrice() throws Exception {
    start(false);
    JSONArray rows = call("catalog", CATALOG).getJSONObject("data").getJSONArray("products");
    // Offer tokens differ between products, so they are removed and compared first, leaving only
    // id and price for the exact match below.
    assertNotEquals(rows.getJSONObject(0).remove("offer"), rows.getJSONObject(1).remove("offer"));
    assertEquals(json("[{'id':'moedas_100','price':'R$ 4,90'},{'id':'mare_plus','price':'R$ 9,90'}]"), rows.toString());
    assertEquals("Catálogo inválido.", error("catalog", "{}"));
  }

  @Test
  public void unpaidPurchaseIsCancelledAndBadOnesAreRejected() throws Exception {
    start(false);
    call("catalog", CATALOG);
    assertEquals("Compra cancelada.", error("purchase", ACCOUNT + "'moedas_100'}"));
    // A short uppercase account id is rejected before any billing flow starts.
    assertEquals("Entre na conta antes de comprar.", error("purchase", "{'accountId':'0A','product':'moedas_100'}"));
    assertEquals("Atualize os preços antes de comprar.", error("purchase", ACCOUNT + "'nada'}"));
    // The cancelled attempt must leave nothing to restore.
    assertEquals(0, purchases(call("restore", "{}")).length());
  }

  @Test
  public void paidPurchaseResolvesReachesListenersAndIsRestored() throws Exception {
    start(true);
    // The listener's reply comes later, when the purchase event is sent on this same callback id.
    String listener = post("addListener", "{'eventName':'purchasesUpdated'}");
    call("catalog", CATALOG);
    JSONArray bought = purchases(call("purchase", ACCOUNT + "'mare_plus'}"));
    assertEquals(bought.toString(), purchases(answer(listener)).toString());
    assertEquals(bought.toString(), purchases(call("restore", "{}")).toString());
    // The token is generated, so it is only checked to exist and removed before the exact
    // comparison.
    assertNotNull(bought.getJSONObject(0).remove("token"));
    assertEquals(json("[{'products':['mare_plus'],'pending':false}]"), bought.toString());
  }

  @Test
  public void closingTheAppEndsTheBillingConnection() throws Exception {
    start(false);
    call("catalog", CATALOG);
    // Reads the plugin's private billing field so the test can see whether its connection is
    // ready.
    var field = MareBillingPlugin.class.getDeclaredField("billing");
    field.setAccessible(true);
    BillingClient billing = (BillingClient) field.get(app.get().getBridge().getPlugin("MareBilling").getInstance());
    assertTrue(billing.isReady());
    // Destroying the activity is expected to end the connection, which in the billing stub clears
    // ready.
    app.destroy();
    assertFalse(billing.isReady());
  }
}
