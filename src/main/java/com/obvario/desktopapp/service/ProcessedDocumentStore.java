/*
 * Remembers up to MAX_ENTRIES document keys, oldest first, in a JSON array under the user's home
 * directory. Both public methods are synchronized and load the file lazily on first use.
 * markProcessed moves a key to the newest position, evicts the oldest keys beyond the cap and
 * rewrites the whole file each time. A missing or unreadable file starts the store empty.
 */
package com.obvario.desktopapp.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;

import org.springframework.stereotype.Service;

@Service
public class ProcessedDocumentStore {

    /**
     * Adding the 501st distinct key evicts the oldest one, the first in iteration order.
     */
    private static final int MAX_ENTRIES = 500;

    private final ObjectMapper objectMapper;
    private final Path storagePath = Path.of(System.getProperty("user.home"), ".acs-desktop-app",
        "processed-documents.json");
    private final LinkedHashSet<String> processedKeys = new LinkedHashSet<>();

    /**
     * Set before reading, so a failed or absent file is never read again during this run.
     */
    private boolean loaded;

    public ProcessedDocumentStore(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public synchronized boolean hasProcessed(String key) {
        ensureLoaded();
        return processedKeys.contains(key);
    }

    public synchronized void markProcessed(String key) {
        ensureLoaded();
        // Removing first moves a repeated key to the end, making it the newest instead of leaving
        // its old position.
        processedKeys.remove(key);
        processedKeys.add(key);
        trim();
        persist();
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!Files.exists(storagePath)) {
            return;
        }
        try {
            // Read as a LinkedHashSet, so the stored age order is kept.
            LinkedHashSet<String> stored = objectMapper.readValue(storagePath.toFile(), new TypeReference<>() {});
            processedKeys.addAll(stored);
            trim();
        }
        catch (IOException ignored) {
            // A broken file yields an empty set, and the next markProcessed overwrites it.
            processedKeys.clear();
        }
    }

    private void trim() {
        while (processedKeys.size() > MAX_ENTRIES) {
            String oldest = processedKeys.iterator().next();
            processedKeys.remove(oldest);
        }
    }

    private void persist() {
        try {
            Files.createDirectories(storagePath.getParent());
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(storagePath.toFile(), processedKeys);
        }
        catch (IOException exception) {
            // The key stays marked in memory even when writing fails; the exception goes to the
            // caller of markProcessed.
            throw new IllegalStateException("Unable to persist processed document keys", exception);
        }
    }
}
