// Stand-in for Google Play Billing; see README.
package com.android.billingclient.api;

import java.util.List;

public record Purchase(String getPurchaseToken, ProductDetails details) {
  public static final class PurchaseState {
    public static final int PURCHASED = 1;
  }

  public List<String> getProducts() { return List.of(details.getProductId()); }
  /**
   * Always PURCHASED, while Play can also report pending.
   */
  public int getPurchaseState() { return PurchaseState.PURCHASED; }
}
