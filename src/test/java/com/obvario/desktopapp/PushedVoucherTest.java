/*
 * Covers jobs pushed over the socket. Each test starts with the paid token and waits until both
 * sides see the socket. The server then adds a job, and the test checks the printed pages, the
 * acknowledgement, the print log entry and the processed-document store. Redelivery covers the
 * duplicate case, and a job without a PDF covers the failing one.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.model.PrintLogEntry;
import com.obvario.desktopapp.service.PrintLogService;
import com.obvario.desktopapp.service.ProcessedDocumentStore;
import com.obvario.desktopapp.service.ProcessingStatusService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static com.obvario.desktopapp.PaidStandIn.PAID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PushedVoucherTest extends AppTestSupport {

    @Test
    void printsLogsAndAcknowledgesAPushedVoucherOnce() throws Exception {
        // 500 jobs printed earlier, oldest first; a new one pushes out only the oldest.
        Files.createDirectories(DATA);
        // Writes 500 ids, earlier-000 to earlier-499. After one more job only earlier-000 is gone,
        // so the store holds 500 ids and drops the oldest first.
        Files.writeString(DATA.resolve("processed-documents.json"), IntStream.range(0, 500)
                .mapToObj(i -> "\"earlier-%03d\"".formatted(i)).collect(Collectors.joining(",", "[", "]")));
        connect();
        String[] id = new String[1];
        // The job is added inside the action so the output folder is listed before anything can
        // print. The array carries the id out of the lambda.
        Path sheets = printed(() -> id[0] = server.addJob(PAID, pdf(2), "Order1001", null, "ACME", "1001", "5551"));
        assertEquals(2, pages(sheets));
        await("the acknowledgement", () -> server.acknowledged().contains(id[0]));
        PrintLogEntry entry = entry(id[0]);
        assertEquals("PRINTED", entry.state());
        assertEquals(2, entry.pages());
        assertEquals("5551", entry.voucherNos());
        ProcessedDocumentStore processed = bean(ProcessedDocumentStore.class);
        assertFalse(processed.hasProcessed("earlier-000"));
        assertTrue(processed.hasProcessed("earlier-001"));

        // Delivered again: acknowledged again, not printed again.
        server.redeliver(id[0]);
        await("the second acknowledgement", () -> server.acknowledged().stream().filter(id[0]::equals).count() == 2);
        // The entry is equal before and after the redelivery, so the job was neither printed nor
        // logged a second time.
        assertEquals(entry, entry(id[0]));
    }

    @Test
    void recordsAnErrorWithoutAcknowledgingWhenThePdfIsMissing() throws Exception {
        connect();
        // The job comes with no PDF, so the program records an ERROR in Recent Activity under the
        // job id and never acknowledges it.
        String id = server.addJob(PAID, null, "Order1002", "777", "ACME", "1002", "777");
        ProcessingStatusService status = bean(ProcessingStatusService.class);
        await("the error", () -> status.getRecentJobs().stream()
                .anyMatch(job -> job.reference().equals(id) && job.state().equals("ERROR")));
        assertFalse(server.acknowledged().contains(id));
    }

    @Test
    void printsABatchPdfWithoutAVoucherNumber() throws Exception {
        connect();
        String[] id = new String[1];
        // Both the order name and the job's last argument are null here, yet the job still prints
        // and is acknowledged.
        printed(() -> id[0] = server.addJob(PAID, pdf(1), null, null, "ACME", "1003", null));
        await("the acknowledgement", () -> server.acknowledged().contains(id[0]));
        assertEquals("PRINTED", entry(id[0]).state());
        assertNull(entry(id[0]).voucherNos());
    }

    private void connect() throws Exception {
        startWithToken(PAID);
        awaitConnection("Connected");
        // The server may see the socket open a moment after the program does.
        await("the socket on the server", () -> server.connected(PAID));
    }

    private PrintLogEntry entry(String id) {
        return bean(PrintLogService.class).getEntries().stream().filter(e -> e.jobId().equals(id)).findFirst().orElseThrow();
    }
}
