package com.obvario.desktopapp.model;

/**
 * The two-argument constructor leaves voucher, order and courier details null.
 */
public record DocumentMessage(String id, String url, String voucherNos, String orderNames, String courierCompany) {

    /** Convenience constructor for a message without voucher, order or courier details. */
    public DocumentMessage(String id, String url) {
        this(id, url, null, null, null);
    }
}
