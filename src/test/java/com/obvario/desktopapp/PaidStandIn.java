package com.obvario.desktopapp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.ServerStandIn;

/** The server stand-in with the desktop printing plan given to the shop of PAID, as only a test may give it. */
class PaidStandIn extends ServerStandIn {

    static final String PAID = "paid-token";
    static final String UNPAID = "unpaid-token";

    final Set<String> paid = ConcurrentHashMap.newKeySet();

    PaidStandIn() {
        super(Map.of(PAID, "Paid Shop", UNPAID, "Unpaid Shop"), null, null);
        paid.add(PAID);
    }

    @Override
    protected boolean hasDesktopPlan(String token) {
        return paid.contains(token);
    }
}
