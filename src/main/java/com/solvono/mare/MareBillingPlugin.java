/*
 * Exposes Google Play Billing to the web layer through catalog, purchase and restore calls, and
 * broadcasts purchase updates as purchasesUpdated events. Every call first goes through ready,
 * which connects the client when it is not already connected. catalog must succeed before
 * purchase, because it fills the products map that purchase looks up by product id. A purchase
 * keeps its PluginCall in buying until onPurchasesUpdated settles it. That same callback also
 * notifies listeners of each update.
 */
package com.solvono.mare;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "MareBilling")
public class MareBillingPlugin extends Plugin implements PurchasesUpdatedListener {
  /**
   * Created once in load and closed in handleOnDestroy.
   */
  private BillingClient billing;
  /**
   * Product details from the latest successful catalog reply, keyed by product id.
   */
  private final Map<String, ProductDetails> products = new HashMap<>();
  /**
   * The purchase call waiting for onPurchasesUpdated; while it is set, a new purchase is rejected.
   */
  private PluginCall buying;

  @Override
  public void load() {
    // Pending purchases are enabled for one-time products, which is why serialize reports a
    // pending flag.
    billing = BillingClient.newBuilder(getContext())
      .setListener(this)
      .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .enableAutoServiceReconnection()
      .build();
  }

  /**
   * Runs action at once when connected; otherwise it connects first and runs action only on an OK
   * setup, rejecting the call on any other code.
   */
  private void ready(PluginCall call, Runnable action) {
    if (billing.isReady()) {
      action.run();
      return;
    }
    billing.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) action.run();
        else call.reject("Google Play indisponível. Instale pela faixa de testes da loja.");
      }

      @Override
      public void onBillingServiceDisconnected() {}
    });
  }

  /**
   * Maps each purchase to its token, product ids and a pending flag; a null list gives an empty
   * array.
   */
  private JSArray serialize(List<Purchase> items) {
    JSArray out = new JSArray();
    if (items == null) return out;
    for (Purchase item : items) {
      JSObject row = new JSObject();
      row.put("token", item.getPurchaseToken());
      row.put("products", new JSArray(item.getProducts()));
      // Any state other than PURCHASED, such as PENDING, counts as pending.
      row.put("pending", item.getPurchaseState() != Purchase.PurchaseState.PURCHASED);
      out.put(row);
    }
    return out;
  }

  @PluginMethod
  public void catalog(PluginCall call) {
    ready(call, () -> {
      try {
        // Expects an array of objects with id and type strings; a missing array or field throws
        // and is rejected as an invalid catalog.
        JSArray requested = call.getArray("products");
        List<QueryProductDetailsParams.Product> query = new ArrayList<>();
        for (int i = 0; i < requested.length(); i++) {
          var item = requested.getJSONObject(i);
          query.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(item.getString("id"))
            .setProductType(item.getString("type"))
            .build());
        }
        billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(query).build(), (result, response) -> {
          if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            call.reject("Preços Google Play indisponíveis.");
            return;
          }
          JSArray out = new JSArray();
          // The cache is cleared only after an OK reply, so a failed refresh keeps the earlier
          // details.
          products.clear();
          // Each returned product is cached before the offer checks, so a product skipped from the
          // reply for lacking an offer can still be found by purchase.
          for (var item : response.getProductDetailsList()) {
            products.put(item.getProductId(), item);
            JSObject row = new JSObject();
            row.put("id", item.getProductId());
            if (item.getProductType().equals(BillingClient.ProductType.SUBS)) {
              var offers = item.getSubscriptionOfferDetails();
              if (offers == null || offers.isEmpty()) continue;
              // The base plan is the offer without an offer id.
              ProductDetails.SubscriptionOfferDetails base = null;
              for (var offer : offers) {
                if (offer.getOfferId() == null) {
                  base = offer;
                  break;
                }
              }
              if (base == null) continue;
              row.put("offer", base.getOfferToken());
              // The last pricing phase is the recurring price: for a free trial followed by a
              // monthly price, the trial comes first, so the monthly price is shown.
              var phases = base.getPricingPhases().getPricingPhaseList();
              row.put("price", phases.get(phases.size() - 1).getFormattedPrice());
            } else {
              var offer = item.getOneTimePurchaseOfferDetails();
              if (offer == null) continue;
              row.put("price", offer.getFormattedPrice());
              row.put("offer", offer.getOfferToken());
            }
            out.put(row);
          }
          JSObject reply = new JSObject();
          reply.put("products", out);
          call.resolve(reply);
        });
      } catch (Exception error) {
        call.reject("Catálogo inválido.");
      }
    });
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    if (buying != null) {
      call.reject("Já existe uma compra aberta.");
      return;
    }
    // The account id must be exactly 64 lowercase hex characters; anything else, including the
    // empty default, is rejected before Play is contacted.
    final String account = call.getString("accountId", "");
    if (!account.matches("[a-f0-9]{64}")) {
      call.reject("Entre na conta antes de comprar.");
      return;
    }
    ProductDetails item = products.get(call.getString("product"));
    if (item == null) {
      call.reject("Atualize os preços antes de comprar.");
      return;
    }
    // The billing flow is launched on the UI thread, after the connection is ready.
    ready(call, () -> getActivity().runOnUiThread(() -> {
      var detail = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(item);
      String offer = call.getString("offer", "");
      // With an empty offer, no token is set; subscriptions need the offer token returned by
      // catalog.
      if (!offer.isEmpty()) detail.setOfferToken(offer);
      // Set before launching so that the update from the flow finds the call; it is cleared again
      // if the launch fails.
      buying = call;
      BillingResult result = billing.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder()
        .setObfuscatedAccountId(account)
        .setProductDetailsParamsList(Collections.singletonList(detail.build()))
        .build());
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
        buying = null;
        call.reject("Não foi possível abrir a compra no Google Play.");
      }
    }));
  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    JSObject out = new JSObject();
    out.put("purchases", serialize(purchases));
    // An update with no open purchase call is only broadcast.
    if (buying != null) {
      PluginCall call = buying;
      buying = null;
      // Only OK resolves; a user cancel and all other codes reject, each with its own message.
      if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) call.resolve(out);
      else call.reject(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
        ? "Compra cancelada."
        : "Compra indisponível. Use Restaurar para tentar novamente.");
    }
    // Listeners receive every update, including the one that just settled buying.
    notifyListeners("purchasesUpdated", out);
  }

  @PluginMethod
  public void restore(PluginCall call) {
    ready(call, () -> {
      // In-app purchases are queried first and subscriptions second; the second query starts only
      // after the first succeeds, and a failure in either rejects the whole call.
      List<Purchase> all = Collections.synchronizedList(new ArrayList<>());
      billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, items) -> {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
          call.reject("Não foi possível consultar as compras.");
          return;
        }
        all.addAll(items);
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (second, list) -> {
          if (second.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            call.reject("Não foi possível consultar as assinaturas.");
            return;
          }
          all.addAll(list);
          JSObject reply = new JSObject();
          reply.put("purchases", serialize(all));
          call.resolve(reply);
        });
      });
    });
  }

  @Override
  protected void handleOnDestroy() {
    // billing is null only if load never ran.
    if (billing != null) billing.endConnection();
  }
}
