// Stand-in for Google Play Billing; see README.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
  List<Product> products;

  public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
  public QueryProductDetailsParams setProductList(List<Product> products) { this.products = products; return this; }
  public QueryProductDetailsParams build() { return this; }

  public static class Product {
    String id, type;

    public static Product newBuilder() { return new Product(); }
    public Product setProductId(String id) { this.id = id; return this; }
    public Product setProductType(String type) { this.type = type; return this; }
    /**
     * No checks here, while Play's build throws when the id or type is unset.
     */
    public Product build() { return this; }
  }
}
