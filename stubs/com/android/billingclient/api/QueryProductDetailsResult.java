// Stand-in for Google Play Billing; see README.
package com.android.billingclient.api;

import java.util.List;

public record QueryProductDetailsResult(List<ProductDetails> getProductDetailsList) {}
