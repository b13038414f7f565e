/*
 * Covers polling of the failover endpoint. A job queued on the server before the program starts is
 * printed and acknowledged when polled. A plan refusal found by polling stops the connection for
 * good.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.service.ProcessingStatusService;
import com.obvario.desktopapp.service.RemoteDocumentService;

import org.junit.jupiter.api.Test;

import static com.obvario.desktopapp.PaidStandIn.PAID;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FailoverPollingTest extends AppTestSupport {

    @Test
    void printsAndAcknowledgesAJobQueuedWhileNoSocketWasOpen() throws Exception {
        // The job is added before the context starts, so no socket is open when it is queued.
        String id = server.addJob(PAID, pdf(1), "Order2001", "888", "ACME", "2001", "888");
        startWithToken(PAID);
        printed(() -> {
            bean(RemoteDocumentService.class).pollFailoverEndpoint();
            return null;
        });
        await("the acknowledgement", () -> server.acknowledged().contains(id));
    }

    @Test
    void stopsAndDisconnectsWhenThePlanIsRefused() throws Exception {
        startWithToken(PAID);
        ProcessingStatusService status = bean(ProcessingStatusService.class);
        awaitConnection("Connected");
        // Removing the token from the paid set makes the server refuse the plan. The finally block
        // adds it back because every test in the class shares the static server.
        server.paid.remove(PAID);
        try {
            RemoteDocumentService remote = bean(RemoteDocumentService.class);
            remote.pollFailoverEndpoint();
            assertEquals("Stopped", status.getConnectionStatus());
            awaitActivity("Desktop printing is part of the \"Basic Plan + Desktop Printing App\".");
            // Stopped for good: the scheduled check does not connect again.
            remote.ensureWebSocketConnection();
            assertEquals("Stopped", status.getConnectionStatus());
        } finally {
            server.paid.add(PAID);
        }
    }
}
