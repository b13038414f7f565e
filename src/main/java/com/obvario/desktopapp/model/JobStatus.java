/*
 * Immutable snapshot of one job's reference, courier, state, details and time.
 */
package com.obvario.desktopapp.model;

import java.time.Instant;

public record JobStatus(String reference, String courierCompany, String state, String details, Instant timestamp) {
}
