// Stand-in for Google Play Billing; see README. It plays the Play Store: it sells what stubs/products.txt
// lists and answers unpaid, the buyer cancelling, unless a test sets it paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BiConsumer;

public class BillingClient {
  public static final class BillingResponseCode {
    public static final int OK = 0, USER_CANCELED = 1;
  }

  public static final class ProductType {
    public static final String INAPP = "inapp", SUBS = "subs";
  }

  private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);
  private static boolean paid;
  private final List<Purchase> owned = new ArrayList<>();
  private PurchasesUpdatedListener listener;
  private boolean ready;

  public static BillingClient newBuilder(Context context) { return new BillingClient(); }
  public BillingClient setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
  public BillingClient enablePendingPurchases(PendingPurchasesParams params) { return this; }
  public BillingClient enableAutoServiceReconnection() { return this; }
  public BillingClient build() { return this; }
  public boolean isReady() { return ready; }
  public void endConnection() { ready = false; }

  /**
   * The stub reports setup finished synchronously and becomes ready at once, while the real client
   * connects to Play asynchronously.
   */
  public void startConnection(BillingClientStateListener state) {
    ready = true;
    state.onBillingSetupFinished(OK);
  }

  public void queryProductDetailsAsync(QueryProductDetailsParams params, BiConsumer<BillingResult, QueryProductDetailsResult> done) {
    List<ProductDetails> found = new ArrayList<>();
    new Scanner(getClass().getResourceAsStream("/products.txt"), "UTF-8").useDelimiter("\n").forEachRemaining(line -> {
      for (var wanted : params.products) if (line.startsWith(wanted.id + ";" + wanted.type + ";")) found.add(new ProductDetails(line.split(";")));
    });
    done.accept(OK, new QueryProductDetailsResult(found));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    // Unless a test sets paid, the stub reports USER_CANCELED at once with no purchase screen,
    // while real Play shows its purchase flow.
    if (!paid) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
    else {
      ProductDetails item = params.products.get(0).details;
      owned.add(new Purchase(Integer.toHexString((params.account + item.getProductId() + owned.size()).hashCode()), item));
      listener.onPurchasesUpdated(OK, owned.subList(owned.size() - 1, owned.size()));
    }
    return OK;
  }

  public void queryPurchasesAsync(QueryPurchasesParams params, BiConsumer<BillingResult, List<Purchase>> done) {
    done.accept(OK, owned.stream().filter(item -> item.details().getProductType().equals(params.type)).toList());
  }
}
