/*
 * Turns one document message into a printed voucher. It derives a deduplication key, downloads the
 * PDF to a temporary file, prints it, logs the outcome and then posts an acknowledgement to the
 * configured server. ProcessingStatusService receives a status at each stage, PrintLogService
 * takes the PDF with its outcome, and ProcessedDocumentStore remembers keys marked after printing.
 * A repeated message with a marked key is only acknowledged again. A download or print failure
 * propagates to the caller without marking the key, so the same message can be processed again
 * later.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.model.AppSettings;
import com.obvario.desktopapp.model.DocumentMessage;
import com.obvario.desktopapp.model.PrintLogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class PdfWorkflowService {

    /**
     * Filled with the URL-encoded job id and appended to the API base URL, with any trailing slash
     * removed from the base.
     */
    private static final String ACK_PATH = "/api/desktop/jobs/%s/ack";
    /**
     * Captures the digits after the hyphen: a header containing filename="17-905.pdf" yields 905.
     * The quotes are optional.
     */
    private static final Pattern VOUCHER_FILENAME = Pattern.compile("filename=\"?\\d+-(\\d+)\\.pdf\"?");

    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final SettingsService settingsService;
    private final PrinterService printerService;
    private final ProcessedDocumentStore processedDocumentStore;
    private final ProcessingStatusService processingStatusService;
    private final PrintLogService printLogService;

    public PdfWorkflowService(SettingsService settingsService,
                              PrinterService printerService,
                              ProcessedDocumentStore processedDocumentStore,
                              ProcessingStatusService processingStatusService,
                              PrintLogService printLogService) {
        this.settingsService = settingsService;
        this.printerService = printerService;
        this.processedDocumentStore = processedDocumentStore;
        this.processingStatusService = processingStatusService;
        this.printLogService = printLogService;
    }

    /**
     * Blocks on the caller's thread for both HTTP calls and printing. Any RuntimeException from
     * downloading or printing reaches the caller.
     */
    public void process(DocumentMessage documentMessage) {
        String key = keyFor(documentMessage);
        AppSettings settings = settingsService.load();

        if (processedDocumentStore.hasProcessed(key)) {
            // Already printed — only the acknowledgement is sent again, without reporting failures.
            acknowledge(documentMessage, settings, false);
            return;
        }

        processingStatusService.recordJob(key, documentMessage.courierCompany(), "DOWNLOADING",
                documentMessage.orderNames() != null
                        ? "Downloading the voucher PDF of " + documentMessage.orderNames()
                        : "Downloading the voucher PDF");
        // A failed download throws here, before the try, so nothing is logged and no temporary
        // file is left.
        Download download = download(documentMessage, settings);
        String orderNames = documentMessage.orderNames();
        // Voucher numbers sent with the message take precedence over the one in the download
        // header. A batch PDF has neither and is logged without a voucher.
        String voucherNos = documentMessage.voucherNos() != null ? documentMessage.voucherNos() : download.voucherNo();
        try {
            processingStatusService.recordJob(key, documentMessage.courierCompany(), "PRINTING",
                    settings.getPrinterName());
            // The print job's label prefers the order names and falls back to the voucher numbers.
            printerService.print(download.file(), settings, jobLabel(orderNames, voucherNos));
            // The key is marked before the status and log updates, so a later failure in those
            // updates cannot lead to a second print of this message.
            processedDocumentStore.markProcessed(key);
            processingStatusService.recordJob(key, documentMessage.courierCompany(), "PRINTED", "Sent to printer");
            // record moves the downloaded file into the log, so the delete in finally removes it
            // only when the log did not take it.
            printLogService.record(key, voucherNos, orderNames, documentMessage.courierCompany(),
                    download.file(), "PRINTED", settings.getPrinterName());
        } catch (RuntimeException exception) {
            // The failed PDF is still filed so it can be inspected or reprinted. Rethrowing skips
            // the acknowledgement, and when printing itself failed the key stays unmarked.
            printLogService.record(key, voucherNos, orderNames, documentMessage.courierCompany(),
                    download.file(), "FAILED", messageOf(exception));
            throw exception;
        } finally {
            deleteQuietly(download.file());
        }

        acknowledge(documentMessage, settings, true);
    }

    /**
     * Prints again a job the log still remembers. It does not touch the processed set.
     */
    public void reprint(PrintLogEntry entry) {
        // The log deletes its copies when they expire or when the same job is logged again, so an
        // old entry may point at nothing.
        Path pdf = printLogService.fileOf(entry);
        if (!Files.exists(pdf)) {
            throw new IllegalStateException("The PDF of this print is no longer kept");
        }
        AppSettings settings = settingsService.load();
        String label = jobLabel(entry.orderNames(), entry.voucherNos());
        printerService.print(pdf, settings, label);
        // The status row is keyed by the label, or by the job id when the entry has neither order
        // names nor voucher numbers.
        processingStatusService.recordJob(Objects.requireNonNullElse(label, entry.jobId()),
                entry.courierCompany(), "REPRINTED", settings.getPrinterName());
    }

    /**
     * Never throws, so a failed acknowledgement cannot undo a print. With reportFailure on, an
     * error status or a failure becomes a WARNING under the message id. With it off, as for a
     * repeated message, both are silent. An id equal to the URL counts as having no id of its own.
     */
    private void acknowledge(DocumentMessage documentMessage, AppSettings settings, boolean reportFailure) {
        // Only jobs with their own id and a configured server are acknowledged.
        if (documentMessage.id() == null || documentMessage.id().equals(documentMessage.url())
                || settings.getApiBaseUrl() == null || settings.getApiBaseUrl().isBlank()) {
            return;
        }
        try {
            // A base ending in / would otherwise produce a double slash before the api path.
            String base = settings.getApiBaseUrl().endsWith("/")
                    ? settings.getApiBaseUrl().substring(0, settings.getApiBaseUrl().length() - 1)
                    : settings.getApiBaseUrl();
            URI uri = URI.create(base + ACK_PATH.formatted(
                    URLEncoder.encode(documentMessage.id(), StandardCharsets.UTF_8)));
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(20))
                    .POST(HttpRequest.BodyPublishers.noBody());
            if (settings.getToken() != null && !settings.getToken().isBlank()) {
                request.header("Authorization", "Bearer " + settings.getToken().trim());
            }

            var response = httpClient.send(request.build(), HttpResponse.BodyHandlers.discarding());
            // Any status below 400 counts as success.
            if (response.statusCode() >= 400 && reportFailure) {
                processingStatusService.recordJob(documentMessage.id(), documentMessage.courierCompany(),
                        "WARNING", "Printed, but the server answered " + response.statusCode()
                                + " to the acknowledgement");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and reports nothing, even with reportFailure on.
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            if (reportFailure) {
                processingStatusService.recordJob(documentMessage.id(), documentMessage.courierCompany(),
                        "WARNING", "Printed, but the acknowledgement failed: " + exception.getMessage());
            }
        }
    }

    private record Download(Path file, String voucherNo) {
    }

    /**
     * Returns the temporary PDF, which the caller must remove, together with the voucher number
     * from Content-Disposition or null. I/O and interrupt failures become IllegalStateException. A
     * malformed URL throws IllegalArgumentException from URI.create.
     */
    private Download download(DocumentMessage documentMessage, AppSettings settings) {
        try {
            URI uri = URI.create(documentMessage.url());
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .GET();
            // The bearer token goes only to the configured server. A URL on another scheme, host
            // or port is fetched without it.
            if (settings.getToken() != null && !settings.getToken().isBlank()
                    && isConfiguredServer(uri, settings.getApiBaseUrl())) {
                request.header("Authorization", "Bearer " + settings.getToken().trim());
            }

            HttpResponse<InputStream> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            // The unread body is closed to release the connection before failing.
            if (response.statusCode() >= 400) {
                response.body().close();
                throw new IllegalStateException("Download failed with status " + response.statusCode());
            }

            Path pdfPath = Files.createTempFile("acs-document-", ".pdf");
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file. A copy cut short is deleted, as no caller gets its path.
            try {
                Files.copy(response.body(), pdfPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                deleteQuietly(pdfPath);
                throw exception;
            }
            // A missing header, or a file name that does not match, leaves the voucher number
            // null.
            String voucherNo = response.headers().firstValue("Content-Disposition")
                    .map(VOUCHER_FILENAME::matcher)
                    .filter(Matcher::find)
                    .map(matcher -> matcher.group(1))
                    .orElse(null);
            return new Download(pdfPath, voucherNo);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Unable to download PDF", exception);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to download PDF", exception);
        }
    }

    /**
     * Scheme and host are compared case-insensitively and ports after defaulting, so an https URL
     * without a port matches a base that spells out 443. A blank or unparseable base never
     * matches, and neither does a URL without a scheme or host.
     */
    private static boolean isConfiguredServer(URI uri, String apiBaseUrl) {
        if (apiBaseUrl == null || apiBaseUrl.isBlank()) {
            return false;
        }
        try {
            URI server = URI.create(apiBaseUrl.trim());
            return uri.getScheme() != null && uri.getHost() != null
                    && uri.getScheme().equalsIgnoreCase(server.getScheme())
                    && uri.getHost().equalsIgnoreCase(server.getHost())
                    && portOf(uri) == portOf(server);
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static int portOf(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private String keyFor(DocumentMessage documentMessage) {
        // A null or blank id falls back to the URL, so repeats of the same URL share one key.
        if (documentMessage.id() != null && !documentMessage.id().isBlank()) {
            return documentMessage.id();
        }
        return documentMessage.url();
    }

    private static String jobLabel(String orderNames, String voucherNos) {
        return orderNames != null ? orderNames : voucherNos;
    }

    /**
     * Download errors arrive wrapped in IllegalStateException, so the cause carries the more
     * specific message. toString covers a null message.
     */
    private static String messageOf(Throwable throwable) {
        Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
        return Objects.requireNonNullElse(cause.getMessage(), cause.toString());
    }

    private void deleteQuietly(Path pdfPath) {
        try {
            Files.deleteIfExists(pdfPath);
        } catch (IOException ignored) {
            // Best effort cleanup only.
        }
    }
}
