// Stand-in for Google Play Billing; see README. It is made from a line of stubs/products.txt; a
// subscription has one base plan, whose prices are its pricing phases in order.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

public class ProductDetails {
  private final String[] item;
  private final String offer;

  ProductDetails(String[] item) {
    this.item = item;
    offer = Integer.toHexString(Arrays.hashCode(item));
  }

  public String getProductId() { return item[0]; }
  public String getProductType() { return item[1]; }

  public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
    return item[1].equals(BillingClient.ProductType.SUBS) ? List.of(new SubscriptionOfferDetails()) : null;
  }

  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return item[1].equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails() : null;
  }

  public class SubscriptionOfferDetails {
    public String getOfferId() { return null; }
    public String getOfferToken() { return offer; }
    public PricingPhases getPricingPhases() { return new PricingPhases(); }
  }

  public class PricingPhases {
    public List<PricingPhase> getPricingPhaseList() { return Arrays.stream(item, 2, item.length).map(PricingPhase::new).toList(); }
  }

  public record PricingPhase(String getFormattedPrice) {}

  public class OneTimePurchaseOfferDetails {
    public String getFormattedPrice() { return item[2]; }
    public String getOfferToken() { return offer; }
  }
}
