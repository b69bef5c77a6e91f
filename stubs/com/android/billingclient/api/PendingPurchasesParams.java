// Stand-in for Google Play Billing; see README.
package com.android.billingclient.api;

public class PendingPurchasesParams {
  public static PendingPurchasesParams newBuilder() { return new PendingPurchasesParams(); }
  public PendingPurchasesParams enableOneTimeProducts() { return this; }
  public PendingPurchasesParams build() { return this; }
}
