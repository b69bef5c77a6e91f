// Stand-in for Google Play Billing; see README.
package com.android.billingclient.api;

public record BillingResult(int getResponseCode) {}
