/*
 * Covers the print log. Entries are written straight into print-log.json before the context
 * starts, so startup must read and trim them. New records must then replace an earlier outcome of
 * the same job. The second test drives the Print Log page: it filters the table through the search
 * field, selects the shown rows and prints them again, reading the answer from the page's feedback
 * label.
 */
package com.obvario.desktopapp;

import com.obvario.desktopapp.model.JobStatus;
import com.obvario.desktopapp.model.PrintLogEntry;
import com.obvario.desktopapp.service.PrintLogService;
import com.obvario.desktopapp.service.ProcessingStatusService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PrintLogTest extends AppTestSupport {

    private static final Path LOG = DATA.resolve("print-log");

    @Test
    void keepsTwoWeeksNewestFirstAndOneOutcomeAJob() throws Exception {
        Path expiredPdf = logEntries();
        PrintLogService printLog = bean(PrintLogService.class);
        // Startup alone trims the log: the entry 15 days old is dropped and its PDF deleted, while
        // the entry one day old stays.
        assertEquals(List.of("kept"), jobIds(printLog));
        assertFalse(Files.exists(expiredPdf));

        // Two records under the same job id leave one entry that holds the later outcome, and it
        // is placed before the older entry.
        printLog.record("newest", "5551", "Order1001", "ACME", pdfFile(1), "FAILED", "jammed");
        printLog.record("newest", "5551", "Order1001", "ACME", pdfFile(1), "PRINTED", "PDF");
        assertEquals(List.of("newest", "kept"), jobIds(printLog));
        assertEquals("PRINTED", printLog.getEntries().get(0).state());
    }

    @Test
    void searchesAndPrintsAgainFromThePage() throws Exception {
        logEntries();
        bean(PrintLogService.class).record("newest", "5551", "Order1001", "ACME", pdfFile(1), "PRINTED", "PDF");
        Parent root = createContent();
        show(root, "Print Log");
        TableView<?> table = find(root, TableView.class, any -> true);
        // The voucher number finds only the new entry. The lowercase "order900" and "speedy" still
        // match the stored "Order900" and "SPEEDY", so the search ignores case.
        assertEquals(List.of("newest"), search(root, table, "5551"));
        assertEquals(List.of("kept"), search(root, table, "order900"));
        assertEquals(List.of("kept"), search(root, table, "speedy"));
        assertEquals(List.of("kept"), search(root, table, "BATCH"));
        // An empty query shows every entry again, newest first.
        assertEquals(List.of("newest", "kept"), search(root, table, ""));

        // Sent oldest first, so the newest activity is the newer print.
        assertEquals("Sent to the printer.", printAgain(root, table, 2));
        assertEquals(List.of("Order1001", "Order900"), bean(ProcessingStatusService.class).getRecentJobs().stream()
                .filter(job -> job.state().equals("REPRINTED")).map(JobStatus::reference).toList());

        // Deleting the kept entry's PDF makes its reprint fail. The search then leaves only that
        // entry shown, so it is the only one selected.
        Files.delete(LOG.resolve("kept.pdf"));
        search(root, table, "batch");
        assertEquals("Printing failed: The PDF of this print is no longer kept", printAgain(root, table, 1));
    }

    /** A log with an entry of yesterday and one of 15 days ago; returns the older one's PDF. */
    private Path logEntries() throws Exception {
        Files.createDirectories(LOG);
        Files.copy(pdfFile(1), LOG.resolve("kept.pdf"));
        Files.copy(pdfFile(1), LOG.resolve("expired.pdf"));
        // Builds two entries, one aged one day and one aged fifteen days from now, each pointing
        // through fileName at the PDF copied above.
        Files.writeString(LOG.resolve("print-log.json"), "[" + entry("kept", Duration.ofDays(1)) + ","
                + entry("expired", Duration.ofDays(15)) + "]");
        start();
        return LOG.resolve("expired.pdf");
    }

    private static String entry(String id, Duration age) {
        return """
                {"jobId":"%s","voucherNos":null,"orderNames":"Order900","courierCompany":"SPEEDY","pages":1,
                 "printedAt":"%s","fileName":"%s.pdf","state":"PRINTED","details":"PDF"}"""
                .formatted(id, Instant.now().minus(age), id);
    }

    private static List<String> jobIds(PrintLogService printLog) {
        return printLog.getEntries().stream().map(PrintLogEntry::jobId).toList();
    }

    /**
     * The text is set and the items are read in one FX call, so the list returned is the table as
     * filtered by that query.
     */
    private static List<String> search(Parent root, TableView<?> table, String query) throws Exception {
        return onFx(() -> {
            find(root, TextField.class, field -> field.getPromptText() != null).setText(query);
            return table.getItems().stream().map(item -> ((PrintLogEntry) item).jobId()).toList();
        });
    }

    /** Selects the shown entries, presses Print Again and waits for the answer. */
    private static String printAgain(Parent root, TableView<?> table, int shown) throws Exception {
        // The selection, the click and the label lookup run in one FX call, so they all see the
        // same table state. The feedback is the first label whose text starts with "Print".
        Label feedback = onFx(() -> {
            assertEquals(shown, table.getItems().size());
            table.getSelectionModel().selectAll();
            click(root, "Print Again");
            return find(root, Label.class, label -> label.getText().startsWith("Print"));
        });
        // The label ends in "again..." while the reprint runs, and its text changes once the
        // reprint finishes.
        await("the reprint", () -> !feedback.getText().endsWith("again..."));
        return feedback.getText();
    }
}
