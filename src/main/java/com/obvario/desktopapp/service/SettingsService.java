/*
 * Keeps the app's settings in a JSON file in the user's home folder and serves them through an
 * in-memory cache. load reads the file only once, and falls back to fresh defaults when the file
 * is missing or unreadable; save writes the file and replaces the cache. Both pass through
 * mergeDefaults, which overwrites the server addresses with the build defaults and raises copies
 * to at least 1. Every object handed out or stored is a separate copy, so callers can change
 * theirs without touching the cache.
 */
package com.obvario.desktopapp.service;

import com.obvario.desktopapp.ClientDefaultsProperties;
import com.obvario.desktopapp.model.AppSettings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Service;

@Service
public class SettingsService {
    private final ObjectMapper objectMapper;
    private final ClientDefaultsProperties defaults;
    private final Path settingsPath = Path.of(System.getProperty("user.home"), ".acs-desktop-app", "settings.json");
    /**
     * Null until the first load or save; only the synchronized methods touch it.
     */
    private AppSettings cachedSettings;

    public SettingsService(ObjectMapper objectMapper, ClientDefaultsProperties defaults) {
        this.objectMapper = objectMapper;
        this.defaults = defaults;
    }

    public synchronized AppSettings load() {
        if (cachedSettings != null) {
            return cloneSettings(cachedSettings);
        }
        AppSettings loaded = null;
        if (Files.exists(settingsPath)) {
            try {
                loaded = objectMapper.readValue(settingsPath.toFile(), AppSettings.class);
            } catch (IOException ignored) {
                loaded = null;
            }
        }
        AppSettings result = loaded == null ? defaults() : loaded;
        mergeDefaults(result);
        cachedSettings = cloneSettings(result);
        return cloneSettings(result);
    }

    public synchronized AppSettings save(AppSettings settings) {
        // Changes the caller's object too, so after saving it also holds the build addresses and
        // at least one copy.
        mergeDefaults(settings);
        try {
            // Creates the settings folder on the first save.
            Files.createDirectories(settingsPath.getParent());
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(settingsPath.toFile(), settings);
            cachedSettings = cloneSettings(settings);
            return cloneSettings(cachedSettings);
        } catch (IOException exception) {
            // Rethrown unchecked, so the caller sees the failure while the cache keeps its
            // previous value.
            throw new IllegalStateException("Unable to save settings", exception);
        }
    }

    private AppSettings defaults() {
        AppSettings settings = new AppSettings();
        mergeDefaults(settings);
        return settings;
    }

    private void mergeDefaults(AppSettings settings) {
        // The server addresses always come from the build defaults, never from
        // the settings file. Only the token, printer, and print options are
        // user data.
        settings.setApiBaseUrl(defaults.apiBaseUrl());
        settings.setWebsocketUrl(defaults.websocketUrl());
        settings.setFailoverPath(defaults.failoverPath());
        // Zero or a negative count becomes 1.
        if (settings.getCopies() < 1) {
            settings.setCopies(1);
        }
    }

    /**
     * Copies every field by hand; a field added to AppSettings but not copied here would be lost
     * on every load and save.
     */
    private AppSettings cloneSettings(AppSettings source) {
        AppSettings clone = new AppSettings();
        clone.setApiBaseUrl(source.getApiBaseUrl());
        clone.setWebsocketUrl(source.getWebsocketUrl());
        clone.setFailoverPath(source.getFailoverPath());
        clone.setToken(source.getToken());
        clone.setPrinterName(source.getPrinterName());
        clone.setCopies(source.getCopies());
        clone.setPageRanges(source.getPageRanges());
        clone.setOrientation(source.getOrientation());
        clone.setColorMode(source.getColorMode());
        clone.setDuplexMode(source.getDuplexMode());
        clone.setPaperSizeName(source.getPaperSizeName());
        clone.setTrayName(source.getTrayName());
        clone.setQuality(source.getQuality());
        clone.setMarginsPreset(source.getMarginsPreset());
        clone.setMarginTopMm(source.getMarginTopMm());
        clone.setMarginRightMm(source.getMarginRightMm());
        clone.setMarginBottomMm(source.getMarginBottomMm());
        clone.setMarginLeftMm(source.getMarginLeftMm());
        clone.setScalePercent(source.getScalePercent());
        clone.setPagesPerSheet(source.getPagesPerSheet());
        return clone;
    }
}
