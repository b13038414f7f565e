/*
 * Files each printed or failed PDF under a random name in a folder in the user's home, and keeps a
 * JSON index of the entries, newest first, beside them. The index is read lazily on first use and
 * rewritten after each record. Recording a job replaces its earlier entries, and expired entries
 * are dropped together with their files. The list is touched only inside synchronized methods.
 * Listeners are told after a successful record so they can reload getEntries.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.model.PrintLogEntry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.stereotype.Service;

/**
 * Keeps a copy of every document the application sent to the printer, so it can be seen and
 * printed again. Copies are kept on disk for two weeks.
 */
@Service
public class PrintLogService {

    private static final Duration RETENTION = Duration.ofDays(14);

    private final ObjectMapper objectMapper;
    private final PropertyChangeSupport changeSupport =
            new PropertyChangeSupport(this);

    private final Path directory = Path.of(System.getProperty("user.home"), ".acs-desktop-app",
            "print-log");
    private final Path indexPath = directory.resolve("print-log.json");

    /**
     * Newest first; removeExpired relies on this order to trim from the end.
     */
    private final List<PrintLogEntry> entries = new ArrayList<>();
    /**
     * Set before reading, so a missing or unreadable index is not retried.
     */
    private boolean loaded;

    public PrintLogService(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /** The most recent first. */
    public synchronized List<PrintLogEntry> getEntries() {
        ensureLoaded();
        // The copy is unmodifiable, so callers can iterate without the lock while record changes
        // the list.
        return List.copyOf(entries);
    }

    public Path fileOf(PrintLogEntry entry) {
        return directory.resolve(entry.fileName());
    }

    /** Takes over the downloaded PDF and files it against the job. */
    public synchronized void record(String jobId, String voucherNos, String orderNames,
                                    String courierCompany, Path pdf, String state, String details) {
        ensureLoaded();
        try {
            Files.createDirectories(directory);
            // A random name keeps two files filed for the same job or voucher from overwriting
            // each other.
            String fileName = UUID.randomUUID() + ".pdf";
            Path target = directory.resolve(fileName);
            // The downloaded copy is deleted afterwards, so it has to be moved, not read.
            Files.move(pdf, target, StandardCopyOption.REPLACE_EXISTING);

            // A job keeps only its latest outcome.
            removeEntriesOf(jobId);

            entries.add(0, new PrintLogEntry(jobId, voucherNos, orderNames, courierCompany,
                    pageCount(target), Instant.now(), fileName, state, details));
            removeExpired();
            persist();
        } catch (IOException ignored) {
            // Keeping a copy is a convenience — it must never decide whether a job printed.
            return;
        }
        // PropertyChangeSupport delivers an event whose old and new values are both null, so
        // listeners simply reload. When an IOException cut record short, no event is fired.
        changeSupport.firePropertyChange("entries", null, null);
    }

    public void addListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * A PDF that PDFBox cannot open is recorded with 0 pages instead of failing the record.
     */
    private int pageCount(Path pdf) {
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            return document.getNumberOfPages();
        } catch (IOException exception) {
            return 0;
        }
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!Files.exists(indexPath)) {
            return;
        }
        try {
            entries.addAll(objectMapper.readValue(indexPath.toFile(), new TypeReference<List<PrintLogEntry>>() {
            }));
            // Entries that expired while the application was closed are dropped right after
            // loading, and their files are deleted.
            if (removeExpired()) {
                try {
                    persist();
                } catch (IOException ignored) {
                    // The entries read stay; the next record() writes the trimmed index.
                }
            }
        } catch (IOException ignored) {
            // An unreadable index is discarded, and the next persist overwrites it with the
            // entries recorded from then on.
            entries.clear();
        }
    }

    private void removeEntriesOf(String jobId) {
        Iterator<PrintLogEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            PrintLogEntry entry = iterator.next();
            // The file of each replaced entry is deleted as well, so only the latest outcome's PDF
            // stays on disk.
            if (entry.jobId().equals(jobId)) {
                iterator.remove();
                deleteQuietly(fileOf(entry));
            }
        }
    }

    private boolean removeExpired() {
        Instant cutoff = Instant.now().minus(RETENTION);
        boolean removed = false;
        // Walks from the oldest end and stops at the first entry inside the window. With 14 days
        // kept, an entry from 15 days ago goes, while one from 13 days ago and everything newer
        // stays.
        while (!entries.isEmpty() && entries.get(entries.size() - 1).printedAt().isBefore(cutoff)) {
            deleteQuietly(fileOf(entries.remove(entries.size() - 1)));
            removed = true;
        }
        return removed;
    }

    private void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    private void persist() throws IOException {
        Files.createDirectories(directory);
        // Writes the whole list each time, replacing the previous index.
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(indexPath.toFile(), entries);
    }
}
