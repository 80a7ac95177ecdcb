// Stand-in for the Play billing library, which is not served here: only the members the app
// calls. It connects, owns no purchase and answers every purchase request as unavailable, so
// premium stays off; only a test may hand the app a Purchase through its listener.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * b() is the purchase's JSON, c() its state (1 purchased, 2 pending), d() its token, f() its
 * products and g() whether it was acknowledged.
 */
public class Purchase {
    static final Map<String, Purchase> byToken = new ConcurrentHashMap<>();

    private final String product;
    private final int state;
    private final String token;
    boolean acknowledged;

    /**
     * Registers itself by token for BillingClient.a(); the Play library instead builds a Purchase
     * from the purchase JSON and a signature.
     */
    public Purchase(String product, int state, String token) {
        this.product = product;
        this.state = state;
        this.token = token;
        byToken.put(token, this);
    }

    public String b() {
        return "{\"productId\":\"" + product + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token + "\"}";
    }

    public int c() {
        return state;
    }

    public String d() {
        return token;
    }

    public List<String> f() {
        return Collections.singletonList(product);
    }

    public boolean g() {
        return acknowledged;
    }
}
