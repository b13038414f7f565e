package com.obvario.desktopapp.model;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.time.Instant;

/**
 * Describes a print job as recorded in the print log.
 *
 * <p>{@code voucherNos} is aliased to also accept the
 * {@code voucherNo} / {@code label} keys.</p>
 */
public record PrintLogEntry(
        String jobId,
        @JsonAlias({"label", "voucherNo"}) String voucherNos,
        String orderNames,
        String courierCompany,
        int pages,
        Instant printedAt,
        String fileName,
        String state,
        String details
) {
}
