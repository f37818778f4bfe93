// Stand-in for the in-app billing library's call result (a response code; 0 = OK, 1 = user cancelled).
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult(responseCode=" + responseCode + ")";
    }
}
