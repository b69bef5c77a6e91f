// Stand-in for Google Play Billing; see README.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
  String account;
  List<ProductDetailsParams> products;

  public static BillingFlowParams newBuilder() { return new BillingFlowParams(); }
  public BillingFlowParams setObfuscatedAccountId(String account) { this.account = account; return this; }
  public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> products) { this.products = products; return this; }
  public BillingFlowParams build() { return this; }

  public static class ProductDetailsParams {
    ProductDetails details;

    public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
    public ProductDetailsParams setProductDetails(ProductDetails details) { this.details = details; return this; }
    /**
     * The offer token is dropped here, while Play's builder keeps it to choose the offer.
     */
    public ProductDetailsParams setOfferToken(String offer) { return this; }
    public ProductDetailsParams build() { return this; }
  }
}
